/*
 * Static entry point that owns at most one GooglePlayService and the activity it was made for.
 * init creates both only when Play Services reports success. Every other method forwards to the
 * service when it exists and otherwise does nothing or returns false or an empty string, so
 * callers may use it before init or on devices without Play Services. destroy releases the
 * service's client but keeps the reference, so later calls still reach a service whose own checks
 * turn them into no-ops or empty results.
 */
package com.quadeno.android.kmf.zombie.gun.shooting.multiplayer.gpg;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GooglePlayManager 
{
	/**
	 * Set only by a successful init; isAvailable uses it to check Play Services again.
	 */
	private static Activity 		currentActivity;
	private static GooglePlayService currentService;
	
	/**
	 * A second successful call replaces the previous service without destroying it.
	 */
	public static void init(Activity activity) 
	{
		Log.d("GPG", "GooglePlayManager.init(...)");
		// Check Google Play Services APK
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS)
		{
			Log.d("GPG", "---------- Service ready");
			currentActivity = activity;
			currentService = new GooglePlayService(activity);
		}
		else
		{
			Log.d("GPG", "---------- Service unavailable");
		}
	}
	
	public static void destroy()
	{
		Log.d("GPG", "GooglePlayManager.destroy(...)");
		// Calling destroy twice does nothing extra because the service's own destroy checks its
		// client for null.
		if (currentService != null)
		{
			currentService.destroy();
		}
	}
	
	public static boolean isAvailable()
	{
		// Checks again on each call instead of reusing the result from init. False until an
		// init has found Play Services.
		return (currentActivity != null) && (GooglePlayServicesUtil.isGooglePlayServicesAvailable(currentActivity) == ConnectionResult.SUCCESS);
	}
	
	public static boolean isConnected()
	{
		return (currentService != null) ? currentService.isConnected() : false;
	}
	
	public static boolean isConnecting()
	{
		return (currentService != null) ? currentService.isConnecting() : false;
	}
	
	public static void connect()
	{
		if (currentService != null)
		{
			Log.d("GPG", "GooglePlayManager.connect(...)");
			currentService.connect();		
		}
	}
	
	public static void disconnect()
	{
		if (currentService != null)
		{
			Log.d("GPG", "GooglePlayManager.disconnect(...)");
			currentService.disconnect();
		}
	}
	
	public static String getUserID()
	{
		// An empty string, not null, means no service or no signed-in player.
		return (currentService != null) ? currentService.getUserID() : new String();
	}
	
	public static String getUserName()
	{
		return (currentService != null) ? currentService.getUserName() : new String();
	}
	
	public static String getUserAvatar()
	{
		return (currentService != null) ? currentService.getUserAvatar() : new String();
	}
	
	public static void submitScore(String boardID, int score)
	{
		if (currentService != null)
		{
			Log.d("GPG", "GooglePlayManager.submitScore(...)");
			currentService.submitScore(boardID, score);
		}
	}
	
	public static void showLeaderBoard(String boardID)
	{
		if (currentService != null)
		{
			Log.d("GPG", "GooglePlayManager.showLeaderBoard(...)");
			currentService.showLeaderBoard(boardID);
		}
	}
	
	public static void unlockAchievement(String achievementID)
	{
		if (currentService != null)
		{
			Log.d("GPG", "GooglePlayManager.unlockAchievement(...)");
			currentService.unlockAchievement(achievementID);
		}
	}	
	
	/**
	 * Forwards every activity result; the service decides which request codes it acts on.
	 */
	public static void resolveCallback(int requestCode, int resultCode, Intent data) 
	{
		if (currentService != null)
		{
			Log.d("GPG", "GooglePlayManager.resolveCallback(...) - " + Integer.toString(requestCode) + "," + Integer.toString(resultCode));
			currentService.resolveCallback(requestCode, resultCode, data);
		}
	}

}
