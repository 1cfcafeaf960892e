/*
 * Robolectric tests that drive GooglePlayManager through AppActivity on top of fake Play services
 * from Host, whose Games, Plus and GoogleApiClient expose static counters and switches. A shadow
 * records what reaches the native side, so each test can assert the exact order of connected,
 * failed and suspended reports. The tests cover connecting and disconnecting, the signed-in
 * player's profile, scores and the leaderboard screen, a device without Play services, and
 * failures with and without a resolution. Static state in the manager and in the fakes carries
 * over between calls, which is why setup clears the record and one test resets fields by
 * reflection.
 */
package com.quadeno.android.kmf.zombie.gun.shooting.multiplayer.gpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.plus.Plus;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GooglePlayManagerTest.NativeSide.class)
public class GooglePlayManagerTest {
    /** The game's native side: what reaches it. */
    @Implements(GooglePlayService.class)
    public static class NativeSide {
        /**
         * Static and thread-safe; cleared before each test.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void nativeOnConnected() {
            calls.add("connected");
        }

        @Implementation
        protected static void nativeOnConnectionSuspended(int errorCode, String errorMessage) {
            calls.add("suspended " + errorCode + " " + errorMessage);
        }

        @Implementation
        protected static void nativeOnConnectionFailed(int errorCode, String errorMessage) {
            calls.add("failed " + errorCode + " " + errorMessage);
        }
    }

    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void start() {
        NativeSide.calls.clear();
        // Play services are installed and a player signed in before the activity is built, so its
        // creation already sees them.
        Host.installPlayServices();
        Games.Players.signIn(new Player("p1", "Ann", Uri.parse("https://img/hi"), Uri.parse("https://img/icon")));
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    /**
     * connect only starts the attempt: the manager reports connecting at once, and idling the main
     * looper delivers the fake's callback.
     */
    private void connect() {
        GooglePlayManager.connect();
        assertTrue(GooglePlayManager.isConnecting());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectResetsTheAccountThenReportsOneConnection() {
        // clears is a running count across tests, so it is read first; each connect and each
        // disconnect adds one.
        int clears = Plus.AccountApi.clears;
        connect();
        assertTrue(GooglePlayManager.isConnected());
        assertEquals(clears + 1, Plus.AccountApi.clears);
        assertEquals(List.of("connected"), NativeSide.calls);

        GooglePlayManager.disconnect();
        assertFalse(GooglePlayManager.isConnected());
        assertEquals(clears + 2, Plus.AccountApi.clears);
    }

    @Test
    public void profileOfTheSignedInPlayer() {
        // Before a connection, every profile getter returns an empty string.
        assertEquals("", GooglePlayManager.getUserID());
        assertEquals("", GooglePlayManager.getUserName());
        assertEquals("", GooglePlayManager.getUserAvatar());
        connect();
        assertEquals("p1", GooglePlayManager.getUserID());
        assertEquals("Ann", GooglePlayManager.getUserName());
        assertEquals("https://img/hi", GooglePlayManager.getUserAvatar());
        // The getters read the player signed in at call time; with no hi-res image, the avatar
        // falls back to the icon image.
        Games.Players.signIn(new Player("p2", "Bo", null, Uri.parse("https://img/icon2")));
        assertEquals("https://img/icon2", GooglePlayManager.getUserAvatar());
    }

    @Test
    public void scoresAchievementsAndLeaderboardScreen() {
        connect();
        // submitScore passes 1200 on as a long under the board's id.
        GooglePlayManager.submitScore("board1", 1200);
        assertEquals(List.of(1200L), Games.Leaderboards.scores.get("board1"));
        GooglePlayManager.unlockAchievement("first_kill");
        assertTrue(Games.Achievements.unlocked.contains("first_kill"));

        GooglePlayManager.showLeaderBoard("board1");
        // The leaderboard screen is started for a result with request code 102, carrying the
        // board's id as an extra.
        var started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(102, started.requestCode);
        assertEquals("board1", started.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
    }

    @Test
    public void withoutPlayServicesEveryCallIsANoOp() throws Exception {
        // Tearing the activity down leaves the manager's static fields set, so they are reset by
        // reflection to act like a fresh process.
        controller.pause().stop().destroy();
        // The game's process starts again, on a device without Play services.
        for (String name : new String[] {"currentActivity", "currentService"}) {
            Field field = GooglePlayManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Removing the Play services package makes the next activity find them missing.
        shadowOf(activity.getPackageManager()).deletePackage("com.google.android.gms");
        AppActivity missing = Robolectric.buildActivity(AppActivity.class).setup().get();
        GooglePlayManager.connect();
        shadowOf(Looper.getMainLooper()).idle();
        // From here every call must do nothing: no native report, no started screen, and empty
        // profile values.
        GooglePlayManager.showLeaderBoard("board1");
        assertFalse(GooglePlayManager.isAvailable());
        assertFalse(GooglePlayManager.isConnected());
        assertEquals("", GooglePlayManager.getUserName());
        assertTrue(NativeSide.calls.isEmpty());
        assertEquals(null, shadowOf(missing).getNextStartedActivityForResult());
    }

    @Test
    public void failureWithResolutionStartsItAndItsResultReconnectsOrFails() {
        // A failure with a resolution starts that resolution's intent sender under request code
        // 101 and tells the native side nothing yet.
        PendingIntent resolution = PendingIntent.getActivity(activity, 0, new Intent("sign-in"), PendingIntent.FLAG_IMMUTABLE);
        GoogleApiClient.nextFailure = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution);
        connect();
        assertEquals(101, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        assertTrue(NativeSide.calls.isEmpty());

        // RESULT_OK on request 101 starts a new connection, which reports connected once the
        // looper runs.
        shadowOf(activity).callOnActivityResult(101, Activity.RESULT_OK, null);
        assertTrue(GooglePlayManager.isConnecting());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("connected"), NativeSide.calls);

        GooglePlayManager.disconnect();
        GoogleApiClient.nextFailure = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution);
        connect();
        // A license failure result is reported as failed with the expected code and text; the
        // RESULT_CANCELED after it adds no report.
        shadowOf(activity).callOnActivityResult(101, GamesActivityResultCodes.RESULT_LICENSE_FAILED, null);
        shadowOf(activity).callOnActivityResult(101, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("connected", "failed 307 LICENSE_FAILED"), NativeSide.calls);

        // The resolution cannot start: each failure is reported.
        shadowOf(activity).setThrowIntentSenderException(true);
        // The same failure is set before each connect, because the fake uses it for the next
        // attempt only. Both attempts are reported with code 200 and the result's text, so a start
        // that throws does not block later connects.
        ConnectionResult failure = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution);
        GoogleApiClient.nextFailure = failure;
        connect();
        GoogleApiClient.nextFailure = failure;
        connect();
        assertEquals(List.of("connected", "failed 307 LICENSE_FAILED", "failed 200 " + failure, "failed 200 " + failure), NativeSide.calls);
    }

    @Test
    public void failureWithoutResolutionAndSuspensionAreReported() {
        // A failure without a resolution is reported at once; the second connect has no failure
        // queued, so it connects.
        ConnectionResult failure = new ConnectionResult(ConnectionResult.SERVICE_MISSING, null);
        GoogleApiClient.nextFailure = failure;
        connect();
        connect();
        // A suspension raised on the last built client reaches the native side with the cause's
        // code and message.
        GoogleApiClient.lastBuilt.suspend(GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST);
        assertEquals(List.of("failed 200 " + failure, "connected",
                "suspended 305 A suspension cause informing you that a peer device connection was lost."), NativeSide.calls);
    }
}
