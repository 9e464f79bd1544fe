/*
 * Receives device-admin broadcasts for the camera admin component and reacts to each stage of
 * enabling and disabling. On enable it logs and starts WDStartupService through a static intent
 * shared by all receiver instances. On a disable request it opens the status bar panel by
 * reflection, sends a background notification request for the first matching account, logs, and
 * locks the device through WDLocker. The notification goes through SendNotifMail, which builds a
 * GET URL and passes it to GetJsonResponse. Every path logs through EncryptedLogger instead of
 * throwing to the framework.
 */
package com.zalbeza.Logic;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.zalbeza.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

public class CameraAdmin   extends  DeviceAdminReceiver{	
	/**
	 * Static, so it outlives a single broadcast; created lazily in onReceive and replaced in
	 * onDisabled, after which onReceive keeps reusing the replacement because it is no longer
	 * null.
	 */
	static Intent serviceIntent = null;
	
	 static final String TAG = "AcmeWD_WDdminReceiver";
	@Override
	public void onReceive(final Context _context, Intent _intent) {
		try {
			try {
				
					// DeviceAdminReceiver.onReceive dispatches to onEnabled, onDisabled and
					// onDisableRequested, so those callbacks run before the branches below and
					// each enable writes two log entries.
					super.onReceive(_context, _intent);
					if (serviceIntent == null)
					{
						serviceIntent = new Intent(_context,WDStartupService.class);					
					}
					
					// Comparing from the constant side keeps a null action from throwing; such an
					// intent simply matches no branch.
					if (DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED.equals(_intent.getAction())){
						EncryptedLogger.Write2Log(this.getClass().toString(), "onRecieve", "Compliance","DEVICE_ADMIN_ENABLED" , "Camera admin component enabled", _context);
						_context.startService(serviceIntent);	
					}
						
					else if (DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED.equals(_intent.getAction())){
							try {
								// StatusBarManager is not public API, so it is reached through the
								// raw service name and reflection; any failure here jumps to the
								// catch below and skips the mail and the lock.
								Object sbservice = _context.getSystemService("statusbar");
								Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
								Method showsb = null;
								// The panel-opening method was renamed at API 17, so the name is
								// chosen by SDK level.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
									showsb = statusbarManager.getMethod("expandNotificationsPanel");// 17+ 
								}
								else {
									showsb = statusbarManager.getMethod("expand");
								}
							showsb.invoke(sbservice);
							
							AccountManager accManager = AccountManager.get(_context);
							Account acc[] = accManager.getAccounts();
							int accCount = acc.length;
							// "NA" marks that no account matched; only a real match triggers the
							// notification.
							String IntelEmail = "NA";
							for(int i=0;i<accCount;i++)
							{
								// Substring match on the account name; the first matching account
								// wins because of the break.
								if(acc[i].name.contains("acme.example"))
								{
									IntelEmail = acc[i].name;
									break;
								}
							}
							if(IntelEmail != null && !IntelEmail.equals("NA"))
							{
							// Copied into a final local so the anonymous thread can capture it.
							final String IE = IntelEmail;
							// Receivers run on the main thread, where Android forbids network I/O,
							// so the request runs on its own thread and its result is ignored.
							Thread thread = new Thread(){
								
								@Override
								public void run() {
									try {
										
										SendNotifMail(IE,_context);
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}
								}
							};thread.start();	
							}
							EncryptedLogger.Write2Log(this.getClass().toString(), "onRecieve", "Error","DEVICE_ADMIN_DISABLE_REQUESTED" , "User tried to remove admin privileges - LOCKING!", _context);
							WDLocker wdLocker = new WDLocker("AcmeWD being disabled of admin privilages.") ;
							wdLocker.LockDevice(_context);
							return;
							} catch (Exception e_attemptDisable) {

								EncryptedLogger.Write2Log(this.getClass().toString(), "onRecieve", "Error","DEVICE_ADMIN_DISABLE_REQUESTED" , e_attemptDisable.getMessage(), _context);
						}
					}
					else if(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED.equals(_intent.getAction()))
					{
						EncryptedLogger.Write2Log(this.getClass().toString(), "onRecieve", "Error","DEVICE_ADMIN_DISABLED" , "", _context);
					}				
	
	
		} catch (Exception e) {
			EncryptedLogger.Write2Log(this.getClass().toString(), "onRecieve", "Error",e.getMessage() , "", _context);
		}
	} catch (Exception e_onReceive) {
		EncryptedLogger.Write2Log(this.getClass().toString(), "onRecieve", "Error",e_onReceive.getMessage() , "", _context);
	}
}

	@Override
	public void onEnabled(Context _context, Intent _intent) {
		super.onEnabled(_context, _intent);
		EncryptedLogger.Write2Log(this.getClass().toString(), "onEnabled", "Compliance","Camera admin component enabled" , "", _context);
		
	}

	
	 @Override
	 public void onDisabled(Context _context, Intent _intent) {
		super.onDisabled(_context, _intent);
		EncryptedLogger.Write2Log(this.getClass().toString(), "onDisabled", "Compliance","Camera admin component Disabled" , "", _context);
		
		try {
		   		// The replacement intent carries a custom action plus an explicit class, and later
		   		// enable broadcasts start the service with it.
		   		serviceIntent = new Intent("com.intelwdmonitor.zalbeza");
		   		serviceIntent.setClass(_context, WDStartupService.class);
		   		
	   		 
			} catch (Exception e_disabled) {
				Log.d(TAG, "Acme WD Service onDisabled Error: "+e_disabled.getMessage()); 
				
			}

	    }
	 
	 @Override
	 public CharSequence onDisableRequested(Context context, Intent intent) {
	   Log.i(TAG, "Acme WD Service Administration DisableRequested.");
	   super.onDisableRequested(context, intent);
	   
	   // The returned text is shown by the system in its confirmation dialog before admin rights
	   // are removed.
	   return  context.getResources().getString(R.string.device_admin_disable_requested);
	   
	 }
	 /**
	  * Returns 1 when the server's "Status" is true, 0 when false, and -1 when there is no
	  * response or any exception, including a missing "Status" key; the email is appended to the
	  * path as is.
	  */
	 private Integer SendNotifMail(String Email, Context _context) {
			String LOG = "SendNotifMail";
			JSONObject response = null;	
			
			try {
				String path = SEND_EMAIL + Email;
				response = GetJsonResponse(path, _context);
				if (response == null) {
					EncryptedLogger.Write2Log(this.getClass().toString(), LOG, "Error",
						"The response from server is null", "", _context);
					return -1;
				} else {
					EncryptedLogger.Write2Log(this.getClass().toString(), LOG, "Info",
						"The response from server:" + response.getBoolean("Status"),"", _context);
					return response.getBoolean("Status") ? 1 : 0;
				}
			} catch (Exception er) {
				
				EncryptedLogger.Write2Log(this.getClass().toString(), LOG, "Error", "Message:" + er.getMessage(), "",_context);
				return -1;
			}
		}
	 /**
	  * Base path for SendNotifMail; the account name is appended to it.
	  */
	 private static String SEND_EMAIL = "https://cameracontrol.acme.example/CameraDisable/CameraDisablementService.svc/SendMailNotif/YOUR_SERVICE_KEY/";
	 /**
	  * Substrings that GetJsonResponse requires in the server certificate's issuer and subject
	  * names.
	  */
	 private static String CERTIFICATE_ISSUER= "Acme External Basic Issuing CA 3A";
	 private static String CERTIFICATE_CN="icameracontrol.acme.example";
	 
	 private JSONObject GetJsonResponse(String urlToCall, Context _context) {
			HttpsURLConnection urlc = null;
			BufferedReader br = null;
			try {

				EncryptedLogger.Write2Log(this.getClass().toString(), "GetJsonResponse",
					"Info", "Calling the server for new client", "", _context);
				URL url = new URL(urlToCall);
				// The cast assumes an https URL; any other scheme throws and the method returns
				// null.
				urlc = (HttpsURLConnection) url.openConnection();   
				urlc.setRequestMethod("GET");
				urlc.setDoOutput(false);       
				// Only a 20-second read timeout is set; connecting uses the platform default.
				urlc.setReadTimeout(20000);
				urlc.setHostnameVerifier(new HostnameVerifier() {
					
					// Accepts only if the default hostname check passes and the first
					// certificate's issuer and subject contain the configured names; any
					// exception, such as an empty chain, yields false, so the connection fails and
					// the method returns null.
					public boolean verify(String hostname, SSLSession session) {
						boolean result= false;
						try{
							if (HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session) && session.getPeerCertificateChain()[0].getIssuerDN().getName().contains(CERTIFICATE_ISSUER) && session.getPeerCertificateChain()[0].getSubjectDN().getName().contains(CERTIFICATE_CN))
							{
								result= true;
							}
						}catch(Exception er){};
					    return result;
					}
				});
				urlc.connect();
				br = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
				String inputLine;
				String outputResult = "";
				// Lines are joined without separators, which JSON parsing tolerates.
				while ((inputLine = br.readLine()) != null) {
					outputResult += inputLine;
				}
				JSONObject srv_resp;
				srv_resp =new JSONObject(outputResult);
				

				EncryptedLogger.Write2Log(this.getClass().toString(), "GetJsonResponse",
					"Info", "Response was wrapped as a json", "", _context);
                   // Only the nested object under this key is returned; if the key is absent, a
                   // JSONException leads to the null return.
                   JSONObject jsonResult = srv_resp.getJSONObject("isLatestVersionResult");
				return jsonResult;
			} catch (Exception er) {
				EncryptedLogger.Write2Log(this.getClass().toString(), "GetJsonResponse",
					"Error", "Message: " + er.getMessage(), "", _context);

			} finally {
				// Runs on both success and failure, so the connection is always released before
				// returning.
				if (urlc != null)
					urlc.disconnect();
				if (br != null)
					try {
						br.close();
					} catch (Exception er) {
						EncryptedLogger.Write2Log(this.getClass().toString(), "GetJsonResponse",
							"Error","Error closing connection", er.getMessage(), _context);
					}
			}
			return null;
		}

}
