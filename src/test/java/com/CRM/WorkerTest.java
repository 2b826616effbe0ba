/*
 * Checks that the page's worker calls become started-service intents, which a Robolectric-built
 * WorkerService replays to create, message and destroy its web views, and that worker replies
 * reach the page as pending JavaScript. It also checks that destroying the activity stops the
 * worker service and releases the main service.
 */
package com.CRM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The page's background workers; the worker process is played by a WorkerService built from the started intents
 */
public class WorkerTest extends AppTest
{
	ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
	
	@Test
	public void workersRunAndTalkToTheMain()
	{
		// Worker ids follow start order, here from 1.
		assertEquals(1, shell.StartWorker("file:///android_asset/sync.js"));
		assertEquals(2, shell.StartWorker("file:///android_asset/index.js"));
		shell.SendMessageToWorker(2, "ping");
		
		// The worker process
		ServiceController<WorkerService> service = Robolectric.buildService(WorkerService.class).create();
		// Both starts and the ping reach the service only now, in one batch.
		deliver(service);
		WorkerService wrk = service.get();
		IDWebView first = wrk.Workers.get(1);
		assertEquals("file:///android_asset/sync.js", shadowOf(first).getLastLoadedUrl());
		// The ping went only to worker 2, so worker 1 has run no script.
		assertNull(shadowOf(first).getLastEvaluatedJavascript());
		assertEquals("if (self.onmessage) onmessage({data: \"ping\"})", shadowOf(wrk.Workers.get(2)).getLastEvaluatedJavascript());
		bridge(wrk.Workers.get(2)).SendMessageToMain("done");
		Glb.init(act);
		
		// Idling the main looper lets the worker's reply reach the page before PendingJS is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(call("OnWorkerMessage", "\"done\""), shell.PendingJS());
		
		assertTrue(shell.StopWorker(1));
		assertFalse(shell.StopWorker(1));
		// The stop is only a queued intent until it is delivered again.
		deliver(service);
		assertTrue(shadowOf(first).wasDestroyCalled());
		assertTrue(wrk.Workers.containsKey(2));
	}
	
	@Test
	public void destroyEndsWorkersAndReleasesMainService()
	{
		shell.StartWorker("file:///android_asset/sync.js");
		IDWebView ui = act.viewController.mainSvc.WebUI;
		controller.pause().stop().destroy();
		
		assertEquals(WorkerService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		// Worker ids from before destroy are no longer known.
		assertFalse(act.wrkMan.StopWorker(1));
		assertTrue(shadowOf(ui).wasDestroyCalled());
		assertNull(act.viewController.mainSvc);
	}
	
	/** Hands the started intents to the worker service, as the system does */
	private void deliver(ServiceController<WorkerService> service)
	{
		// Each intent is taken off the queue, so a later call replays only newer ones.
		for (Intent intent; (intent = app.getNextStartedService()) != null; )
			service.withIntent(intent).startCommand(0, 0);
	}
}
