/*
 * Asks a remote endpoint whether the installed version is the latest and, on request, downloads a
 * replacement APK and opens it in the installer. CheckIfNewVersionExists runs the NewVersion task
 * only after the next-check time stored in the CameraTimers preferences has passed. That task
 * calls CheckNewVersion, which builds the query URL from the package versionName and reads the
 * answer through GetJsonResponse. The task's result sets the next check time through
 * CacheNetworkCall and is passed to the listener. UpdateClient runs the Download task, whose file
 * path is stored in ClientAPK before InstallNewClient opens the package installer.
 */
package com.zalbeza.Logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.zalbeza.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

public class AutoUpdate 
{
	/**
	 * Context, cache and listener are static, so constructing another AutoUpdate replaces them for
	 * every instance and for tasks still running.
	 */
	private static Context context;
	private static CacheNetworkCall cache;
	/**
	 * Set only by Download.onPostExecute; it stays null until a download has succeeded.
	 */
	private String ClientAPK;
	private static IAutoUpdate listener;
	private static String CLIENT_URL="https://download.example/23641/eng/client.apk";
	private static String CHECK_IF_UPDATE="https://cameracontrol.example/CameraDisable/CameraDisablementService.svc/islatestversion/APP_ID_PLACEHOLDER/";
	private static String CLIENT_UPDATE_FLAG = "ClientNextUpdateCheck";
	private static String CERTIFICATE_ISSUER = "Example External Issuing CA";
	private static String CERTIFICATE_CN = "icameracontrol.example";
	
	public AutoUpdate(Context con,IAutoUpdate list)
	{
		context=con;
		listener = list;
		cache = new CacheNetworkCall(con);
	}
	
	/*
	 * Public Interface
	 */
	public interface IAutoUpdate
	{
		void CheckIfNewVersionExists(boolean updated);
	}
	
	/**
	 * The download runs in the background, and Download.onPostExecute starts installation only
	 * when it gets a non-null path.
	 */
	public void UpdateClient()
	{
		 new Download().execute();
	}
	
	public void CheckIfNewVersionExists()
	{
		try
		{
			SharedPreferences set = context.getSharedPreferences("CameraTimers",Context.MODE_PRIVATE);
			// A missing entry yields -1, which is always at or before now, so the first call
			// always checks; after that nothing runs until the stored time is reached, e.g. a
			// value stored as now plus 7 days skips calls for a week.
			long timetoupdate = set.getLong(CLIENT_UPDATE_FLAG , -1);
			if(timetoupdate <= System.currentTimeMillis())
			{
				EncryptedLogger.Write2Log(this.getClass().toString(),"CheckIfNewVersionExists","Info","Checking for new version on server","", context);
				new NewVersion().execute();
			}
		}
		catch(Exception er)
		{
			EncryptedLogger.Write2Log(this.getClass().toString(),"CheckIfNewVersionExists","Error","Message: " +er.getMessage(),"", context);
		}
	}	
	
	/**
	 * Streams the APK from CLIENT_URL into the app files directory as download/IntelWatchDog.apk,
	 * creating the folder if needed. The path is assigned only after the copy loop completes, so
	 * any exception leaves the return value null and Download reports failure.
	 */
	private String DownloadNewClient()
	{	  	 
	  	  String PATH,outputPath=null;
	  	  HttpURLConnection conn = null;
	  	  FileOutputStream fos = null;
	  	  InputStream is = null;
	  	  try 
	  	  {
	  		  EncryptedLogger.Write2Log(this.getClass().toString(),"DownloadNewClient","Info","Downloading new client apk","", context);
			  URL url = new URL(CLIENT_URL);	  
			  conn = (HttpURLConnection) url.openConnection();
			  conn.setRequestMethod("GET");		 
			  conn.setDoOutput(false);
		      conn.setReadTimeout(120000);
		      conn.connect();
		      
		      PATH = context.getFilesDir() + "/download/";
		      File file = new File(PATH);
		      file.mkdirs();
		      File outputFile = new File(file, "IntelWatchDog.apk");
		      
		      fos = new FileOutputStream(outputFile);
		      		      
		      is = conn.getInputStream();
		      
		      byte[] buffer = new byte[1024];
		      int len1 = 0;
		      if(is != null) 
		      {
                  // Copies in 1024-byte chunks, writing only the count actually read so a short
                  // final read does not append stale buffer bytes.
                  while ((len1 = is.read(buffer)) != -1){
                       fos.write(buffer, 0, len1);
                  }
                  fos.close();
                  is.close();
              }
		      EncryptedLogger.Write2Log(this.getClass().toString(),"DownloadNewClient","Info","Download has finished","", context);
		      
		      outputPath=PATH+"IntelWatchDog.apk";		     		    		  		    	 
		      
	  	  } 
	  	  catch (Exception er){
	  		EncryptedLogger.Write2Log(this.getClass().toString(),"DownloadNewClient","Error","Message: " +er.getMessage(),"", context);	  		
	  	  }
		  finally 
		  {
            // The streams may already be closed by the block above; close errors here are ignored
            // so the connection is still disconnected.
            try { if (fos != null) fos.close(); if (is != null) is.close(); } catch (Exception er) { }
            if (conn != null) 
            {
                conn.disconnect();
            }             
		  }

	   return outputPath;
	}
	
	/**
	 * Launches the system installer for ClientAPK and registers a receiver for package-replaced
	 * broadcasts. The receiver logs success when the data string contains this app's package name,
	 * then unregisters itself on the first such broadcast, whichever package it names.
	 */
	private void InstallNewClient()
	{
		String intervalString=context.getResources().getString(R.string.update_client_interval_days);
		EncryptedLogger.Write2Log(this.getClass().toString(),"InstallNewClient","Info","Install new client","", context);
	    try
	    {
	    	Intent intent = new Intent(Intent.ACTION_VIEW);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	// If ClientAPK is null, new File throws, and the catch below schedules the next update
	    	// check with the normal interval.
	    	intent.setDataAndType(Uri.fromFile(new File(ClientAPK)), "application/vnd.android.package-archive");
	    	
	    	IntentFilter inFilter = new IntentFilter();

	    	inFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
	    	inFilter.addDataScheme("package");

	    	context.registerReceiver(new BroadcastReceiver() {      
	    	    @Override
	    	    public void onReceive(Context c, Intent intent) {              
		    	     if(intent.getDataString().contains(context.getPackageName()))
		    	     {
		    	    	 EncryptedLogger.Write2Log(this.getClass().toString(),"InstallNewClient","Info","Install new client succeeded","", context);
		    	     }
	    	         c.unregisterReceiver(this);
	    	         
	    	       }

	    	}, inFilter);
	    	context.startActivity(intent);
	    }
	    catch(Exception e)
	    {
	    	EncryptedLogger.Write2Log(this.getClass().toString(),"InstallNewClient","Error","error on installation",e.getMessage(), context);
	    	cache.SetTimeFlag(CLIENT_UPDATE_FLAG,intervalString, false);
	    }
	}
	
	/**
	 * Performs a GET over HTTPS and returns the isLatestVersionResult object from the JSON body.
	 * It returns null on any failure: a non-HTTPS URL (the cast fails), a rejected certificate, no
	 * data within the 20-second read timeout, invalid JSON or a missing key.
	 */
	private JSONObject GetJsonResponse(String url)
	{
		  JSONObject json= null;
	 	  BufferedReader reader = null;
	 	  HttpsURLConnection conn = null;
	 	  try 
	 	  {	 
	 		  EncryptedLogger.Write2Log(this.getClass().toString(),"GetJsonResponse","Info","Calling the server for new client","", context);
	 		  URL urlObj = new URL(url);	  
	 		  conn = (HttpsURLConnection) urlObj.openConnection();
	 		  conn.setRequestMethod("GET");		 
	 		  conn.setDoOutput(false);
	 		  conn.setReadTimeout(20000);
	 		  // The connection is accepted only when the default hostname check passes and the
	 		  // first certificate's issuer and subject names contain CERTIFICATE_ISSUER and
	 		  // CERTIFICATE_CN; any exception, such as an empty chain, also rejects it.
	 		  conn.setHostnameVerifier(new HostnameVerifier(){
	 		  		public boolean verify(String hostname, SSLSession sslSession) 
	 		  		{
	 		  			try
	 		  			{
	 		  				if (HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession)
	 		  						&& sslSession.getPeerCertificateChain()[0].getIssuerDN().getName().contains(CERTIFICATE_ISSUER)
	 		  						&& sslSession.getPeerCertificateChain()[0].getSubjectDN().getName().contains(CERTIFICATE_CN))
	 		  				{
	 		  					return true;
	 		  				}
	 		  				
	 		  			}catch (Exception e)
	 		  			{
	 		  			}
	 		  			return false;
	 		  		}
	 		  });
	 		  conn.connect();
	 		  reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	 	      
	 		  String temp = "";
		      String line="";
		      while ((line = reader.readLine()) != null) 
		      {
		    	  // Lines are joined without separators, which still parses because JSON does not
		    	  // depend on line breaks.
		    	  temp+=line;
		      }
		      JSONObject myJSON = new JSONObject(temp);		      
		      EncryptedLogger.Write2Log(this.getClass().toString(),"GetJsonResponse","Info","Response was wrapped as a json","", context);
		      json = myJSON.getJSONObject("isLatestVersionResult");	    		  		    	 
	 		  
	 	  } 
	 	  catch (Exception er)
	 	  {
	 		  EncryptedLogger.Write2Log(this.getClass().toString(),"GetJsonResponse","Error","Message: " +er.getMessage(),"", context);
	 	  }
	 	  finally 
	 	  {//Close open connections and readers
	           if (conn != null) 
	           {
	               conn.disconnect();
	           }  
	           if (reader != null) 
	           {
	               try {
	                   reader.close();
	               } 
	               catch (Exception er) { 
	    	 		  EncryptedLogger.Write2Log(this.getClass().toString(),"GetJsonResponse","Error","Error closing connection",er.getMessage(), context);
	               }
	           }
	 	  }

	 	   return json;
}	  
	 /**
	  * Maps the server answer to -1 for any failure or null response, 1 when Status is true and 0
	  * when it is false; for example, versionName 2.1 produces the URL CHECK_IF_UPDATE followed by
	  * 2.1.
	  */
	 private Integer CheckNewVersion() 
	 {
		 
		Integer resposne = -1;
		try
		{
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String version = pInfo.versionName;		
			
			JSONObject json= GetJsonResponse(CHECK_IF_UPDATE+version);
			if( json == null)
			{
				EncryptedLogger.Write2Log(this.getClass().toString(),"CheckNewVersion","Error","The response from server is null","",context);
				return resposne;
			}
			EncryptedLogger.Write2Log(this.getClass().toString(),"CheckNewVersion","Info","The response from server:" +json.getBoolean("Status"),"",context);
			// Status true means the installed version is the latest, which NewVersion treats as no
			// update needed.
			resposne = json.getBoolean("Status") ? 1 : 0;
			
		}	
		catch(Exception er)
		{
			EncryptedLogger.Write2Log(this.getClass().toString(),"CheckNewVersion","Error","Message:" +er.getMessage(),"",context);
			return resposne;
		}
		
	      return resposne;
	 }
	 /*
	  * Asynchronic task to Download the newer version
	  */	 
	class Download extends AsyncTask<String, Void, String>
	{
		    @Override
		    protected String doInBackground(String... sUrl) 
		    {
		    	String path = null;
				try
				{
					 path = DownloadNewClient();
				}
				catch(Exception er)
				{
					return null;
				}
			    return path;
		    }
		    
		    @Override
		    protected void onPostExecute(String path) 
		    {	   	
		    	if(path != null)
				{
		    		EncryptedLogger.Write2Log(this.getClass().toString(),"onPostExecute","Info","The response is:" +path,"",context);
		    		// Assigned before the call because InstallNewClient builds the install URI
		    		// from this field.
		    		ClientAPK = path;	    		
		    		InstallNewClient();  
				}	
				else
				{
					EncryptedLogger.Write2Log(this.getClass().toString(),"onPostExecute","Info","The response is null","",context);
				}
		    }
	}
	
	/*
	  * Asynchronic task to check on the remote server if running the latest version
	  */	
	class NewVersion extends AsyncTask<String, Void, Integer>
	{  
	    @Override
	    protected Integer doInBackground(String... sUrl) 
	    {
			Integer result = -1;
			try
			{
				result = CheckNewVersion();
			}
			catch(Exception er)
			{
				result = -1;
			}
		    return result;
	    }
	    
	    /**
	     * Every outcome writes a new next-check time: failure uses the error interval in hours,
	     * while answers 0 and 1 use update_client_interval_days, e.g. an interval string of 7
	     * gives now plus 604,800,000 ms.
	     */
	    @Override
	    protected void onPostExecute(Integer response) 
	    {	   	
	    	String intervalString=context.getResources().getString(R.string.update_client_interval_days);
	    	EncryptedLogger.Write2Log(this.getClass().toString(),"onPostExecute","Info","The response is:" +response.toString(),"",context);
	    	// The listener receives true only for 0, the update-required answer; connection
	    	// failure and the up-to-date answer both report false.
	    	switch (response)
	    	{
	    	case -1:
	    		Log.d("AutoUpdate", "connection failed");
	    		cache.SetTimeFlag(CLIENT_UPDATE_FLAG,intervalString, true);
	    		listener.CheckIfNewVersionExists(false);
	    		break;
	    	case 1:
	    		EncryptedLogger.Write2Log(this.getClass().toString(),"onPostExecute-IslatestVersion","Error", "client update IS NOT required","", context);
	    		cache.SetTimeFlag(CLIENT_UPDATE_FLAG,intervalString, false);
	    		listener.CheckIfNewVersionExists(false);
	    		break;
	    	case 0:
	    		EncryptedLogger.Write2Log(this.getClass().toString(),"onPostExecute-IslatestVersion","Error", "client update required","Initiating client download...", context);
	    		Log.d("AutoUpdate", "Client updated");
	    		cache.SetTimeFlag(CLIENT_UPDATE_FLAG,intervalString, false);
	    		listener.CheckIfNewVersionExists(true);
	    		break;
	    	default:
	    		cache.SetTimeFlag(CLIENT_UPDATE_FLAG,intervalString,true);
	    		listener.CheckIfNewVersionExists(false);
	    	}
	    }
}
}
