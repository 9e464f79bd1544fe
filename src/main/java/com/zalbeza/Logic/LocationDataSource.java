/*
 * Keeps a local SQLite table of buildings in step with a remote JSON list and hands the restricted
 * ones to callers. UpdateBuildings reads a time flag from CacheNetworkCall and, when needed,
 * starts a GetNewBuildingsDB task that loads JSON from a bundled asset or over HTTPS. Then, on the
 * main thread, ParseJSON turns it into Building objects and updateBuildingsList replaces the
 * table's rows. Each run ends with exactly one call to the ILocationDataSource listener, and every
 * failure path rewrites the time flag so the next check is rescheduled. The constructor must
 * succeed before any other method is used, since all of them rely on database and cache.
 */
package com.zalbeza.Logic;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.zalbeza.Model.Building;
import com.zalbeza.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationDataSource {
    private LocationSQLHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * Receives the single true/false outcome of every UpdateBuildings run.
     */
    private ILocationDataSource listener;
    private Context con;
    /**
     * Holds the next-check time under BUILDINGS_UPDATE_FLAG; read in UpdateBuildings and rewritten
     * after every load attempt.
     */
    private CacheNetworkCall cache;


    private static String GET_BUILDINGS_URL = "https://cameracontrolprd.example/CameraDisable/CameraDisablementService.svc/getrestrictedbuildings/YOUR_API_KEY";

    private static String CERTIFICATE_ISSUER = "Example External Issuing CA";
    private static String CERTIFICATE_CN = "icameracontrol.example";
    /**
     * Key of the stored time flag; the same string must be used for reads and writes or the
     * schedule is lost.
     */
    private static String BUILDINGS_UPDATE_FLAG = "BuildingsNextUpdateCheck";

    /**
     * Exceptions are only logged, so a failure here leaves database or cache null and later calls
     * fall into their own catch blocks.
     */
    public LocationDataSource(Context context,ILocationDataSource list){
        try{
            this.listener = list;
            this.con=context;
            if(dbHelper==null)dbHelper = new LocationSQLHelper(context);
            database = dbHelper.getWritableDatabase();
            cache = new CacheNetworkCall(con);
        }catch (Exception er){
            EncryptedLogger.Write2Log(this.getClass().toString(), "LocationDataSource", "Error", "Message:"+er.getMessage(),"",con);
        }
    }
    public void close(){
        if(dbHelper!=null){
            dbHelper.close();
        }
    }
    /**
     * Chooses the source from the flag: -1 means no list has been stored yet, so the bundled asset
     * is used. A time earlier than now means the list is due and the server is called. Otherwise
     * the stored rows are current and the listener is told true at once without starting a task.
     */
    public void UpdateBuildings(){
        try{
            if(cache.GetTimeFlag(BUILDINGS_UPDATE_FLAG)==-1){
                EncryptedLogger.Write2Log(this.getClass().toString(), "UpdateBuildings", "Info", "Getting buildings from local asset file","",con);
                new GetNewBuildingsDB().execute("File");
            }else if(cache.GetTimeFlag(BUILDINGS_UPDATE_FLAG)<System.currentTimeMillis()){
                EncryptedLogger.Write2Log(this.getClass().toString(), "UpdateBuildings", "Info", "Need to update building list, getting buildings from server","",con);
                new GetNewBuildingsDB().execute("Server");
            }else{
                listener.updateBuildingsHasFinished(true);
            }

        }catch (Exception er){
            EncryptedLogger.Write2Log(this.getClass().toString(), "UpdateBuildings", "Error", "Message:"+er.getMessage(),"",con);
            // Reached only if the flag read or task start throws; the listener still gets its one
            // callback.
            listener.updateBuildingsHasFinished(false);
        }

    }
    /**
     * Returns only rows with IsRestricted=1, an empty list when none match, or null if the query
     * fails, so callers must tell null apart from empty.
     */
    public List<Building> getAllBuilding() {
        List<Building> Buildings = null;

        try {
            Buildings = new ArrayList<Building>();
            Cursor cursor =
                    database.rawQuery("SELECT Name,Longitude,Latitude,Radius,Campus,IsRestricted FROM Buildings WHERE IsRestricted=1", null);
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Building bldg = cursorToBuilding(cursor);
                Buildings.add(bldg);
                cursor.moveToNext();
            }
            // Make sure to close the cursor
            cursor.close();
            EncryptedLogger.Write2Log(this.getClass().toString(), "getAllBuilding", "Info", "Succeeded getting buildings from SQLite","",con);
        }catch (Exception er){
            EncryptedLogger.Write2Log(this.getClass().toString(), "getAllBuilding", "Error", "Message:"+er.getMessage(),"",con);
            Buildings = null;
        }
        return Buildings;
    }
    /**
     * Clears the whole table before inserting, so the stored set is exactly the given list, with
     * no merging with old rows. The flag is written with false only after every insert succeeds;
     * if anything throws, false is returned and the flag is left for the caller's path.
     */
    private boolean updateBuildingsList(List<Building> buildingList) {
        boolean was_success_flag = false;
        try{
            EncryptedLogger.Write2Log(this.getClass().toString(), "updateBuildingsList", "Info", "Removing old building","",con);
            database.execSQL("Delete From Buildings");
            EncryptedLogger.Write2Log(this.getClass().toString(), "updateBuildingsList", "Info", "Inserting new buildings","",con);
            for (int i = 0; i < buildingList.size(); i++) {
                // Bound arguments keep building names with quotes from breaking the statement.
                database.execSQL("Insert Into Buildings(Name,Longitude,Latitude,Radius,Campus,IsRestricted) " +
                                 "Values(?,?,?,?,?,?)",
                                 new Object[]{buildingList.get(i).getName(),
                                              buildingList.get(i).getLongitude(),
                                              buildingList.get(i).getLatitude(),
                                              buildingList.get(i).getRadius(),
                                              buildingList.get(i).getCampus(),
                                              buildingList.get(i).getIsRestricted()});
            }
            String intervalString = con.getResources().getString(R.string.update_locations_interval_days);
            cache.SetTimeFlag(BUILDINGS_UPDATE_FLAG, intervalString, false);
            was_success_flag = true;

        }catch (Exception er){
            EncryptedLogger.Write2Log(this.getClass().toString(), "updateBuildingsList", "Error", "Message:"+er.getMessage(),"",con);
        }
        return was_success_flag;
    }
    /**
     * Indexes 0 to 5 follow the column order of the SELECT in getAllBuilding; changing one
     * requires changing the other.
     */
    private Building cursorToBuilding(Cursor cursor) {
        Building bldg = new Building();
        bldg.setName(cursor.getString(0));
        bldg.setLongitude(cursor.getDouble(1));
        bldg.setLatitude(cursor.getDouble(2));
        bldg.setRadius(cursor.getDouble(3));
        bldg.setCampus(cursor.getString(4));
        bldg.setIsRestricted(cursor.getInt(5));
        return bldg;
    }
    /**
     * Serves both asset and server input, so the asset file must have the same shape: a boolean
     * Status and a Buildings array. Every failure branch writes the flag with true and reports
     * false.
     */
    private void ParseJSON(JSONObject json){
        String intervalString = con.getResources().getString(R.string.update_locations_interval_days);
        try{
            //parse the json
            EncryptedLogger.Write2Log(this.getClass().toString(), "ParseJSON", "Info","Response from server is OK, parsing the json","",con);
            if(json==null){
                EncryptedLogger.Write2Log(this.getClass().toString(), "ParseJSON", "Error","json object is null","",con);
                cache.SetTimeFlag(BUILDINGS_UPDATE_FLAG, intervalString, true);
                listener.updateBuildingsHasFinished(false);
            }else if(json.getBoolean("Status")){
                //Getting all the buildings
                JSONArray array = json.getJSONArray("Buildings");
                List<Building> bldgs = new ArrayList<Building>();
                JSONObject json_bldg;
                // The whole list is built before the table is touched, so a missing key or bad
                // value in any entry throws to the catch and leaves the stored rows unchanged.
                for(int i=0;i<array.length();i++){
                    json_bldg = array.getJSONObject(i);
                    //Converting boolean to int because SQLite stores it as an int
                    int isRest = 0;
                    // A true isRestricted gives 1, false gives 0, matching the IsRestricted=1
                    // filter in getAllBuilding.
                    if(json_bldg.getBoolean("isRestricted"))isRest=1;
                    //Collecting the buildings to insert into SQLite
                    Building build = new Building(json_bldg.getString("Name"),
                            json_bldg.getDouble("Latitude"),
                            json_bldg.getDouble("Longitude"),
                            json_bldg.getDouble("Radius"),
                            json_bldg.getString("Campus"),
                            isRest
                    );
                    bldgs.add(build);
                }
                EncryptedLogger.Write2Log(this.getClass().toString(), "ParseJSON", "Info","Finish creating the list, sending to SQLite","",con);
                // The listener receives updateBuildingsList's result, so a failed insert reports
                // false even though parsing succeeded.
                listener.updateBuildingsHasFinished(updateBuildingsList(bldgs));
            }else{
                EncryptedLogger.Write2Log(this.getClass().toString(), "ParseJSON", "Info","Response status is false","",con);
                cache.SetTimeFlag(BUILDINGS_UPDATE_FLAG,intervalString,true);
                listener.updateBuildingsHasFinished(false);
            }
        }catch (Exception er){
            EncryptedLogger.Write2Log(this.getClass().toString(), "ParseJSON", "Error", "Message:"+er.getMessage(),"",con);
            cache.SetTimeFlag(BUILDINGS_UPDATE_FLAG, intervalString, true);
            listener.updateBuildingsHasFinished(false);
        }

    }

    /**
     * Runs on the task's background thread. It returns the GetRestrictedBuildingsResult object, or
     * null on any connection, read or parse error, and onPostExecute treats that null as a
     * failure.
     */
    private JSONObject GetBuilding() {
        JSONObject resp = null;
        URL url;
        HttpsURLConnection connection = null;
        BufferedReader reader = null;
        try {
            EncryptedLogger.Write2Log(this.getClass().toString(), "GetBuilding", "Info", "Calling the server for new buildings","",con);
            url = new URL(GET_BUILDINGS_URL);
            connection = (HttpsURLConnection) url.openConnection();
            // A host is accepted only if the default verifier accepts it and the first
            // certificate's issuer and subject names contain the two configured strings. Any
            // exception, such as an empty chain, makes verify return false, so the connection
            // fails and is logged.
            connection.setHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession sslSession) {
                    boolean ok = false;
                    try {
                        if (HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession) &&
                                sslSession.getPeerCertificateChain()[0].getIssuerDN().getName().contains(CERTIFICATE_ISSUER) &&
                                sslSession.getPeerCertificateChain()[0].getSubjectDN().getName().contains(CERTIFICATE_CN))
                            ok = true;
                    } catch (Exception e) {
                        // if any error occurs return false
                    }
                    return ok;
                }
            });
            connection.setDoOutput(false);
            // Connect may wait 15 seconds and each read 20, so a slow server delays the callback
            // by up to those times.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.connect();

            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder resposeBuilder = new StringBuilder();
            String line;
            // Lines are joined without separators; the JSON parser does not need newlines between
            // tokens.
            while ((line = reader.readLine()) != null) {
                resposeBuilder.append(line);
            }
            String response = resposeBuilder.toString();

            JSONObject jsonObject = new JSONObject(response);

            resp = jsonObject.getJSONObject("GetRestrictedBuildingsResult");

        } catch (Exception er) {
            EncryptedLogger.Write2Log(this.getClass().toString(), "GetBuilding", "Error", "Message:"+er.getMessage(),"",con);

        } finally {
            //Disconnect whether it success calling the uri or not
            if (connection != null)
                connection.disconnect();
            //Close the input stream reader
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception er) {
                    EncryptedLogger.Write2Log(this.getClass().toString(), "GetBuilding", "Error", "Message:"+er.getMessage(),"",con);
                }
            }
        }
        return resp;
    }
    /**
     * Reads the bundled Buildings.json in full and returns its root object, or null if the asset
     * is missing or not valid JSON.
     */
    private  JSONObject LoadBuildingFromFile(){
        JSONObject jsonObject = null;
        InputStream inputStreamAsset = null;
        BufferedReader bf = null;
        try{
            EncryptedLogger.Write2Log(this.getClass().toString(), "LoadBuildingFromFile", "Info", "Loading data from asset file","",con);
            inputStreamAsset = con.getAssets().open("Buildings.json");
            String line;
            String result = "";
            bf = new BufferedReader(new InputStreamReader(inputStreamAsset));
            while ((line = bf.readLine()) != null) {
                result += line;
            }
            jsonObject = new JSONObject(result);
        }catch (Exception er){
            EncryptedLogger.Write2Log(this.getClass().toString(), "LoadBuildingFromFile", "Error", "Message:"+er.getMessage(),"",con);
        }finally {
            try{
                if (inputStreamAsset != null) inputStreamAsset.close();
                if (bf != null) bf.close();
            }catch (Exception er){
                EncryptedLogger.Write2Log(this.getClass().toString(), "LoadBuildingFromFile", "Error", "Message:"+er.getMessage(),"",con);
            }

        }
        return jsonObject;
    }
    /**
     * Loads in doInBackground and parses in onPostExecute, so the listener and all database writes
     * run on the main thread.
     */
    class GetNewBuildingsDB extends AsyncTask<String, Void, JSONObject> {
        protected JSONObject doInBackground(String ...params) {
            JSONObject resp = null;
            try {
                // Any parameter other than "File" selects the server call.
                if(params[0].equals("File")){
                    resp = LoadBuildingFromFile();
                }else{
                    resp = GetBuilding();
                }
            } catch (Exception er) {
                Log.d("Location", "Error: " + er.getMessage());
            }
            return resp;
        }

        protected void onPostExecute(JSONObject result) {
            // A null result from either source writes the flag with true and reports false,
            // without clearing the stored rows.
            if (result == null) {
                EncryptedLogger.Write2Log(this.getClass().toString(), "onPostExecute", "Error", "Response is null","",con);
                String intervalString = con.getResources().getString(R.string.update_locations_interval_days);
                cache.SetTimeFlag(BUILDINGS_UPDATE_FLAG, intervalString, true);
                listener.updateBuildingsHasFinished(false);
            }else{
                EncryptedLogger.Write2Log(this.getClass().toString(), "onPostExecute", "Info","Response from server is OK, parsing the json","",con);
                ParseJSON(result);
            }
        }
    }

    /**
     * Called once per UpdateBuildings run: true when the rows are current or were replaced, false
     * on any failure.
     */
    public interface ILocationDataSource {
        public void updateBuildingsHasFinished(boolean result);
    }
}
