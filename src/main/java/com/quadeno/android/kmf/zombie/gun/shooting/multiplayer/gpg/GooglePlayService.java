/*
 * Wraps a GoogleApiClient for Games and Plus sign-in, leaderboards and achievements, and forwards
 * connection events to native code. init builds the client with this object as both its connection
 * and failure listener. connect starts a connection that is dropped once after success to clear
 * the default account, then retried, so only the second onConnected reaches nativeOnConnected. A
 * failure that has a resolution launches it with REQ_RESOLVE_ERROR, and the host activity must
 * pass its activity-result arguments to resolveCallback to retry or report. Queries and actions
 * return false, an empty string or nothing while the client is null or not connected.
 */
package com.quadeno.android.kmf.zombie.gun.shooting.multiplayer.gpg;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.plus.Plus;

class GooglePlayService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    // Request code to start the standard activity.
    public static final int REQ_RESOLVE_ERROR 		= 101;
    /**
     * Request code for the leaderboard screen. resolveCallback acts only on REQ_RESOLVE_ERROR, so
     * this result is not handled there.
     */
    public static final int REQ_SHOW_LEADERBOARD 	= 102;
    
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final int ERROR_SIGN_IN_FAILED 			= 200;
    public static final int ERROR_SIGN_IN_CANCELED 			= 201;
    
    /**
     * The 200 range covers sign-in and the 300 range covers service, network, license and request
     * failures. These are the errorCode values passed to the native callbacks.
     */
    public static final int ERROR_SERVICE_MISSING			= 300;
    public static final int ERROR_SERVICE_DISABLED			= 301;
    public static final int ERROR_SERVICE_UNAVAILABLE		= 302;
    public static final int ERROR_SERVICE_DISCONNECTED		= 303;
    public static final int ERROR_SERVICE_MISCONFIGURED		= 304;
    
    public static final int ERROR_NETWORK_LOST				= 305;
    public static final int ERROR_NETWORK_FAILURE			= 306;
    
    public static final int ERROR_LICENSE_FAILED			= 307;
    public static final int ERROR_SEND_REQUEST_FAILED		= 308;

    
    private Activity 			activity;
    private GoogleApiClient 	googleClient;    
    /**
     * Set by connect and cleared by the next onConnected, which then clears the default account
     * and reconnects instead of reporting success.
     */
    private boolean 			isResetingAccount = false;
    /**
     * True while a resolution started by onConnectionFailed is pending. Until resolveCallback or a
     * failed start resets it, further failures are ignored.
     */
    private boolean 			isResolvingError = false;
    
    public GooglePlayService(Activity activity) 
    {
        Log.d("GPG", "GooglePlayService.contructor(...)");
        init(activity, false);
    }
    
    public GooglePlayService(Activity activity, boolean useDefaultAccount)
    {
        Log.d("GPG", "GooglePlayService.contructor(...)");
        init(activity, useDefaultAccount);    	
    }
    
    /**
     * Replaces any earlier client. With useDefaultAccount the builder is told to use the default
     * account. Nothing connects until connect is called.
     */
    public void init(Activity activity, boolean useDefaultAccount)
    {
        this.activity = activity;
        if (useDefaultAccount)
        {
        	Log.d("GPG", "GooglePlayService.init(...) - USE_DEFAULT_ACCOUNT");
            googleClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .useDefaultAccount()
                .build();
        }
        else 
        {
            googleClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)                
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .build();
        }        
    }
    
    /**
     * Detaches this object's callbacks, ends any connection or attempt, and drops the client.
     * After this, every method is a no-op until init runs again.
     */
    public void destroy()
    {
        if (googleClient != null)
        {
        	if (googleClient.isConnectionCallbacksRegistered(this))
	        {
	        	googleClient.unregisterConnectionCallbacks(this);
	        }
        	
        	if (googleClient.isConnectionFailedListenerRegistered(this))
	        {
        		googleClient.unregisterConnectionFailedListener(this);
	        }
        	
        	if (googleClient.isConnected() || googleClient.isConnecting())
	        {
	            googleClient.disconnect();
	        }
            googleClient = null;
        }
    }
    
    public void connect()
    {
    	Log.d("GPG", "GooglePlayService.connect(...)");    	
    	if (googleClient != null)
    	{           		
    		// Set even when the client is idle, so the next success is treated as the reset pass.
    		// Example from idle: connect() → onConnected clears the account and reconnects → the
    		// second onConnected calls nativeOnConnected.
    		isResetingAccount = true;
    		
    		if (googleClient.isConnected()) 
    		{
    			Log.d("GPG", "---------- Reset default account");
    			Plus.AccountApi.clearDefaultAccount(googleClient);
    			googleClient.disconnect();
    		}
    		
    		// Connects only when the client is idle, so a call during an ongoing attempt does not
    		// start a second one.
    		if (!googleClient.isConnected() && !googleClient.isConnecting()) 
    		{
    			googleClient.connect();
    		}    		    		    		
    	}
    }
    
    public void disconnect()
    {
    	Log.d("GPG", "GooglePlayService.disconnect(...)");    	
    	if (googleClient != null && googleClient.isConnected())
    	{
            // The default account is cleared before disconnecting, so the next connection has no
            // default account to reuse.
            Plus.AccountApi.clearDefaultAccount(googleClient);
            googleClient.disconnect();
    	}
    }

    public boolean isConnected()
    {
    	return (googleClient != null) ? googleClient.isConnected() : false;
    }
    
    public boolean isConnecting()
    {
    	return (googleClient != null) ? googleClient.isConnecting() : false;
    }
    
    public String getUserID()
    {
    	Log.d("GPG", "GooglePlayService.getUserID(...)");
    	// Returns an empty string, not null, when no connected client exists. getUserName and
    	// getUserAvatar do the same.
    	return (googleClient != null && googleClient.isConnected()) ? Games.Players.getCurrentPlayer(googleClient).getPlayerId() : new String();
    }
    
    public String getUserName()
    {
    	Log.d("GPG", "GooglePlayService.getUserName(...)");
    	return (googleClient != null && googleClient.isConnected()) ? Games.Players.getCurrentPlayer(googleClient).getDisplayName() : new String();
    }
    
    public String getUserAvatar()
    {
    	Log.d("GPG", "GooglePlayService.getUserAvatar(...)");
    	if (googleClient != null && googleClient.isConnected())
        {        
            Uri currentURI = null;
            Player currentPlayer = Games.Players.getCurrentPlayer(googleClient);
            // The high-resolution image is preferred over the icon. A player with neither yields
            // the empty string at the end.
            if (currentPlayer.hasHiResImage()) 
            {
            	currentURI = currentPlayer.getHiResImageUri();
            }
            else if (currentPlayer.hasIconImage()) 
            {
            	currentURI = currentPlayer.getIconImageUri();
            }		
            
            if (currentURI != null) 
            {
            	Log.d("GPG", "---------- URI = " + currentURI.toString());
            	return currentURI.toString();
            }
        }
    	
    	return new String();
    }	
    
    public void submitScore(String boardID, int score)
    {
    	if (googleClient != null && googleClient.isConnected())
        {
    		Log.d("GPG", "GooglePlayService.submitScore(...) : boardID: " + boardID + ", score: " + score);
            Games.Leaderboards.submitScore(googleClient, boardID, score);
        }
    }
    
    public void showLeaderBoard(String boardID)
    {
    	if (googleClient != null && googleClient.isConnected())
        {    
    		Log.d("GPG", "GooglePlayService.showLeaderBoard(...) : boardID: " + boardID);
            if (activity != null)
            {
            	activity.startActivityForResult(
            			Games.Leaderboards.getLeaderboardIntent(googleClient, boardID),
            			REQ_SHOW_LEADERBOARD);
            }
        }
    }
    
    public void unlockAchievement(String achievementID)
    {    	
    	if (googleClient != null && googleClient.isConnected())
        {
    		Log.d("GPG", "GooglePlayService.unlockAchievement(...) : achievementID: " + achievementID);
            Games.Achievements.unlock(googleClient, achievementID);
        }
    }
    
    public void resolveCallback(int requestCode, int resultCode, Intent data) {
        
    	Log.d("GPG", "GooglePlayService.resolveCallback(...) - " + Integer.toString(requestCode) + "," + Integer.toString(resultCode));        	
        
        // Acts only on a resolution this object started. Other request codes, or REQ_RESOLVE_ERROR
        // with no resolution pending, change nothing.
        if (requestCode == REQ_RESOLVE_ERROR && isResolvingError)
        {
        	Log.d("GPG", "---------- Resolving error");
        	
            // RESULT_OK and RESULT_RECONNECT_REQUIRED both retry the connection, and success then
            // arrives through onConnected. Each other result code is mapped to an error code for
            // nativeOnConnectionFailed.
            if (resultCode == Activity.RESULT_OK)
            {
            	Log.d("GPG", "---------- RESULT_OK");
            	
                // Try to connect again                
            	Log.d("GPG", "---------- Try to connect again");
        		if (googleClient != null && !googleClient.isConnected() && !googleClient.isConnecting()) 
        		{
        			googleClient.connect();
        		}
            }
            else if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) 
            {
            	Log.d("GPG", "---------- RESULT_RECONNECT_REQUIRED");
            	
                // Try to connect again                
            	Log.d("GPG", "---------- Try to connect again");
        		if (googleClient != null && !googleClient.isConnected() && !googleClient.isConnecting()) 
        		{
        			googleClient.connect();
        		}
            }
            else if (resultCode == GamesActivityResultCodes.RESULT_APP_MISCONFIGURED) 
            {   
            	Log.d("GPG", "---------- RESULT_APP_MISCONFIGURED");
            	nativeOnConnectionFailed(ERROR_SERVICE_MISCONFIGURED, "APP_MISCONFIGURED");
            }
            else if (resultCode == GamesActivityResultCodes.RESULT_LICENSE_FAILED) 
            {   
            	Log.d("GPG", "---------- RESULT_LICENSE_FAILED");
            	nativeOnConnectionFailed(ERROR_LICENSE_FAILED, "LICENSE_FAILED");
            }
            else if (resultCode == GamesActivityResultCodes.RESULT_SEND_REQUEST_FAILED) 
            {   
            	Log.d("GPG", "---------- RESULT_SEND_REQUEST_FAILED");
            	nativeOnConnectionFailed(ERROR_SEND_REQUEST_FAILED, "SEND_REQUEST_FAILED");
            }
            else if (resultCode == GamesActivityResultCodes.RESULT_NETWORK_FAILURE) 
            {   
            	Log.d("GPG", "---------- RESULT_NETWORK_FAILURE");
            	nativeOnConnectionFailed(ERROR_NETWORK_FAILURE, "NETWORK_FAILURE");
            }
            else if (resultCode == GamesActivityResultCodes.RESULT_SIGN_IN_FAILED) 
            {   
            	Log.d("GPG", "---------- RESULT_SIGN_IN_FAILED");
            	nativeOnConnectionFailed(ERROR_SIGN_IN_FAILED, "SIGN_IN_FAILED");
            }
            else
            {
            	// Any result not listed above is reported as ERROR_SIGN_IN_FAILED with the text
            	// "UNKNOWN". This includes Activity.RESULT_CANCELED from the resolution screen.
            	Log.d("GPG", "---------- RESULT_UNKNOWN");
            	nativeOnConnectionFailed(ERROR_SIGN_IN_FAILED, "UNKNOWN");
            }        
            
            // Cleared on every outcome, so onConnectionFailed acts on the next failure again.
            isResolvingError = false;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onConnected(Bundle bundle)
    {            
        Log.d("GPG", "GooglePlayService.onConnected(..)");
        Log.d("GPG", "---------- isResetingAccount = " + Boolean.toString(isResetingAccount));
        
        // A true flag means this connection came from connect. It is dropped after the default
        // account is cleared and then retried, and only the retry reaches the else branch.
        if (isResetingAccount)
        {
            isResetingAccount = false;
            
            if (googleClient.isConnected()) 
    		{
    			Log.d("GPG", "---------- Reset default account");
    			Plus.AccountApi.clearDefaultAccount(googleClient);
    			googleClient.disconnect();
    		}
    	
    		// Reconnects only if the client reports neither connected nor connecting after the
    		// disconnect above.
    		if (!googleClient.isConnected() && !googleClient.isConnecting()) 
    		{
    			Log.d("GPG", "---------- Try to connect again");
    			googleClient.connect();
    		}
        }
        else 
        {
        	Log.d("GPG", "---------- Connection succeeded");
        	Log.d("GPG", "---------- G_ID : " + getUserID());
        	Log.d("GPG", "---------- G_NAME : " + getUserName());
        	Log.d("GPG", "---------- G_IMAGE : " + getUserAvatar());
        	
        	// High level handler
        	nativeOnConnected();
        }        
    }

    @Override
    public void onConnectionSuspended(int cause) 
    {            
        int errorCode = 0;
        String errorMessage = new String(); 
        // Any other cause leaves errorCode at 0 and the message empty, and both are still passed
        // to native code.
        if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST)
        {
        	errorCode = ERROR_NETWORK_LOST;
        	errorMessage = "A suspension cause informing you that a peer device connection was lost.";
        }
        else if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED)
        {
        	errorCode = ERROR_SERVICE_DISCONNECTED;
        	errorMessage = "A suspension cause informing that the service has been killed.";
        }
        
        Log.d("GPG", "GooglePlayService.onConnectionSuspended(...)");
        Log.d("GPG", "---------- " + errorMessage);
        
    	// High level handler
        nativeOnConnectionSuspended(errorCode, errorMessage);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) 
    {
    	Log.d("GPG", "GooglePlayService.onConnectionFailed(...)");    			
        Log.d("GPG", "---------- Result = " + result);

        // While a resolution is pending, each new failure is dropped without notifying native
        // code.
        if (!isResolvingError) 
        {
            // Let the user resolve the issue if a resolution is available; the outcome arrives in resolveCallback
            if (result.hasResolution())
            {
            	try 
            	{
            		Log.d("GPG", "---------- Start resolving error");            		
                    isResolvingError = true;
                    // The flag is set before the start, so that the catch below has to reset it.
                    result.startResolutionForResult(activity, REQ_RESOLVE_ERROR);                   
                } 
            	catch (Exception ex) 
            	{
            		Log.d("GPG", "---------- Error = " + ex.toString());
            		// If the resolution cannot start, the failure goes to native code with the
            		// result text, and later failures are handled again.
            		isResolvingError = false;
            		nativeOnConnectionFailed(ERROR_SIGN_IN_FAILED, result.toString());
                }
            }
            else 
            {           	
            	Log.d("GPG", "---------- No resolution found");
            	nativeOnConnectionFailed(ERROR_SIGN_IN_FAILED, result.toString());
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static native void nativeOnConnected();
	private static native void nativeOnConnectionSuspended(int errorCode, String errorMessage);
	/**
	 * Implemented in native code. errorCode is one of the ERROR_ constants above, and errorMessage
	 * is either a fixed tag or the ConnectionResult text.
	 */
	private static native void nativeOnConnectionFailed(int errorCode, String errorMessage);

}
