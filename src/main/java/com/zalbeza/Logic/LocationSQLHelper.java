/*
 * Creates and versions the SQLite database "locations.db" with two tables: Buildings, whose rows
 * can repeat names, and TTL, keyed by Name.
 */
package com.zalbeza.Logic;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LocationSQLHelper extends SQLiteOpenHelper{

	public static final String Buildings_Table = "Buildings";	
	public static final String TTL_Table = "TTL";	
	/**
	 * Raising this number makes the platform call onUpgrade on existing databases.
	 */
	private static final int DATABASE_VERSION = 1;
    // Database creation sql statement
    private static final String Building_Create_Statement = "create table "
        + Buildings_Table + "( Name TEXT, Latitude REAL, Longitude REAL ,IsRestricted INTEGER, Radius REAL,Campus TEXT);";
    
    private static final String TTL_Create_Statement = "create table "
            + TTL_Table + "( Name TEXT primary key, Lat REAL, Lon REAL ,IsRestricted INTEGER, Radius REAL);";
    
    private static final String DATABASE_NAME = "locations.db";

	public LocationSQLHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
	    database.execSQL(Building_Create_Statement);
	    // Both tables are created together, the first time the database is opened.
	    database.execSQL(TTL_Create_Statement);
	}

	/**
	 * An upgrade drops both tables and recreates them empty, so all stored buildings and TTL rows
	 * are lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	// Method is called during an upgrade of the database,
	// It will drop the old table and create a new one.
	    db.execSQL("DROP TABLE IF EXISTS " + Buildings_Table);
	    db.execSQL("DROP TABLE IF EXISTS " + TTL_Table);
	    onCreate(db);
	}

}
