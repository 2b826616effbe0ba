/*
 * Has the bridge start image picking, position watching and permission requests, then feeds the
 * main activity the results Android would send: activity results, simulated locations and
 * permission answers. Each test reads all queued page calls in one PendingJS() read, so their
 * order is checked too.
 */
package com.CRM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The page's images, position and permissions, with the results as Android gives them
 */
public class DeviceTest extends AppTest
{
	@Test
	public void pickedImagesReachThePage()
	{
		// The gallery result carries its image in the intent data, which the page receives quoted.
		shell.PickImage(false);
		Intent gallery = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		shadowOf(act).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		
		// Without the camera permission PickImage only asks for it, so the permission is granted
		// first.
		grant(Manifest.permission.CAMERA);
		shell.PickImage(true);
		Intent camera = shadowOf(act).getNextStartedActivityForResult().intent;
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera result has no data, so the page is expected to get the URI passed in
		// EXTRA_OUTPUT, where the photo was written.
		shadowOf(act).receiveResult(camera, Activity.RESULT_OK, null);
		
		shell.PickImage(false);
		shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		
		assertEquals(call("OnImagePicked", JSONObject.quote("content://media/external/images/media/7")) 
				+ call("OnImagePicked", JSONObject.quote(photo.toString())) 
				+ call("OnImagePickerCancel", ""), shell.PendingJS());
	}
	
	@Test
	public void positionsReachThePage()
	{
		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowLocationManager lm = location(true);
		// With the GPS on, no activation screen is expected and the GPS fixes below reach the
		// page.
		shell.WatchPosition(true);
		
		lm.simulateLocation(at(LocationManager.GPS_PROVIDER, 45.4642, 9.19));
		lm.simulateLocation(at(LocationManager.GPS_PROVIDER, 45.4700, 9.2));
		// Updates are delivered on the main looper, so it is idled before the queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		
		// Numbers are appended unquoted with their Java text: 45.4700 prints as 45.47 and the
		// float accuracy 5 as 5.0.
		assertEquals(call("OnPositionChanged", "45.4642,9.19,5.0") + call("OnPositionChanged", "45.47,9.2,5.0"), shell.PendingJS());
		controller.pause().stop().destroy();
		// Tearing the activity down is expected to leave no GPS request registered.
		assertTrue(lm.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}
	
	@Test
	public void withTheGpsOffHighAccuracyOpensItsActivationOnce()
	{
		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowLocationManager lm = location(false);
		shell.WatchPosition(true);
		
		Intent activation = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, activation.getAction());
		// Cancelling the activation must not open it again; the watch is then expected to go on
		// with the network provider.
		shadowOf(act).receiveResult(activation, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(act).getNextStartedActivityForResult());
		
		lm.simulateLocation(at(LocationManager.NETWORK_PROVIDER, 45.4642, 9.19));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(call("OnPositionChanged", "45.4642,9.19,5.0"), shell.PendingJS());
	}
	
	@Test
	public void missingPermissionIsAskedAndItsAnswerReachesThePage()
	{
		shell.ScanBarcode(BarCodeScanner.ANY_CODE, false);
		// Robolectric records the permission request as a started activity, and no scanner
		// activity follows it.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(act).getNextStartedActivityForResult().intent.getAction());
		assertNull(shadowOf(act).getNextStartedActivityForResult());
		ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.CAMERA }, asked.requestedPermissions);
		
		// -1 and 0 are PERMISSION_DENIED and PERMISSION_GRANTED. The permission is granted before
		// the second answer so the app's state agrees with it.
		act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { -1 });
		grant(Manifest.permission.CAMERA);
		act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { 0 });
		
		assertEquals(call("OnCheckPermissionResult", "\"android.permission.CAMERA\",\"DENIED\"") 
				+ call("OnCheckPermissionResult", "\"android.permission.CAMERA\",\"GRANTED\""), shell.PendingJS());
	}
	
	private static void grant(String permission)
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
	}
	
	/** The device's location providers: the network, and the GPS when it is on */
	private ShadowLocationManager location(boolean gps)
	{
		// The network provider is always on; the GPS follows the argument.
		ShadowLocationManager lm = shadowOf(act.getSystemService(LocationManager.class));
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		return lm;
	}
	
	private static Location at(String provider, double latitude, double longitude)
	{
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		return location;
	}
}
