package com.CRM;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * The WebView that shows a service's web application, with the AndroidShell bridge registered in it
 */
public class IDWebView extends WebView
{
	public IDWebView(Context context)
	{
		super(context);
		
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient());
		addJavascriptInterface(new AndroidShell(), AndroidShell.interfaceName);
	}
	
	/**
	 * Queues the JS and has the page run the queue, which it takes with AndroidShell.PendingJS()
	 */
	public void ExecuteJS(String js)
	{
		synchronized (PendingJS)
		{
			PendingJS.append(js).append(";\n");
		}
		
		Glb.theApp.getMainExecutor().execute(() -> 
			evaluateJavascript("eval(" + AndroidShell.interfaceName + ".PendingJS())", null)
		);
	}
	
	/**
	 * Returns the queued JS and empties the queue
	 */
	public String GetPendingJS()
	{
		synchronized (PendingJS)
		{
			String js = PendingJS.toString();
			PendingJS.setLength(0);
			return js;
		}
	}
	
	/**
	 * Calls the page's entry point with the given arguments: strings are quoted, numbers passed as they are
	 */
	public void CallEntryPoint(String name, Object... args)
	{
		StringBuilder params = new StringBuilder();
		
		for (int i = 0; i < args.length; i++)
		{
			if (i > 0)
				params.append(',');
			
			if (args[i] == null || args[i] instanceof Number)
				params.append(args[i]);
			else
				params.append(JSONObject.quote(args[i].toString()));
		}
		
		String ep = "RD3_DesktopManager.WebEntryPoint." + name;
		ExecuteJS("if (" + ep + ") " + ep + "(" + params + ")");
	}
	
	private final StringBuilder PendingJS = new StringBuilder();
}
