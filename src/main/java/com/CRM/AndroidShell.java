package com.CRM;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native bridge exposed to JavaScript under the name {@link #interfaceName}:
 * background workers, SQLite databases and pending JS commands.
 */
public class AndroidShell
{
    public static final String interfaceName = "AndroidShell";
    Hashtable<String, SQLiteDatabase> databases = new Hashtable<String, SQLiteDatabase>();
    StringBuilder json = new StringBuilder();
    
	/** Starts a background worker 
	 * @param url - the scriptlet URL to execute
	 * @return The instance ID of the worker, 0 if it could not be started
	 */
	@JavascriptInterface
	public int StartWorker(String url)
	{
		IDWebWorker wrk = ((AppActivity)Glb.theApp).wrkMan.StartWorker(url);
		if (wrk == null)
			return 0;
		else
			return wrk.workerID;
	}

	/** Stops a background worker
	 * @param workerID - the instance ID of the worker to terminate 
	 * @return true if the instance was found and terminated.
	 */
	@JavascriptInterface
	public boolean StopWorker(int workerID)
	{
		return ((AppActivity)Glb.theApp).wrkMan.StopWorker(workerID);
	}

	/** Sends a message to a background worker
	 * @param workerID - the instance ID of the worker to send the message to 
	 * @param message  - the text of the message 
	 */
	@JavascriptInterface
	public void SendMessageToWorker(int workerID, String message)
	{
		((AppActivity)Glb.theApp).wrkMan.SendMessageToWorker(workerID, message);
	}

	/** send the given message back to the main thread     
	 * @param message - the contents of the message to send
	 */
	@JavascriptInterface
	public void SendMessageToMain(String message)
	{
		((WorkerService)Glb.theApp).SendJSMessageToMain(message);
	}
	
    /** Create/Open a SQLite database
     * @param zName : Name of the db to open/create
     * @return sDBPath on success, null on failure
     */
	@JavascriptInterface
	public String OpenDatabase (String zName, String zVersion, String zDisplayName, int size)
    {
		String sDBPath = Glb.getViewController().mainSvc.dbSQLiteDBPath(zName);
		try
		{
			SQLiteDatabase oldDB = databases.put(zName, SQLiteDatabase.openOrCreateDatabase(sDBPath, null));
			
			// Opened again (e.g. after a page reload): close the previous handle
			if (oldDB != null)
				oldDB.close();
			return sDBPath;
		}
		catch (Exception E) 
		{
			return null;
		}
    }
	
	/** Start a Transaction
	 * 
	 * @param db_name (String): the database name to run the transaction on
	 */
	@JavascriptInterface
	public void BeginTransaction(String db_name)
	{
		databases.get(db_name).beginTransaction();
	}

	/** Commit a Transaction
	 * 
	 * @param db_name (string): the database name to run the transaction on
	 */
	@JavascriptInterface
	public void CommitTransaction(String db_name)
	{
		databases.get(db_name).setTransactionSuccessful();
		databases.get(db_name).endTransaction();
	}

	/** End a transaction (does nothing)
	 * 
	 * @param db_name (string): the database name to run the transaction on
	 */
	@JavascriptInterface
	public void EndTransaction(String db_name) 
	{
	}

	
	/** Rollback a transaction
	 * 
	 * @param db_name (string): the database name to run the transaction on
	 */
	@JavascriptInterface
	public void RollbackTransaction(String db_name)
	{
		databases.get(db_name).endTransaction();
	}
	
	/** Execute an SQL query statement
     * @param query - an SQL query
     * @return the rows as a JSON array for a SELECT, an empty string for other
     *         successful statements, the quoted error message on failure
     */
	@JavascriptInterface
	public String ExecuteQuery (String db_name, String query, String sargs)
    {
		
		json.setLength(0);
		
		try
		{
			SQLiteDatabase db = databases.get(db_name);

			// Deserialize json arguments
			Object[] args = null;
			if (sargs != null && !sargs.equals("{}"))
			{
				// args is a json STRING that represents an ARRAY of SIMPLE TYPES heterogeneous
				// Use a trick to convert it to a structure: wrap args AND name it as a json object...
				JSONObject rArray = new JSONObject("{'params':" + sargs + "}");
				// data can be an ARRAY OR an OBJECT
				Object data = rArray.opt("params"); 
	
				if (data instanceof JSONArray)
				{
					JSONArray rData = (JSONArray) data;
					args = new Object[rData.length()];
					for(int i = 0; i < rData.length(); i++) 
					{
						args[i] = rData.get(i);
					}
				}
				else if (data instanceof JSONObject)
				{
					// An array-like object: a "length" key plus the values under the keys "0", "1", ...
					JSONObject rData = (JSONObject) data; 
					args = new Object[rData.getInt("length")];
					
					for(int i = 0; i < rData.length() - 1; i++) 
					{
						args[i] = rData.get(String.valueOf(i));
					}
				}
			}
			
			// Argument substitution
			if (args != null)
			{
				StringBuilder query_sb = new StringBuilder(query);
				boolean inQuotes = false;
				int argIdx = 0;
				for(int i = 0; i < query_sb.length(); i++)
				{
					if (query_sb.charAt(i) == '\'')
						// Don't substitute anything inside quotes
						inQuotes = !inQuotes;
					else if (query_sb.charAt(i) == '?' && !inQuotes)
					{
						// Argument substitution only outside quotes!!!
						Object arg = args[argIdx];
						
						if (arg != null && !(arg instanceof Number || arg instanceof Boolean || arg == JSONObject.NULL))
						{
							// Quote strings (and any other non-scalar value) and double the single quotes
							arg = "'" + arg.toString().replace("'", "''") + "'";
						}
						
						query_sb.replace(i, i+1, arg.toString());
						i += arg.toString().length() - 1;
					
						argIdx++;
					}
				}

				query = query_sb.toString();
			}
			
			// Only SELECT statements produce rows, the others are just executed
			query = query.trim();
			
			if (query.regionMatches(true, 0, "SELECT", 0, 6))
			{
				// Execute the query
				Cursor c = db.rawQuery(query, null);
				c.moveToFirst();

				json.append('[');
			
				int rows = c.getCount();
				int cols = c.getColumnCount();
			
				for (int r = 0; r < rows; r++)
				{
					// Output column names
					if (r == 0)
					{
						json.append('[');
						for(int col = 0; col < cols; col++)
						{
							if (col > 0)
								json.append(',');
							
							json.append('"').append(c.getColumnName(col)).append('"');
						}
				
						json.append(']');
					}
					json.append(",[");

					// Output column values
					for (int col = 0; col < cols; col++)
					{
						if (col > 0)
							json.append(',');
				
						switch (c.getType(col))
						{
							case Cursor.FIELD_TYPE_NULL:
								json.append("null");
								break;
							case Cursor.FIELD_TYPE_INTEGER:
								json.append(c.getLong(col));
								break;
							case Cursor.FIELD_TYPE_FLOAT:
								json.append(c.getDouble(col));
								break;
							case Cursor.FIELD_TYPE_STRING:
					            json.append('"');
					            
					            // Escape control characters, quotes and backslashes, copying the plain runs in one go
					            
					            String ostrval = c.getString(col);
					            int val_first = 0, idx = 0;
					            char val_char;
					            
					            while (idx < ostrval.length())
					            {							
					            	val_char = ostrval.charAt(idx);

					            	if (Character.isISOControl(val_char)) 
					            	{
										if (val_first < idx) 
											json.append(ostrval.substring(val_first, idx));
										
										val_first = idx + 1;
										json.append("\\u").append(String.format("%04x", (int) val_char));
					            	} 
					            	else if (val_char == '"' || val_char == '\\')
					            	{
										if (val_first < idx) 
										   json.append(ostrval.substring(val_first, idx));
										
										val_first = idx + 1;
										json.append('\\').append(val_char);
					            	}

					            	idx++;			 
					            }

					            if (val_first == 0)
					            	json.append(ostrval);
					            else
					            	json.append(ostrval.substring(val_first));
					            
					            json.append('"');
								break;
							case Cursor.FIELD_TYPE_BLOB:
								json.append('"').append(Base64.encodeToString(c.getBlob(col), Base64.NO_WRAP)).append('"');
								break;
						}
					}				
		
					json.append(']'); // row
					c.moveToNext();
				}
	
				json.append(']'); // all rows
			
				c.close();
			}
			else
				db.execSQL(query);
		}
		catch(Exception E)
		{
			json.append(JSONObject.quote(E.getLocalizedMessage()));
		}
		
		return json.toString();
    }
	
	@JavascriptInterface
	public String ExecuteMultiQuery (String db_name, String sjqryArray)
	{
		try
		{
			JSONArray jqryArray = new JSONArray(sjqryArray);
			
			for(int i = 0; i < jqryArray.length(); i++)
			{
				JSONObject jqry = (JSONObject) jqryArray.get(i);
				
				String rs = this.ExecuteQuery(db_name, jqry.getString("sql"), jqry.getString("args"));
				
				if (rs.length() > 0)
					return rs;
			}
			
			return "OK";
		}
		catch (Exception E)
		{
			return E.getLocalizedMessage();
		}
	}
	
    /** Close the database after finish using it.
     * @param zName db name passed in OpenDatabase
     */
	@JavascriptInterface
	public void CloseDatabase (String zName)
    {
		databases.remove(zName).close();
    }
	
	@JavascriptInterface
	public int RowsAffected (String db_name)
	{
		SQLiteDatabase db = databases.get(db_name);
		
		Cursor cursor = db.rawQuery("SELECT changes()", null); 
		cursor.moveToFirst();
		int r = cursor.getInt(0);
		cursor.close();
		
		return r;
	}
	
	/** Scans a barcode with the camera: the result reaches the page's OnBarcodeScanResult
	 * @param formats - the BarCodeScanner formats to read, or'ed together
	 * @param useShutter - true to decode only when the user presses Scan
	 */
	@JavascriptInterface
	public void ScanBarcode(int formats, boolean useShutter)
	{
		Glb.getViewController().ScanBarcode(formats, useShutter);
	}
	
	/** Takes a photo or selects an image: the result reaches the page's OnImagePicked or OnImagePickerCancel
	 * @param takePhoto - true for the camera, false for the gallery
	 */
	@JavascriptInterface
	public void PickImage(boolean takePhoto)
	{
		Glb.getViewController().mainSvc.PickImage(takePhoto);
	}
	
	/** Watches the position: each one reaches the page's OnPositionChanged
	 * @param enableHighAccuracy - true to ask for the GPS
	 */
	@JavascriptInterface
	public void WatchPosition(boolean enableHighAccuracy)
	{
		HashMap<String, String> options = new HashMap<String, String>();
		options.put("enableHighAccuracy", String.valueOf(enableHighAccuracy));
		Glb.getViewController().mainSvc.NAVIGATOR_GEOLOCATION_WATCHPOSITION(options);
	}
	
	/** Returns the JS commands still pending in the main service's web UI
	 */
	@JavascriptInterface
	public String PendingJS()
	{
		return Glb.getViewController().mainSvc.WebUI.GetPendingJS();
	}
}
