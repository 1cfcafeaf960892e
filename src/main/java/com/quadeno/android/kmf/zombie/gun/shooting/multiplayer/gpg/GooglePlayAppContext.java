package com.quadeno.android.kmf.zombie.gun.shooting.multiplayer.gpg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * This class is used to receive events from Cocos2d-x android main thread. Which is needed by
 * Google Play Game service.
 *
 */
public class GooglePlayAppContext 
{
	/**
	* <code>onAppCreate</code> is called to initialize the GooglePlayService.
	* 
	* @param activity the activity the service is bound to
	* @param savedInstanceState Bundle passed into Activity onCreate
	*/
	public static void onAppCreate(Activity activity, Bundle savedInstanceState)
	{
		// The service is created only if Play Services is available. Otherwise every later
		// GooglePlayManager call is a no-op.
		Log.d("GPG", "GooglePlayAppContext.onAppCreate(..)");
		// Init the Google Play Manager
		GooglePlayManager.init(activity);
	}
	
	/**
	* <code>onAppStart</code>
	*/	
	public static void onAppStart()
	{
		Log.d("GPG", "GooglePlayAppContext.onAppStart(..)");
	}

	/**
	* <code>onAppPause</code>
	*/
	public static void onAppPause()
	{
		Log.d("GPG", "GooglePlayAppContext.onAppPause(..)");
	}
	
	/**
	* <code>onAppResume</code>
	*/
	public static void onAppResume()
	{
		Log.d("GPG", "GooglePlayAppContext.onAppResume(..)");		
	}

	/**
	* <code>onAppStop</code> releases the GooglePlayService.
	*/
	public static void onAppStop()
	{
		Log.d("GPG", "GooglePlayAppContext.onAppStop(..)");
		// Both stop and destroy release the service. A second call does nothing, because the
		// service has already dropped its client.
		GooglePlayManager.destroy();		
	}
	
	/**
	* <code>onAppDestroy</code> releases the GooglePlayService.
	*/
	public static void onAppDestroy()
	{
		Log.d("GPG", "GooglePlayAppContext.onAppDestroy(..)");
		GooglePlayManager.destroy();
	}
	
	/**
	 * <code>onActivityResult</code> forwards activity results to the GooglePlayService.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.d("GPG", "GooglePlayAppContext.onActivityResult(...)");
		Log.d("GPG", "---------- Request code = " + Integer.toString(requestCode));
		Log.d("GPG", "---------- Result code = " + Integer.toString(resultCode));
		// Lets the resolution started by a failed connection finish and retry.
		GooglePlayManager.resolveCallback(requestCode, resultCode, data);
	}	
}
