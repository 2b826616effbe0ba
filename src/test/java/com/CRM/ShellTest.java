/*
 * Exercises the page bridge's database calls and its JS queue. Each test opens the "crm" database,
 * runs statements through ExecuteQuery or ExecuteMultiQuery and compares the JSON text that comes
 * back.
 */
package com.CRM;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.junit.Test;

/**
 * The page's databases and its pending JS, through the bridge of the main web UI
 */
public class ShellTest extends AppTest
{
	@Test
	public void pageStoresAndReadsRows() throws Exception
	{
		// OpenDatabase answers with the file's absolute path in the app's databases folder.
		assertEquals(act.getDatabasePath("crm").getAbsolutePath(), shell.OpenDatabase("crm", "1.0", "CRM", 0));
		assertEquals("", shell.ExecuteQuery("crm", "CREATE TABLE customers (id INTEGER, name TEXT, score REAL)", "{}"));
		assertEquals("", shell.ExecuteQuery("crm", "INSERT INTO customers VALUES (?, ?, ?)", "[1, \"O'Brien\", 2.5]"));
		assertEquals(1, shell.RowsAffected("crm"));
		// Arguments may also come as an object with numeric keys and a length, like a JS arguments
		// value.
		assertEquals("", shell.ExecuteQuery("crm", "INSERT INTO customers VALUES (?, ?, ?)", "{\"0\": 2, \"1\": null, \"2\": \"x\", \"length\": 3}"));
		
		String rows = shell.ExecuteQuery("crm", "SELECT id, name, score FROM customers ORDER BY id", null);
		// The first row holds the column names. The "x" stored in the REAL column stays text, as
		// SQLite keeps values it can't convert.
		assertEquals("[[\"id\",\"name\",\"score\"],[1,\"O'Brien\",2.5],[2,null,\"x\"]]", rows);
		assertEquals(3, new JSONArray(rows).length());
		
		// Closing and reopening must give the same rows back, since they live in the file.
		shell.CloseDatabase("crm");
		shell.OpenDatabase("crm", "1.0", "CRM", 0);
		assertEquals(rows, shell.ExecuteQuery("crm", "SELECT id, name, score FROM customers ORDER BY id", null));
	}
	
	@Test
	public void argumentsAndValuesKeepTheirText() throws Exception
	{
		shell.OpenDatabase("crm", "1.0", "CRM", 0);
		shell.ExecuteQuery("crm", "CREATE TABLE notes (a TEXT, b TEXT)", null);
		// A quoted '?' is literal text, so the single argument binds to the second column.
		shell.ExecuteQuery("crm", "INSERT INTO notes VALUES ('?', ?)", "[\"it's\"]");
		shell.ExecuteQuery("crm", "INSERT INTO notes VALUES (?, ?)", "[\"say \\\"hi\\\" \\\\o/\", \"tab\\tnew line\\n\"]");
		
		JSONArray rows = new JSONArray(shell.ExecuteQuery("crm", "SELECT a, b FROM notes", null));
		assertEquals("[\"?\",\"it's\"]", rows.getJSONArray(1).toString());
		assertEquals("say \"hi\" \\o/", rows.getJSONArray(2).getString(0));
		assertEquals("tab\tnew line\n", rows.getJSONArray(2).getString(1));
		
		// A query with no rows returns "[]", without the header row.
		assertEquals("[]", shell.ExecuteQuery("crm", "SELECT a FROM notes WHERE a = ?", "[\"none\"]"));
		// An SQL error comes back as a JSON value whose text holds SQLite's message.
		Object error = new JSONTokener(shell.ExecuteQuery("crm", "SELECT * FROM nowhere", null)).nextValue();
		assertTrue(error.toString(), error.toString().contains("no such table"));
	}
	
	@Test
	public void batchesAndTransactions()
	{
		shell.OpenDatabase("crm", "1.0", "CRM", 0);
		assertEquals("OK", shell.ExecuteMultiQuery("crm", 
				"[{\"sql\": \"CREATE TABLE t (n INTEGER)\", \"args\": \"{}\"}, {\"sql\": \"INSERT INTO t VALUES (?)\", \"args\": [1]}]"));
		// The batch's first statement fails, and the final SELECT shows that its insert of 2 did
		// not stay.
		assertTrue(shell.ExecuteMultiQuery("crm", 
				"[{\"sql\": \"INSERT INTO nowhere VALUES (1)\", \"args\": \"{}\"}, {\"sql\": \"INSERT INTO t VALUES (2)\", \"args\": \"{}\"}]").contains("no such table"));
		
		shell.BeginTransaction("crm");
		shell.ExecuteQuery("crm", "INSERT INTO t VALUES (3)", null);
		shell.CommitTransaction("crm");
		shell.EndTransaction("crm");
		shell.BeginTransaction("crm");
		shell.ExecuteQuery("crm", "INSERT INTO t VALUES (4)", null);
		// Row 3 survives its commit; row 4 is rolled back.
		shell.RollbackTransaction("crm");
		
		assertEquals("[[\"n\"],[1],[3]]", shell.ExecuteQuery("crm", "SELECT n FROM t", null));
	}
	
	@Test
	public void pendingJsComesBackOnce()
	{
		act.viewController.mainSvc.WebUI.ExecuteJS("refresh()");
		// ExecuteJS ends each script with ";\n", and reading the queue empties it.
		assertEquals("refresh();\n", shell.PendingJS());
		assertEquals("", shell.PendingJS());
	}
}
