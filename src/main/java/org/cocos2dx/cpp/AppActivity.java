/*
 * Starts the game's activity, publishes it in a static field that Facebook.getActivity returns,
 * and forwards each lifecycle step to GooglePlayAppContext after the framework's own step.
 * Activity results go first to InAppPurchase, which decides whether Play Games sees them.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quadeno.android.kmf.zombie.gun.shooting.multiplayer.gpg.GooglePlayAppContext;

import iap.InAppPurchase;

/**
 * The game's activity and the program's start. It hands its lifecycle to GooglePlayAppContext and
 * activity results first to the in-app billing helper, then to Play Games.
 */
public class AppActivity extends Activity {
    /**
     * Set in onCreate and not cleared anywhere here, so it holds the most recently created
     * activity.
     */
    public static AppActivity s_Activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        s_Activity = this;
        GooglePlayAppContext.onAppCreate(this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GooglePlayAppContext.onAppStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GooglePlayAppContext.onAppResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GooglePlayAppContext.onAppPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        GooglePlayAppContext.onAppStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GooglePlayAppContext.onAppDestroy();
        // A new InAppPurchase instance runs its onDestroy after Play Games' teardown.
        new InAppPurchase().onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Play Games gets the result only when InAppPurchase.onActivityResult returns true; when
        // it returns false, the result stops here.
        if (InAppPurchase.onActivityResult(requestCode, resultCode, data)) {
            GooglePlayAppContext.onActivityResult(requestCode, resultCode, data);
        }
    }
}
