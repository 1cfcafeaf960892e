package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.quadeno.android.kmf.zombie.gun.shooting.multiplayer.gpg.GooglePlayManager;

import iap.InAppPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's start: Android (here Robolectric) launches AppActivity on a device with Play services
 * and the store, both stand-ins; the player signs in and billing is set up. The app's log goes to
 * standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Host.installPlayServices();
        Host.installStore(Host.store("gold_1", "gold_2"));
        Games.Players.signIn(new Player("player-1", "Player One", null, null));
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        GooglePlayManager.connect();
        InAppPurchase.initialize("app-public-key");
        shadowOf(Looper.getMainLooper()).idle();
        game.pause().stop().destroy();
    }
}
