package com.CRM;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

/**
 * Manages the services of the app: the main one, created and shown at start
 */
public class ViewController
{
	public IDService mainSvc;
	
	public ViewController()
	{
		mainSvc = new IDService(Glb.theApp.getString(R.string.service_guid), Glb.theApp.getString(R.string.service_url));
		mainSvc.show(true);
	}
	
	/**
	 * Releases the main service: its position updates and its web UI
	 */
	public void _ViewController()
	{
		((LocationManager)Glb.theApp.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mainSvc);
		mainSvc.WebUI.destroy();
		mainSvc = null;
	}
	
	public void enterBackground()
	{
		mainSvc.WebUI.CallEntryPoint("OnEnterBackground");
	}
	
	public void exitBackground()
	{
		mainSvc.WebUI.CallEntryPoint("OnExitBackground");
	}
	
	/**
	 * Starts the barcode scanner (request 3), once the camera may be used
	 */
	public void ScanBarcode(int formats, boolean useShutter)
	{
		if (!CheckPermission(Manifest.permission.CAMERA))
			return;
		
		Intent intent = new Intent(BarCodeScanner.ACTION_SCAN, null, Glb.theApp, BarCodeScanner.class);
		intent.putExtra("formats", formats);
		intent.putExtra("useShutter", useShutter);
		
		((AppActivity)Glb.theApp).startActivityForResult(intent, 3);
	}
	
	public void OnBarcodeScanResult(String text, String message)
	{
		mainSvc.WebUI.CallEntryPoint("OnBarcodeScanResult", text, message);
	}
	
	/**
	 * True when the permission is granted; otherwise it is asked for, and the answer 
	 * reaches OnCheckPermissionResult
	 */
	public boolean CheckPermission(String permission)
	{
		AppActivity act = (AppActivity)Glb.theApp;
		
		if (act.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
			return true;
		
		act.requestPermissions(new String[] { permission }, 0);
		return false;
	}
	
	public void OnCheckPermissionResult(String permission, String result)
	{
		mainSvc.WebUI.CallEntryPoint("OnCheckPermissionResult", permission, result);
	}
}
