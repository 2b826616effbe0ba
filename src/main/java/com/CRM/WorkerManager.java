package com.CRM;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Hashtable;

/**
 * Keeps the background workers of the main process and passes their messages to the main web UI
 */
public class WorkerManager
{
	public static final String ACTION_MESSAGE = "com.CRM.WORKER_MESSAGE";
	
	public WorkerManager()
	{
		Glb.theApp.registerReceiver(Receiver, new IntentFilter(ACTION_MESSAGE));
	}
	
	/**
	 * Starts a worker on the url; null when the worker service can't be started
	 */
	public IDWebWorker StartWorker(String url)
	{
		IDWebWorker wrk = new IDWebWorker(NextID);
		
		if (!wrk.Start(url))
			return null;
		
		Workers.put(NextID++, wrk);
		return wrk;
	}
	
	public boolean StopWorker(int workerID)
	{
		IDWebWorker wrk = Workers.remove(workerID);
		
		if (wrk == null)
			return false;
		
		wrk.Stop();
		return true;
	}
	
	public void SendMessageToWorker(int workerID, String message)
	{
		IDWebWorker wrk = Workers.get(workerID);
		
		if (wrk != null)
			wrk.PostMessage(message);
	}
	
	/**
	 * Ends every worker and the worker service
	 */
	public void Terminate()
	{
		Workers.clear();
		Glb.theApp.stopService(new Intent(Glb.theApp, WorkerService.class));
		Glb.theApp.unregisterReceiver(Receiver);
	}
	
	// --------------------------------------------------------------------------------------------
	
	private final Hashtable<Integer, IDWebWorker> Workers = new Hashtable<Integer, IDWebWorker>();
	
	private int NextID = 1;
	
	/** Receives the messages that the workers send to the main process */
	private final BroadcastReceiver Receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Glb.getViewController().mainSvc.WebUI.CallEntryPoint("OnWorkerMessage", intent.getStringExtra("message"));
		}
	};
}
