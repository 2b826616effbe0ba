package com.CRM;

import android.content.Intent;

/**
 * The main process' handle of one background worker, which runs in the WorkerService
 */
public class IDWebWorker
{
	public int workerID;
	
	public IDWebWorker(int id)
	{
		workerID = id;
	}
	
	/**
	 * Starts the worker on the url; false when the worker service can't be started
	 */
	public boolean Start(String url)
	{
		return Send(WorkerService.ACTION_START, url);
	}
	
	public void PostMessage(String message)
	{
		Send(WorkerService.ACTION_MESSAGE, message);
	}
	
	public void Stop()
	{
		Send(WorkerService.ACTION_STOP, null);
	}
	
	private boolean Send(String action, String data)
	{
		Intent intent = new Intent(action, null, Glb.theApp, WorkerService.class);
		intent.putExtra("workerID", workerID);
		intent.putExtra("data", data);
		
		return Glb.theApp.startService(intent) != null;
	}
}
