package com.CRM;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Resources shared by the whole process
 */
public class Glb
{
	/**
	 * The process' context: the AppActivity in the main process, the WorkerService in the worker process.
	 */
	public static Context theApp;

	public static void init(Context app)
	{
		theApp = app;
	}

	/**
	 * The view controller of the main activity (main process only)
	 */
	public static ViewController getViewController()
	{
		return ((AppActivity)theApp).viewController;
	}

	public static void DLog(String msg)
	{
		Log.d("CRM", msg);
	}

	/**
	 * Creates the folder, and its parents, if it doesn't exist
	 */
	public static void createFolder(String path)
	{
		new File(path).mkdirs();
	}

	/**
	 * The path of the given database file in the app's databases folder
	 */
	public static File getDatabasePath(String name)
	{
		return theApp.getDatabasePath(name);
	}
}
