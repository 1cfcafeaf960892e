/*
 * Opens Facebook web dialogs for native game code and reports how they end. publishFeedDialog
 * encodes a bitmap as PNG bytes and shows a feed dialog whose result only produces a toast. show
 * fills the caller's Bundle with fixed story fields and the active session's app id and token,
 * opens a dialog for the given action, and returns the result to native code through
 * nativeCompleteAppRequest. Both dialogs are built and shown on the activity's UI thread, while
 * the native callback is queued on the Cocos2d-x GL thread.
 */
package com.pelvarex.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;

import java.io.ByteArrayOutputStream;

import org.cocos2dx.lib.Cocos2dxHelper;

public class WebDialog {
	private static final String TAG		= "Screw.WebDialog";
	private static final int DEBUG		= 2;
	
	/**
	 * The bitmap must be non-null, and it is read only later, when the runnable runs on the UI
	 * thread.
	 */
	public static void publishFeedDialog(final Bitmap bitmap) {
    	Facebook.getActivity().runOnUiThread(new Runnable() {
			public void run() {
                // Put together the dialog parameters
			    ByteArrayOutputStream baos = new ByteArrayOutputStream();  
			    // The encoded bytes go into the "picture" parameter as a byte array, not as a URL.
			    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);		    
			    byte[] data = baos.toByteArray();		    
			    
                Bundle params = new Bundle();
                params.putString("name", "Shot 4 Dead");
                params.putString("app_id", "YOUR_FACEBOOK_APP_ID");
                params.putByteArray("picture", data);
         
                // Invoke the dialog
                com.facebook.widget.WebDialog feedDialog = (
                    new com.facebook.widget.WebDialog.FeedDialogBuilder(Facebook.getActivity(),
                        com.facebook.Session.getActiveSession(),
                        params))
                    .setOnCompleteListener(new com.facebook.widget.WebDialog.OnCompleteListener() {

                        @Override
                        public void onComplete(Bundle values,
                            FacebookException error) {
                            // No error with a post_id counts as posted. No error without a post_id
                            // counts as cancelled, as does a FacebookOperationCanceledException.
                            // Any other error is reported as a failed post.
                            if (error == null) {
                                // When the story is posted, echo the success
                                // and the post Id.
                                final String postId = values.getString("post_id");
                                if (postId != null) {
                                    Toast.makeText(Facebook.getActivity(),
                                        "Posted story, id: "+postId,
                                        Toast.LENGTH_SHORT).show();
                                } else {
                                    // User clicked the Cancel button
                                    Toast.makeText(Facebook.getActivity().getApplicationContext(), 
                                        "Publish cancelled", 
                                        Toast.LENGTH_SHORT).show();
                                }
                            } else if (error instanceof FacebookOperationCanceledException) {
                                // User clicked the "x" button
                                Toast.makeText(Facebook.getActivity().getApplicationContext(), 
                                    "Publish cancelled", 
                                    Toast.LENGTH_SHORT).show();
                            } else {
                                // Generic, ex: network error
                                Toast.makeText(Facebook.getActivity().getApplicationContext(), 
                                    "Error posting story", 
                                    Toast.LENGTH_SHORT).show();
                            }
                            Cocos2dxHelper.runOnGLThread(new Runnable() {
								public void run() {
								}
							});
                        }

                    })
                    .build();
                feedDialog.show();
            }
    	});
    }
	
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    
    public static void show(final long requestCode, final String action, final Bundle params) {
        // params must be non-null, because putString is called on it below. requestCode is only
        // passed back to native code so the reply can be matched to its call.
        Log.d(TAG, "Showing dialog:\n{\n");
        Log.d(TAG, "\trequestCode = " + requestCode);
        Log.d(TAG, "\taction = " + (action != null ? action : "(null)"));
        Log.d(TAG, "\tparams = " + (params != null ? params.toString() : "(null)"));
        Log.d(TAG, "}");
        // These fixed fields replace any caller values under the same keys, and they change the
        // caller's Bundle in place.
        params.putString("name", "Facebook SDK for Android");
        params.putString("caption", "Build great social apps and get more installs.");
        params.putString("description", "The Facebook SDK for Android makes it easier and faster to develop Facebook integrated Android apps.");
        params.putString("link", "https://developers.facebook.com/android");
        params.putString("picture", "https://raw.github.com/fbsamples/ios-3.x-howtos/master/Images/iossdk_logo.png");
        params.putString("frictionless", "1");
        
        // Converts the dialog result into native arguments: values become a JSON string, errorCode
        // is 1 for any FacebookException (including a cancel) and 0 otherwise, and the title is
        // always empty.
        final com.facebook.widget.WebDialog.OnCompleteListener callback = new com.facebook.widget.WebDialog.OnCompleteListener() {

            @Override
            public void onComplete(Bundle values, FacebookException error) {
                final String json = Helper.toJsonString(values);
                
                int errorCode = 0;
                if (error != null) {
                	errorCode = 1;
                }
                
                final String title = "";
                
                Log.d(TAG, "Request #" + requestCode + " completed\n{\n");
                Log.d(TAG, "\tValues = " + values);
                Log.d(TAG, "\tJson = " + json);
                if (errorCode != 0) {
                    Log.d(TAG, "\tError = " + error);
                }
                Log.d(TAG, "}");
                // A final copy is needed because errorCode is reassigned above and cannot be
                // captured by the runnable.
                final int capturedErrorCode = errorCode;
            	Cocos2dxHelper.runOnGLThread(new Runnable() {
					public void run() {
						Log.d(TAG, "Cocos2dxHelper.runOnGLThread looper " + Looper.myLooper());
						// Looper.prepare throws if the thread already has a Looper, so it runs
						// only when myLooper returns null. After the first completion, later ones
						// skip it.
						if (Looper.myLooper() == null) {
							Looper.prepare();
						}
						Log.d(TAG, "Cocos2dxHelper.runOnGLThread");
						nativeCompleteAppRequest(requestCode, capturedErrorCode, title, json);
					}
				});
            }

        };

		// An open session also contributes its access token. Otherwise only its app id is added,
		// and nothing when there is no session.
		com.facebook.Session session = com.facebook.Session.getActiveSession();
		if (session != null && session.isOpened()) {
            
			params.putString("app_id", session.getApplicationId());
			params.putString("access_token", session.getAccessToken());
	        
		} else if (session != null) {
		
	        params.putString("app_id", session.getApplicationId());        
		}
        
    	// By the time the dialog is built, params already hold the fixed fields and whatever
    	// session values were added above.
    	Facebook.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				com.facebook.widget.WebDialog dialog = new com.facebook.widget.WebDialog(Facebook.getActivity(), action, params, android.R.style.Theme_Translucent_NoTitleBar, callback);
				dialog.show();
			}
		});    	        
    }
    
    /**
     * Implemented in native code. It receives the caller's requestCode, an errorCode of 0 or 1, an
     * empty title and the result values as JSON.
     */
    private static native void nativeCompleteAppRequest(long requestCode, int errorCode, String title, String json);
}
