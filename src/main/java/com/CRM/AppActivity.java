package com.CRM;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;
import java.net.URI;
import java.util.HashMap;

public class AppActivity extends Activity 
{
	/**
	 * The current ViewController in charge of managing all the services.
	 */
    public ViewController viewController;

    /**
     * Launched when the application starts, to correctly initialize all the resources.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        ACTIVITY = this;
        
        RESTART_INTENT = PendingIntent.getActivity(
                getBaseContext(),
                0,
                new Intent(getIntent()),
                PendingIntent.FLAG_IMMUTABLE
        ); 
             
        setContentView(R.layout.main);

        // Initialize the shared resources held by the Glb class
        Glb.init(this);
        
        // Create the worker manager
        wrkMan = new WorkerManager();
        
        // Create the view controller
        viewController = new ViewController();

        try
        {
	    	// -- create the Data directory if it doesn't exist
			Glb.createFolder(this.getFilesDir() + "/Data");
        }
        catch (Exception E)
        {
        	Glb.DLog("[Main::init] Can't create DATA dir: " + E);
        }
        
        try
        {
	    	// -- create the Databases directory if it doesn't exist
	    	String dataDir = Glb.getDatabasePath(" ").getAbsolutePath().trim();
	    
	    	File f = new File(dataDir.substring(0, dataDir.length() - 1) + ".partial-migration");
	    	
	    	if (f.exists())
	    	{
	    		// Keep the current directory as ".old" and put the migrated one in its place
	    		new File(dataDir).renameTo(new File(dataDir.substring(0, dataDir.length() - 1) + ".old"));
	    		f.renameTo(new File(dataDir));
	    	}
	    	else
	    	{
	    		Glb.createFolder(dataDir);
	    	}
        }
        catch (Exception E)
        {
        	Glb.DLog("[Main::init] Can't create DATABASES dir: " + E);
        }
      
        this.checkForNotification(getIntent());
    }
    
    public void restartFirstActivity()
    {
        AlarmManager mgr = (AlarmManager) ((AppActivity)Glb.theApp).ACTIVITY.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, ((AppActivity)Glb.theApp).RESTART_INTENT);
        System.exit(2);
    }
    
    public boolean handleOpenURL (URI url)
    {
    	if (url == null)
    		return false;
    	
    	Glb.DLog("[Main::handleOpenURL] URL = " + url);

        if (url.getHost().compareToIgnoreCase("STARTSVC") == 0)
        {
        	// URL format: <scheme>://STARTSVC?GUID=<service guid>
        	String query = url.getQuery();
        	
        	if (query != null && query.length() > 10)
        		if (query.substring(0, 5).compareToIgnoreCase("GUID=") == 0)
        		{
        			String svcGuid = query.substring(5);

        			if (Glb.getViewController().mainSvc != null)
        				// A service instance is already running, if it is the correct guid then just bring it to the front...
        				if (Glb.getViewController().mainSvc.GUID.compareToIgnoreCase(svcGuid) == 0)
        				{
        					Glb.getViewController().mainSvc.show(false);
        					return true;
        				}
        		}
        }

		// There was an error: Show a dialog
		AlertDialog alert = new AlertDialog.Builder(Glb.theApp).create();
		alert.setTitle(R.string.app_name);
		alert.setMessage("Invalid URL");
		alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {                      

			// click listener on the alert box
			public void onClick(DialogInterface dialog, int which) {
					// just close the dialog box
				}
		});
		
		alert.show();
		return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	switch (requestCode)
    	{
    	    // Image picker: take a photo / select an image
    	    case 1:
    	    case 2:
	    		if (resultCode == RESULT_OK)
	    			Glb.getViewController().mainSvc.imagePickerController(data != null ? data.getData() : null);
	    		else
	    			Glb.getViewController().mainSvc.imagePickerControllerDidCancel();
	    	    break;
	    	    	
    	    // Barcode scanner
    	    case 3:
				String text = null, message = null;

				if (data != null)
				{
					text    = data.getStringExtra("text");
					message = data.getStringExtra("message");
				}
				
				Glb.getViewController().OnBarcodeScanResult(text, message);
	    	    break;
	    
    	    // Back from the GPS activation
    	    case 4:
    	    	if (Glb.getViewController().mainSvc != null)
    	    		Glb.getViewController().mainSvc.NAVIGATOR_GEOLOCATION_WATCHPOSITION(new HashMap<>());
    	    	
    	    	break;
    	}
    }
    
	@Override
	public void onBackPressed()
	{
		Glb.getViewController().mainSvc.WebUI.ExecuteJS(
				"if (RD3_DesktopManager.WebEntryPoint.OnBackButton) RD3_DesktopManager.WebEntryPoint.OnBackButton()"
			);
	}
	
	@Override
	public void onStop()
	{
		isInBackground = true;
		Glb.getViewController().enterBackground();
		super.onStop();
	}

	@Override
	public void onRestart()
	{
		isInBackground = false;
		Glb.getViewController().exitBackground();
		super.onRestart();
	}

	@Override
	public void onDestroy()
	{
		wrkMan.Terminate();

		viewController._ViewController();
        super.onDestroy();
	}

	@Override
	public void onResume()
	{
		NotificationManager notificationManager = (NotificationManager) 
				getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
		
		//Cancel all the notifications.
		notificationManager.cancelAll();
		super.onResume();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null)
			this.handleOpenURL(URI.create(intent.getDataString()));
		
		this.checkForNotification(intent);
	}
	
	// onNewIntent is called when this activity is already running and a new intent is used to open it
	
	private void checkForNotification(Intent intent)
	{
		if ("com.progamma.notification.RECEIVE".equals(intent.getAction()))
		{
			Glb.DLog("[Main::checkForNotification] Started with a local/remote notification");
			
			// Get notification data
			Bundle extras = intent.getExtras();
			String serviceGUID = extras.getString("guid");
			String title      = extras.getString("title");
			String text       = extras.getString("message");
			String payload    = extras.getString("payload");
			
			this.handleNotification(serviceGUID, title, text, payload);
		}
	}
	
	public void handleNotification(String serviceGUID, String title, String text, String payload)
	{
		Glb.DLog(String.format("[Main::handleNotification] Received notification\n  ServiceGUID = %s\n  TITLE = %s\n  TEXT = %s\n  PAYLOAD = %s", 
				serviceGUID, 
				title, 
				text, 
				payload));
			
		// Check service to receive the notification is valid
		if (serviceGUID != null)
		{
			// Sending notification to main service, if it is not ready just ignore the notification
			if (viewController.mainSvc == null)
				Glb.DLog("[Main::handleNotification] Main service is not ready yet. Notification lost");
			else
			if (!(viewController.mainSvc.GUID.equals(serviceGUID)))
				Glb.DLog(String.format("[Main::handleNotification] Received notification for service with GUID %s but main service has GUID %s. Notification lost", 
						serviceGUID, 
						viewController.mainSvc.GUID));
			else
				viewController.mainSvc.OnReceiveNotification(title, text, payload);
		}
		else
			Glb.DLog("[Main::handleNotification] ServiceGUID is missing. Notification lost");
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Report the result of each requested permission
		for(int i = 0; i < permissions.length; i++)
			Glb.getViewController().OnCheckPermissionResult(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED ? "GRANTED" : "DENIED");
	}
	
	// --------------------------------------------------------------------------------------------
	
	public WorkerManager wrkMan;
	
	public boolean isInBackground = false;

	private Activity 		 ACTIVITY;
	
	private PendingIntent 	 RESTART_INTENT;
}
