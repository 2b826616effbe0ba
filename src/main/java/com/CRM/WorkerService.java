package com.CRM;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.webkit.WebView;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Runs the background workers in the process ":worker", one WebView for each worker
 */
public class WorkerService extends Service
{
	public static final String ACTION_START   = "com.CRM.worker.START";
	public static final String ACTION_MESSAGE = "com.CRM.worker.MESSAGE";
	public static final String ACTION_STOP    = "com.CRM.worker.STOP";
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// In the worker process the shared resources are this service's
		Glb.init(this);
		
		// Android 9 and up refuse two processes that share one WebView data directory
		WebView.setDataDirectorySuffix("worker");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		int workerID = intent.getIntExtra("workerID", 0);
		String data  = intent.getStringExtra("data");
		IDWebView wrk;
		
		switch (intent.getAction())
		{
			case ACTION_START:
				wrk = new IDWebView(this);
				Workers.put(workerID, wrk);
				wrk.loadUrl(data);
				break;
				
			case ACTION_MESSAGE:
				wrk = Workers.get(workerID);
				
				if (wrk != null)
					wrk.evaluateJavascript("if (self.onmessage) onmessage({data: " + JSONObject.quote(data) + "})", null);
				break;
				
			case ACTION_STOP:
				wrk = Workers.remove(workerID);
				
				if (wrk != null)
					wrk.destroy();
				break;
		}
		
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		for (IDWebView wrk : Workers.values())
			wrk.destroy();
		
		Workers.clear();
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	/**
	 * Sends a worker's message to the main process
	 */
	public void SendJSMessageToMain(String message)
	{
		sendBroadcast(new Intent(WorkerManager.ACTION_MESSAGE).setPackage(getPackageName()).putExtra("message", message));
	}
	
	// --------------------------------------------------------------------------------------------
	
	final Hashtable<Integer, IDWebView> Workers = new Hashtable<Integer, IDWebView>();
}
