/*
 * Starts the app through AppTest's setup and checks what the activity does at start and on
 * incoming intents. What reached the page is read with shell.PendingJS(), which also empties the
 * queue, so each assertion sees only the calls made since the previous read.
 */
package com.CRM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start and the activity's jobs
 */
public class ActivityTest extends AppTest
{
	@Test
	public void startShowsMainServiceAndTakesMigratedDatabases() throws Exception
	{
		assertSame(act.viewController.mainSvc.WebUI, ((ViewGroup)act.findViewById(R.id.container)).getChildAt(0));
		assertEquals(act.getString(R.string.service_url), shadowOf(act.viewController.mainSvc.WebUI).getLastLoadedUrl());
		assertTrue(new File(act.getFilesDir(), "Data").isDirectory());
		
		// The databases folder is the parent of any database path. A sibling folder named with
		// ".partial-migration" holds migrated files, and calling start() again builds a fresh
		// activity that should take them in.
		File databases = act.getDatabasePath("crm").getParentFile();
		File migrated = new File(databases + ".partial-migration");
		migrated.mkdirs();
		new File(migrated, "new.db").createNewFile();
		new File(databases, "old.db").createNewFile();
		start();
		
		// After that start the migrated file sits in the databases folder, the previous contents
		// are kept in a sibling ".old" folder, and the migration folder is gone.
		assertTrue(new File(databases, "new.db").exists());
		assertTrue(new File(databases + ".old", "old.db").exists());
		assertFalse(migrated.exists());
		
		act = Robolectric.buildActivity(AppActivity.class, new Intent(Intent.ACTION_MAIN).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
		assertEquals(PendingIntent.FLAG_IMMUTABLE, shadowOf((PendingIntent)ReflectionHelpers.getField(act, "RESTART_INTENT")).getFlags());
	}
	
	@Test
	public void notificationReachesOnlyItsService()
	{
		controller.newIntent(notification("0000"));
		assertEquals("", shell.PendingJS());
		
		controller.newIntent(notification(act.viewController.mainSvc.GUID));
		// Each extra is quoted with JSONObject.quote, so the payload's own quotes come out
		// escaped: {"id":7} becomes "{\"id\":7}".
		assertEquals(call("OnReceiveNotification", "\"Order\",\"Shipped\",\"{\\\"id\\\":7}\""), shell.PendingJS());
		
		NotificationManager nm = act.getSystemService(NotificationManager.class);
		nm.notify(1, new Notification.Builder(act, "crm").build());
		controller.pause().resume();
		assertEquals(0, shadowOf(nm).size());
	}
	
	@Test
	public void openUrlBringsItsServiceToTheFront()
	{
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("crm://STARTSVC?GUID=" + act.viewController.mainSvc.GUID)));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("crm://STARTSVC?GUID=00000000-0000")));
		assertEquals("Invalid URL", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		
		// Clears the dialog of the previous case, so the next assertion can only see a dialog
		// raised by the link with no GUID.
		ShadowAlertDialog.reset();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("crm://STARTSVC")));
		assertEquals("Invalid URL", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
	
	@Test
	public void backStopAndRestartCallThePage()
	{
		act.onBackPressed();
		controller.stop();
		assertTrue(act.isInBackground);
		controller.restart();
		
		// Each lifecycle step queues its own call with no arguments, in the order of the steps.
		assertEquals(call("OnBackButton", "") + call("OnEnterBackground", "") + call("OnExitBackground", ""), shell.PendingJS());
	}
	
	private static Intent notification(String guid)
	{
		return new Intent("com.progamma.notification.RECEIVE")
				.putExtra("guid", guid)
				.putExtra("title", "Order")
				.putExtra("message", "Shipped")
				.putExtra("payload", "{\"id\":7}");
	}
}
