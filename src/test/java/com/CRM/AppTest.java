package com.CRM;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Robolectric's host does, and takes the bridge that the page calls
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	ActivityController<AppActivity> controller;
	AppActivity act;
	AndroidShell shell;
	
	@Before
	public void start()
	{
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		act = controller.get();
		shell = bridge(act.viewController.mainSvc.WebUI);
	}
	
	/** The AndroidShell object that the page of this WebView calls */
	static AndroidShell bridge(WebView view)
	{
		return (AndroidShell)shadowOf(view).getJavascriptInterface(AndroidShell.interfaceName);
	}
	
	/** The JS call of a page's entry point */
	static String call(String entryPoint, String args)
	{
		String ep = "RD3_DesktopManager.WebEntryPoint." + entryPoint;
		return "if (" + ep + ") " + ep + "(" + args + ");\n";
	}
}
