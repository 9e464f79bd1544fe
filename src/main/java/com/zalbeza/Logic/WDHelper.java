/*
 * Holds helpers that work on a Context: checking running services, reading, writing, deleting and
 * testing files in the app's private files directory, formatting UTC dates, and logging through
 * EncryptedLogger. The main routine, checkTampering, keeps a millisecond wall-clock stamp in
 * "ZalbeZa.txt" and compares it with the current time, the time since boot and the package's last
 * update time. When the pattern looks like a forced restart, it hands a message to a WDLocker and
 * calls LockDevice. The helpers all share the one Context, so they only work between construction
 * and destroy.
 */
package com.zalbeza.Logic;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

public class WDHelper {
    private static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String TAG = "ZalbeZa_Helper";
    private Context _context;
    /**
     * Guards checkTampering against re-entry while a check is running; it is set at the start and
     * cleared on every exit path.
     */
    private boolean semaphore;
    public WDHelper(Context context) {
        semaphore=false;
        _context = context;
    }

    public void destroy() {
        // After this, calls that touch the context fail. Most methods catch Exception and return a
        // default, but both writeToFile overloads and readFromFile catch only IOException, so
        // their NullPointerException escapes.
        _context = null;
    }
    public Boolean isServiceRunning(String ServiceName) {
        Boolean ret = false;
        try {
            ActivityManager manager = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                // Matches by substring, so "IntelSupportService" also matches any longer class
                // name containing it. Any failure leaves the result false.
                if (service.service.getClassName().contains(ServiceName)) {
                    ret = true;
                    break;
                }
            }
        } catch (Exception e_) {
            Log.d(TAG, "Error checking running services. Error: " + e_.getMessage());
        }
        return ret;
    }

    public Boolean isInSupportSession() {
        Boolean ret = false;
        try {
            // True if either the named service is running or the marker file exists in the private
            // files directory.
            ret = isServiceRunning("IntelSupportService") || isFileExists("inSupport.txt");
        } catch (Exception e_) {
            Log.d(TAG, "Error checking support session. Error: " + e_.getMessage());
        }
        return ret;
    }

    public void writeToFile(String data) {
        String fileName = "ZalbeZa.txt";
        writeToFile(fileName, data);
    }

    public void deleteFile(String flName) {
        try {
            // Resolves the name inside the app's private files directory, where writeToFile writes.
            File fl = _context.getFileStreamPath(flName);
            fl.delete();
            Log.i(TAG,"Successfully deleted file: " + flName);
        } catch (Exception e_) {
            Log.e(TAG, "Unable to delete file: " + flName + ", Error: " + e_.getMessage());
        }
    }

    public void writeToFile(String flName,String data) {
        try {
            Log.d(TAG,"WriteToFile->" + flName + "->" + data + "<-");
            // MODE_PRIVATE replaces any earlier contents rather than appending, so the file always
            // holds only the latest value.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(_context.openFileOutput(flName, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e(TAG, "File write failed: " + e.toString());
        }
    }

    private void writeToFile(String flName,long data) {
        try {
            Log.d(TAG,"WriteToFile->" + flName + "->" + data + "<-");
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(_context.openFileOutput(flName, Context.MODE_PRIVATE));
            // Stored as a decimal string, e.g. 1700000000000, which readFromFile and Long.valueOf
            // turn back into a number.
            outputStreamWriter.write(String.valueOf(data));
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e(TAG, "File write failed: " + e.toString());
        }
    }

    public String readFromFile(String fileName) {
        String ret = "";
        try {
            InputStream inputStream = _context.openFileInput(fileName);
            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    // Lines are joined with no separator, so "12\n34" comes back as "1234". A
                    // missing file yields an empty string, not null.
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                ret = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e(TAG, "Can not read file: " + e.toString());
        }
        return ret;
    }

    public boolean isFileExists(String fileName)
    {
        boolean ret=false;
        try {
            File f = _context.getFileStreamPath(fileName);
            ret=f.exists();
        }
        catch (Exception e_) {
            Log.d(TAG,"Error is File Exists: " + e_.getMessage());
        }
        return ret;
    }

    private static String GetCurrentUTCDateTimeAsString(String strDateFormat)
    {
        // Stays null if the pattern is invalid or null, so callers get null rather than an
        // exception.
        String strCurrentDateTime = null;

        try {
            SimpleDateFormat sdf;
            sdf = new SimpleDateFormat(strDateFormat);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            strCurrentDateTime = sdf.format(new Date());
        }
        catch (IllegalArgumentException ex) { }
        catch (NullPointerException ex) { }

        return strCurrentDateTime;
    }

    private static String GetUTCDateFromEpochMillis(long epochmillis, String strDateFormat)
    {
        String strCurrentDateTime = null;

        try {
            SimpleDateFormat sdf;
            sdf = new SimpleDateFormat(strDateFormat);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // With DATEFORMAT, an argument of 0 formats as "1970-01-01 00:00:00.000", since the
            // zone is forced to UTC.
            Date date = new Date((epochmillis));
            strCurrentDateTime = sdf.format(date);
        }
        catch (IllegalArgumentException ex) { }
        catch (NullPointerException ex) { }

        return strCurrentDateTime;
    }

    public void log (String functionname,String type,String msg,String exception)
    {
        Date date = new Date();
        // Timestamp.toString gives the local-zone form with fractional seconds, and that string is
        // passed as the first argument to Write2Log.
        Timestamp TS = new java.sql.Timestamp(date.getTime());
        EncryptedLogger.Write2Log(TS.toString(),functionname,type,msg,exception,_context);
    }

    public void checkTampering() {
        if (!semaphore) {
            semaphore = true;
            String flgFile = "ZalbeZa.txt";
            String timeFlgFile = "ZalbeZaTime.txt";
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date now = new Date();
            long lnow = now.getTime();
            EncryptedLogger.Write2Log(this.getClass().toString(), "WDHelper", "Debug", "checkTampering", "Checking tampering...",_context);
            try {
                PackageManager pm = _context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo("com.zalbeza", 0);
                long apkInstallDateTime = pi.lastUpdateTime;
                // True when the package was installed or updated less than 120000 ms (two minutes)
                // ago.
                boolean justInstalledFlag = ((now.getTime() - apkInstallDateTime) < 120000L);
                // Read before the branches below, so the time-change marker is seen as it stood
                // when the check began.
                boolean timeFlagFile = isFileExists(timeFlgFile);
                if (!isFileExists(flgFile)) {
                    Log.d("ZalbeZaService_checkTampering", "Creating flag file to signify that app is just installed. Just installed=" + justInstalledFlag + ". Now=" + now + " date formatted=" + dateFormat.format(now) + " lnow=" + lnow);
                    EncryptedLogger.Write2Log(this.getClass().toString(), "WDHelper", "Debug", "checkTampering", "Creating flag file to signify that app is just installed. Just installed=" + justInstalledFlag, _context);
                    // The first run only records the stamp and makes no comparison.
                    writeToFile(flgFile, lnow);
                } else {
                    String tStr=readFromFile(flgFile);
                    Log.d("ZalbeZaService_checkTampering", "Flag file found, read date/time " + tStr + " from file");
                    EncryptedLogger.Write2Log(this.getClass().toString(), "WDHelper", "Debug", "checkTampering", "Flag file found, read date/time " + tStr + " from file", _context);
                    long d1=0;
                    try {
                        // An empty or non-numeric file throws here and leaves d1 at 0.
                        d1 = Long.valueOf(tStr);
                    }
                    catch (NumberFormatException e) {
                        // Just installed - no need to worry.
                        if (justInstalledFlag==false) {
                            EncryptedLogger.Write2Log(this.getClass().toString(),"WDHelper","Debug","checkTampering","Can't convert date from file, data in file: " + tStr +  ", locking device.",_context);
                            Log.e("ZalbeZaService_checkTampering", "Can't convert date from file, data in file: " + tStr + ", locking device.");
                            // Locking is skipped right after an install or update. In both cases
                            // the code then falls through to the checks below with d1 = 0.
                            new WDLocker("Can't convert date from file, data in file: " + tStr + ", locking device.").LockDevice(_context);
                        }
                    }
                    EncryptedLogger.Write2Log(this.getClass().toString(), "WDHelper", "Debug", "checkTampering", "Date in flag file: " + d1, _context);
                    // If uptime is shorter than the age of the stamp, the device has booted since
                    // the stamp was written. Example: stamp 600000 ms old, uptime 90000 ms, so
                    // this is a reboot and the stamp is refreshed. With d1 = 0, lnow - d1 is huge,
                    // so this branch is taken.
                    if (SystemClock.elapsedRealtime() < (lnow - d1) ) {
                        //  reboot device - all is OK, need to reset lnow
                        EncryptedLogger.Write2Log(this.getClass().toString(), "WDHelper", "Debug", "checkTampering", "Boot identified - updating flag with lnow=" + lnow,_context);
                        writeToFile(flgFile, lnow);
                    } else if (justInstalledFlag) {
                        Log.i("ZalbeZaService_checkTampering", "Service reinstalled with  lnow=" + lnow + " now=" + now);
                        EncryptedLogger.Write2Log(this.getClass().toString(), "WDHelper", "Debug", "checkTampering", "Service reinstalled with  lnow=" + lnow,_context);
                        // A recent install or update resets the stamp without any timing check.
                        writeToFile(flgFile, lnow);
                    } else if (timeFlagFile) {
                        EncryptedLogger.Write2Log(this.getClass().toString(), "WDHelper", "Debug", "checkTampering", "Time has changed, updating time stamps with  lnow=" + lnow,_context);
                        // A marker file standing for a time change refreshes the stamp and is
                        // removed, so it excuses only one check.
                        writeToFile(flgFile, lnow);
                        deleteFile(timeFlgFile);
                    } else if (justInstalledFlag==false) {

                        // Reached only when the stamp was written after the current boot and the
                        // package is not freshly installed. This branch does not rewrite the
                        // stamp, so d1 keeps the time of the last boot, install or time-change
                        // reset.
                        try {
                            // The milliseconds since boot, at which the service is restarted now.
                            long restartFromBootMillis = SystemClock.elapsedRealtime();
                            //Check if we restarted too quickly after boot OR too soon after the last service initiation
                            if (((restartFromBootMillis > 30000L) && (restartFromBootMillis < 120000L)) || ((lnow - d1) < 30000L)) {
                                //Log everything happening together and Lock device
                                Log.d("ZalbeZaService_checkTampering","Debug1 " + ((restartFromBootMillis > 30000L) && (restartFromBootMillis < 120000L)));
                                // now.getTime() equals lnow, so this prints the second half of the
                                // condition above.
                                Log.d("ZalbeZaService_checkTampering","Debug2 " + (((now.getTime() - d1) < 30000L)));
                                Log.d("ZalbeZaService_checkTampering","restartFromBootMillis " + restartFromBootMillis);
                                Log.d("ZalbeZaService_checkTampering","tStr " + tStr);
                                Log.d("ZalbeZaService_checkTampering","now.getTime " + lnow);
                                Log.d("ZalbeZaService_checkTampering","d.getTime   " + d1);
                                String eStr = "Service restarted very quickly after boot. Milliseconds from boot time: " + restartFromBootMillis + ", Now: " + now.toString() + ", Now milliseconds (the service has been restarted now): " + now.getTime() + ", System elapsed time (milliseconds): " + SystemClock.elapsedRealtime() + ", The service was previousley initiated at: " + d1 + " - someone is messing around... locking!";
                                Log.i("ZalbeZaService_checkTampering", eStr);
                                EncryptedLogger.Write2Log(this.getClass().toString(), "WDHelper", "Debug", "checkTampering", eStr,_context);
                                new WDLocker(eStr).LockDevice(_context);
                            } else {
                                Log.i("ZalbeZaService_checkTampering", "Service restarted gracefully.");
                            }
                        } catch (Exception e_internalTampering) {
                            // The flag is cleared here as well as after the outer try, so a failed
                            // timing check does not block later checks.
                            semaphore = false;
                            EncryptedLogger.Write2Log(this.getClass().toString(), "WDHelper", "Error", "checkTampering", "Tampering Check Error: " + e_internalTampering.getMessage(), _context);
                            Log.e("ZalbeZaService_checkTampering", "Tampering Check Error: " + e_internalTampering.getMessage());
                        }
                    }

                }


            }
            catch (Exception e_checkTampering) {
                semaphore = false;
                EncryptedLogger.Write2Log(this.getClass().toString(),"WDHelper","Error","checkTampering","Exception on tampering checkup ... locking! " + e_checkTampering.getMessage(),_context);
                Log.e("ZalbeZaService_checkTampering", "Exception on tampering checkup ... locking! " + e_checkTampering.getMessage());
                // Any exception not caught inside, such as the package lookup failing, also ends
                // in a lock.
                new WDLocker("Exception on tampering checkup ... locking! " + e_checkTampering.getMessage()).LockDevice(_context);
            }
            // Cleared on both the normal path and the exception path, so the next call can run the
            // check again.
            semaphore = false;
        }
    }
}
