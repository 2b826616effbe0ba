package com.CRM;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;

import java.util.HashMap;

/**
 * A service: a web application shown in its own web UI, to which the phone is lent
 */
public class IDService implements LocationListener
{
	public IDService(String guid, String url)
	{
		GUID = guid;
		URL  = url;
		WebUI = new IDWebView(Glb.theApp);
	}
	
	/**
	 * Brings the web UI to the front; with reload it is first put in the layout and loads the service's URL
	 */
	public void show(boolean reload)
	{
		if (reload)
		{
			if (WebUI.getParent() == null)
				((ViewGroup)((AppActivity)Glb.theApp).findViewById(R.id.container)).addView(WebUI);
			
			WebUI.loadUrl(URL);
		}
		
		WebUI.bringToFront();
	}
	
	/**
	 * The path of the database file with the given name
	 */
	public String dbSQLiteDBPath(String name)
	{
		return Glb.getDatabasePath(name).getAbsolutePath();
	}
	
	public void OnReceiveNotification(String title, String text, String payload)
	{
		WebUI.CallEntryPoint("OnReceiveNotification", title, text, payload);
	}
	
	// Image picker
	
	/**
	 * Takes a photo with the camera (request 1) or selects an image from the gallery (request 2)
	 */
	public void PickImage(boolean takePhoto)
	{
		AppActivity act = (AppActivity)Glb.theApp;
		
		if (!takePhoto)
		{
			act.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 2);
			return;
		}
		
		if (!Glb.getViewController().CheckPermission(Manifest.permission.CAMERA))
			return;
		
		// The camera gives no data back: it writes the photo where we tell it
		PhotoUri = act.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		act.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, PhotoUri), 1);
	}
	
	public void imagePickerController(Uri uri)
	{
		WebUI.CallEntryPoint("OnImagePicked", uri != null ? uri : PhotoUri);
	}
	
	public void imagePickerControllerDidCancel()
	{
		WebUI.CallEntryPoint("OnImagePickerCancel");
	}
	
	// Position
	
	/**
	 * Watches the position and sends each one to the page. 
	 * With the "enableHighAccuracy" option and the GPS off, the GPS activation is shown first (request 4).
	 */
	public void NAVIGATOR_GEOLOCATION_WATCHPOSITION(HashMap<String, String> options)
	{
		AppActivity act = (AppActivity)Glb.theApp;
		
		if (!Glb.getViewController().CheckPermission(Manifest.permission.ACCESS_FINE_LOCATION))
			return;
		
		LocationManager lm = (LocationManager)act.getSystemService(Context.LOCATION_SERVICE);
		boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		
		if (!gps && "true".equals(options.get("enableHighAccuracy")))
		{
			act.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 4);
			return;
		}
		
		lm.requestLocationUpdates(gps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER, 0, 0, this, Looper.getMainLooper());
	}
	
	@Override
	public void onLocationChanged(Location location)
	{
		WebUI.CallEntryPoint("OnPositionChanged", location.getLatitude(), location.getLongitude(), location.getAccuracy());
	}
	
	// --------------------------------------------------------------------------------------------
	
	public String GUID;
	
	public IDWebView WebUI;
	
	/** The address of the service's web application */
	private String URL;
	
	/** Where the camera writes the photo being taken */
	private Uri PhotoUri;
}
