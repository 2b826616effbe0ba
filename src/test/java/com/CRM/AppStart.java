package com.CRM;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: Robolectric, as the host, starts the app, which shows its main service's web UI
 * (mvn -B test -Dtest=AppStart)
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start()
	{
		AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
		IDService svc = app.viewController.mainSvc;
		
		System.out.println("Service GUID: " + svc.GUID);
		System.out.println("Web UI loads: " + shadowOf(svc.WebUI).getLastLoadedUrl());
	}
}
