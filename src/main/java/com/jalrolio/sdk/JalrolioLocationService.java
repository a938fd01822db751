/*
 * Keeps the latest GPS fix for the SDK through one lazily created instance that is built directly
 * rather than started as an Android service. The constructor takes the LocationManager from the
 * given context and starts a thread with its own Looper. That thread registers this object for GPS
 * updates and seeds location with the last known fix. onLocationChanged replaces location as
 * updates arrive. Callers should test locationAvailable before calling getLatitude or
 * getLongitude.
 */
package com.jalrolio.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

class JalrolioLocationService extends Service implements LocationListener {

	private static final String TAG = "Jalrolio SDK / Location Service";
	
	/**
	 * Created on the first getInstance call; later calls ignore the context they pass.
	 */
	private static JalrolioLocationService singleton = null;
	 
	private boolean isGPSEnabled = false;
	 
	private LocationManager locationManager;
	 
	private Location location;
	 
	/**
	 * Metres a fix must move before a new update is delivered.
	 */
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; 
	 
	/**
	 * Minimum time between updates: 60,000 ms, which is one minute.
	 */
	private static final long MIN_TIME_BW_UPDATES = 1000 * 60;
	 
	/**
	 * Static and set once the first registration succeeds; after that the thread skips the enabled
	 * check.
	 */
	private static boolean registeredForUpdates = false;
	
	private JalrolioLocationService(Context context)
	{
	  locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
		  
	  Thread locationServiceThread = initLocationService(); // start location updates
	  locationServiceThread.start();
	}
	 
	protected static JalrolioLocationService getInstance(Context context)
	{
	  if(singleton == null)
		  singleton = new JalrolioLocationService(context);
	  return singleton;
	}
	
	protected static boolean checkAccessFineLocationPermission(Context ctx)
	{
		String permission = "android.permission.ACCESS_FINE_LOCATION";
		int result = ctx.checkCallingOrSelfPermission(permission);

		return (result == PackageManager.PERMISSION_GRANTED);
	}
	
	private Thread initLocationService()
	{
	  Thread thread = new Thread(new Runnable() {
		  
		  @Override
		  public void run() {
			  // requestLocationUpdates without an explicit Looper delivers its callbacks on the
			  // calling thread's Looper, so this thread needs one. Looper.loop then blocks and
			  // dispatches them.
			  Looper.prepare();
			  try
			  {
				  if(!registeredForUpdates)
					  isGPSEnabled = isProviderEnabled();
				  // Registers even while GPS is off, so onProviderEnabled and the updates arrive
				  // once the user turns it on.
				  if(location == null)
				  {
					  locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, JalrolioLocationService.this);
					  
					  registeredForUpdates = true;
					  
					  // This can still be null when no GPS fix exists yet; locationAvailable then
					  // stays false until onLocationChanged runs.
					  location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				  }
			  }
			  catch(Exception e)
			  {
			  }
			  Looper.loop();
			}
	  });
	  
	  return thread;
	 }

	 public void stopUsingGPS(){
	  if(locationManager != null){
	   locationManager.removeUpdates(JalrolioLocationService.this);
	   }       
	 }
	 
	 public boolean locationAvailable()
	 {
	  // getLatitude and getLongitude dereference location and throw NullPointerException while it
	  // is null.
	  return (location != null);
	 }
	 
	 public double getLatitude(){
	  // return latitude
	  return location.getLatitude();
	 }
	 
	 public double getLongitude(){
	  // return longitude
	  return location.getLongitude();
	 }
	 
	 private boolean isProviderEnabled()
	 {
	    	 // This local shadows the field, so this method only reports the state and does not
	    	 // update the field.
	    	 boolean isGPSEnabled = false;
		     try
		     {
		    	 isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		     }
		     catch(SecurityException e)
		     {
		    	 Log.e(TAG,"Security exception while checking GPS enabled");
		     }		    
		     
			return isGPSEnabled;
	 }

	 @Override
	 public IBinder onBind(Intent intent) {
	  return null;
	 }

	 @Override
	 public void onLocationChanged(Location location) {
	  // This method will call every time whenever location is changed
	  this.location = location;
	 }

	 @Override
	 public void onProviderDisabled(String provider) {
		 if(LocationManager.GPS_PROVIDER.equals(provider))
		  isGPSEnabled = false;
	 }

	 @Override
	 public void onProviderEnabled(String provider) {
		 if(LocationManager.GPS_PROVIDER.equals(provider))
		  isGPSEnabled = true;
	 }

	 @Override
	 public void onStatusChanged(String provider, int status, Bundle extras) {
	 }
	}
