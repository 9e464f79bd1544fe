/*
 * A static logger that writes encrypted records to two files in an external storage folder, one
 * for Debug entries and one for all others, and uploads them periodically. All state is shared
 * statics. The isInitialized flag is cleared by truncation or a successful upload, so the next
 * write runs Initialize again and recreates the files. uploadLog checks a time flag held by
 * CacheNetworkCall and starts logUploader. On a background thread logUploader posts each file as
 * multipart, named by the device MAC address and the current time. On the main thread it then
 * deletes the sent files and schedules the next upload, or records a failure flag.
 */
package com.zalbeza.Logic;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.zalbeza.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Scanner;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class EncryptedLogger {
	
	/**
	 * Set only by Initialize, so it holds the context from the most recent initialization, which
	 * the uploader and HTTP helpers also use.
	 */
	static private Context context;
	static private  File logFile,logDebugFile;
	static private CacheNetworkCall cache = null;
	static private boolean isInitialized = false;
	private static Timestamp timestamp = null;
	private static String UPLOAD_URL = "https://cameracontrol.acme.example/CameraDisable/CameraDisablementService.svc/UploadLogFile";
	private static boolean ISDebug = false;
	private static String CERTIFICATE_ISSUER= "Acme External Basic Issuing CA 3A";
	private static String CERTIFICATE_CN = "icameracontrol.acme.example";
	private static String LOG_UPDATE_FLAG = "LogNextUpdate";
	
	/**
	 * Writes one record of six fields joined by ", ", prefixed with the current timestamp; any
	 * failure is printed and swallowed, so logging never throws to callers.
	 */
	public static void Write2Log(String file, String function, String type, String message, String exception,Context _context)
	{
		BufferedWriter output = null;
		String filetoScan = "";
		try {
			
			if(isInitialized == false)
			{
				Initialize(_context);		
			}
			
			// Trimmed, case-insensitive match, so "Debug" and "DEBUG" both go to the debug file.
			if(type.trim().equalsIgnoreCase("DEBUG"))
			{
				// Checked before opening; if the file was just deleted, the appending writer
				// creates it again in the existing folder.
				TruncateLogsIfNeeded(logDebugFile);
			    output = new BufferedWriter(new FileWriter(logDebugFile,true));
			    filetoScan = logDebugFile.toString();
			}

			else
			{
				TruncateLogsIfNeeded(logFile);
			    output = new BufferedWriter(new FileWriter(logFile,true));
			    filetoScan = logFile.toString();
			}
			timestamp = new Timestamp(new java.util.Date().getTime());
			String LogText = timestamp.toString()+", "+file+", "+function+", "+type+", "+message+", "+exception;
			
			LogText+=("\n");
	    	// Each record is encrypted on its own, newline included, and then followed by a line
	    	// break, so the file holds one encrypted record per line.
	    	output.write(StringEncryption.encryptString(LogText,context));
	    	output.newLine();
	    	output.flush();
	    	output.close();
	    	// Asks the media scanner to index the file so it is visible outside the app, for
	    	// example over USB.
	    	MediaScannerConnection.scanFile(context,new String[] { filetoScan }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    Log.i("ExternalStorage", "Scanned " + path + ":");
                    Log.i("ExternalStorage", "-> uri=" + uri);
                }
			});
		}catch(Exception e){
				e.printStackTrace();
		}finally{
			// Covers the exception path; closing an already closed BufferedWriter again does
			// nothing.
			try { if (output != null) output.close(); } catch (IOException e) { }
		}
	}
	
	private static void TruncateLogsIfNeeded(File myFile) throws IOException
	{
		// The limit is 5 MB, that is 5 × 1024 × 1024 = 5,242,880 bytes; at or above it the whole
		// file is deleted, not trimmed.
		double bytes = myFile.length();
		double kilobytes = (bytes / 1024);
		double megabytes = (kilobytes / 1024);
		if(megabytes < 5)
		{
			return;
		}
		else
		{
			myFile.delete();
			// Forces the next write to run Initialize again, which recreates both files.
			isInitialized = false;
			return;
		}
	}
	/**
	 * Above 0.01 MB (about 10,486 bytes) it copies every line after the first into tmpLog.csv
	 * beside the log, skipping empty lines, then deletes the original and renames the copy in its
	 * place.
	 */
	private static void DeleteFirstRowIfNeeded(File myFile) throws IOException
	{
		double bytes = myFile.length();
		double kilobytes = (bytes / 1024);
		double megabytes = (kilobytes / 1024);
		if(megabytes < .01)
		{
			return;
		}
		else{
			
			File tmpFile = new File(myFile.getParent(),"tmpLog.csv");
			if(!tmpFile.exists()) {
				tmpFile.createNewFile();
			    }
			BufferedWriter out = new BufferedWriter(new FileWriter(tmpFile));
			Scanner fileScanner = new Scanner(myFile);
			fileScanner.nextLine();
			while(fileScanner.hasNextLine())
			{
				   String next = fileScanner.nextLine();
				   if(next.equals("\n"))
				   {
					   out.newLine();
				   }
				   else if(next.equals(""))
				   {
					   continue;
				   }
				   else
				   {
					   out.write(next);
					   out.newLine();
				   }
			}
			out.close();
			myFile.delete();
			tmpFile.renameTo(myFile);
			return;
			
		}
		
	}
	private static void Initialize(Context ctx) throws IOException
	{
		try{

		    File sdCard = Environment.getExternalStorageDirectory();
		    // Both files live in one folder on external storage, created on first use.
		    File dir = new File (sdCard.getAbsolutePath() + "/CameraWatcherLogs");
		    if(!dir.exists()) {
				dir.mkdir();
		    }
		    logFile = new File(dir,"Log.csv");
		    if(!logFile.exists()) {
		        logFile.createNewFile();
		    }
		    logDebugFile = new File(dir,"Log-Debug.csv");
		    if((!logDebugFile.exists())) {
		    	logDebugFile.createNewFile();
		    }
		    // Set only after the files are ready; if anything above throws, isInitialized stays
		    // false and the next call tries again.
		    context = ctx;
		    isInitialized = true;
		}catch(Exception e)
		{
			Log.d("AcmeWD Logger", "error initializing AcmeWD logger");
		}
	}

	
	
	public static void uploadLog (Context con,boolean isDebug) {

	     // A new cache object is created on each call and replaces the static one that
	     // onPostExecute later uses.
	     cache = new CacheNetworkCall(con);	     
	     ISDebug = isDebug;
	     try {
	    	 if(isInitialized == false)
	    	 {
	    		 Initialize(con);
	    	 }
	    	 // Uploads when the current time has reached the stored due time, or always when
	    	 // isDebug is set.
	    	 if(	System.currentTimeMillis() >= cache.GetTimeFlag(LOG_UPDATE_FLAG)	
	    			|| isDebug == true)	
	    	 {
	    		logUploader lp = new logUploader();
				lp.execute(UPLOAD_URL);
	    	 }
		} catch (Exception e) {
			Write2Log("EncryptedLogger", "uploadLog", "Error","Error Send Log to server" , e.getMessage(), con);
		}
						
	}
	static class logUploader extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params) { 
			Boolean b = false;
			try {
				b = sendLogToServer(params[0]);
			} catch (Exception e) {
				Write2Log("EncryptedLogger", "logUploader", "Error","Error Send Log to server" , e.getMessage(), context);
			}
			return b; 
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			// Runs on the main thread after the upload; the interval string from resources goes to
			// SetTimeFlag, with the boolean set to true only after a failure.
			String intervalString = context.getResources().getString(R.string.upload_logs_interval_days);
			if(success)
			{
				
				cache.SetTimeFlag(LOG_UPDATE_FLAG,intervalString,false);
				// Sent files are deleted, the debug file only when debug uploads were included,
				// and the cleared flag makes the next write recreate them.
				logFile.delete();
				if (ISDebug)
				{
					logDebugFile.delete();
				}
				isInitialized = false;
			}
			else
			{
				cache.SetTimeFlag(LOG_UPDATE_FLAG,intervalString,true);
			}
		}


	}
	
	private static boolean sendLogToServer(String uploadPath)
	{
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    // The Wi-Fi MAC address identifies the device in the uploaded file name.
	    String mac = wm.getConnectionInfo().getMacAddress();
		boolean Errsendsucess = initHTTPCall(0,mac);
		boolean Dbgsendsucess = true;
		if(ISDebug == true)
		{
			Dbgsendsucess = initHTTPCall(1,mac);
		}
		// Both uploads must succeed; when debug is off, only the main log counts.
		return Errsendsucess && Dbgsendsucess;
	}
	
	private static boolean initHTTPCall(int logtype,String mac)
	{
		HttpResponse httpResp;
		boolean success = false;
		try {
		    // Now upload the file to the server.
		    String filename ="";
		    FileBody fileBody = null;
		    if(logtype == 1)
		    {
		    	// Example: MAC "00:11:22:33:44:55" gives "00-11-22-33-44-55-<millis>-Debug.csv";
		    	// the main log uses the same form ending in ".csv".
		    	filename = mac.replace(':','-')+"-"+new Date().getTime()+"-Debug.csv"; 
		    	fileBody = new FileBody(logDebugFile);
		    	
		    }
		    else{
		    	filename = mac.replace(':','-')+"-"+new Date().getTime()+".csv";
		    	fileBody = new FileBody(logFile);
		    	
		    }
		    HttpClient httpClient = new DefaultHttpClient();
		    HttpPost postRequest = new HttpPost(UPLOAD_URL +"/"+filename);
		    BasicResponseHandler responseHandler = new BasicResponseHandler(); 
		    MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
		    reqEntity.addPart("file", fileBody);
		    try {
		    	postRequest.setEntity(reqEntity.build());
		    	httpResp = httpClient.execute(postRequest);
		    	// Only 200 or 201 count as success; any other status leaves success false without
		    	// a log entry.
		    	if (httpResp.getStatusLine().getStatusCode()==201 || httpResp.getStatusLine().getStatusCode()==200)	{
		    		Write2Log("EncryptedLogger", "initHTTPCall", "Debug","Send Log to server" , filename + " Was sent successfully", context);
		    		success = true;
		    	}
		    	
		    }
		    // Also catches UnsupportedEncodingException and ClientProtocolException, which are IOExceptions.
		    catch (IOException e) {
		    	Write2Log("EncryptedLogger", "initHTTPCall", "Error","Send Log to server" , e.getMessage(), context);
		    }
		    finally {
		    	// Shutting down the connection manager releases its connections whether the post
		    	// succeeded or threw.
		    	httpClient.getConnectionManager().shutdown();
		    }
		}
		catch (Exception e) 
		{
			Write2Log("EncryptedLogger", "initHTTPCall", "Error",e.getMessage() , "", context);
		}
		return success;
	}
}
