/*
 * Holds one server entry (address, name, mode and a numeric id) and maps it to and from database
 * rows. getContentValues writes address, name and mode but not id. setValues reads all four
 * columns back from a Cursor already positioned on a row.
 */
package com.draverio.sentinelconfig.dataModels;

import android.content.ContentValues;
import android.database.Cursor;

public class WiboxServerData {

	/**
	 * These column keys are shared by getContentValues and setValues, so they must match the
	 * table's column names.
	 */
	private final String SERVER_ID ="id";
	private final String SERVER_NAME="name";
	private final String SERVER_ADDRESS="address";
	private final String SERVER_MODE="mode";

	private String serverName ;
	/**
	 * This stays 0 until setServerID or setValues assigns it.
	 */
	private int serverID;
	private String serverAddress;
	private String serverMode;
	/**
	 * Default Constructor
	 */
	public WiboxServerData() {

	}

	/**
	 * Constructor
	 * 
	 * @param serverAddress
	 * @param serverName
	 * @param serverMode
	 */
	public WiboxServerData(String serverAddress, String serverName,
			String serverMode) {
		this.serverName = serverName;
		this.serverAddress = serverAddress;
		this.serverMode = serverMode;

	}
	
	public String getServerName() {
		return serverName;
	}
	public int getServerID() {
		return serverID;
	}
	public String getServerAddress() {
		return serverAddress;
	}
	public String getServerMode() {
		return serverMode;
	}
	
	/**
	 * Set server name 
	 * @param serverName
	 */
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}	
	
	/**
	 * Set server id
	 * @param serverID
	 */
	public void setServerID(int serverID) {
		this.serverID = serverID;
	}	
	
	/**
	 * Set server address
	 * @param serverAddress
	 */
	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}
	
	/**
	 * Set Server mode
	 * @param serverMode
	 */
	public void setServerMode(String serverMode) {
		this.serverMode = serverMode;
	}
	
	/*
	 * Return values for dataBase
	 * @return Content Values
	 */
	public ContentValues getContentValues(){
		 // The id is not written, so inserting these values relies on the table to provide it.
		 ContentValues cv = new ContentValues();
		 
		 cv.put(SERVER_ADDRESS, getServerAddress());
		 cv.put(SERVER_NAME, getServerName());
		 cv.put(SERVER_MODE, getServerMode());
		 
		 return cv;
	}
	
	public void setValues(Cursor cursor){
		// getColumnIndex returns -1 when a column is absent from the cursor's projection.
		this.serverID = cursor.getInt(cursor.getColumnIndex(SERVER_ID));
		this.serverMode = cursor.getString(cursor.getColumnIndex(SERVER_MODE));
		this.serverName = cursor.getString(cursor.getColumnIndex(SERVER_NAME));
		this.serverAddress = cursor.getString(cursor.getColumnIndex(SERVER_ADDRESS));
	}
	
}
