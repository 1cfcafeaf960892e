/*
 * Robolectric tests for WebDialog's two dialogs, with the native completion method replaced by a
 * shadow that records each call. One test checks that publishFeedDialog posts the bitmap as PNG
 * bytes and maps each way the dialog can end to its toast. The other checks the parameters that
 * show adds, and that each outcome reaches the native side on the thread named GLThread: error
 * code 1 for a cancel, and 0 with the values as JSON.
 */
package com.pelvarex.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebDialogTest.NativeSide.class)
public class WebDialogTest {
    /** The game's native side: each completed request, with the thread it arrived on. */
    @Implements(WebDialog.class)
    public static class NativeSide {
        /**
         * Thread-safe list, because records arrive on another thread while the test thread polls
         * it; it is static, so each test clears it first.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void nativeCompleteAppRequest(long requestCode, int errorCode, String title, String json) {
            // Title and JSON are joined with no space between them; the expected records show an
            // empty title.
            calls.add(Thread.currentThread().getName() + " " + requestCode + " " + errorCode + " " + title + json);
        }
    }

    @Before
    public void start() {
        NativeSide.calls.clear();
        // setup runs onCreate, which stores the activity in AppActivity.s_Activity.
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    private static com.facebook.widget.WebDialog shownDialog() {
        return (com.facebook.widget.WebDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Posts a fresh feed dialog and ends it. With no values and no error, the dialog is cancelled
     * and the main looper is drained so the queued cancel handling runs; otherwise complete is
     * called with both. Returns the latest toast.
     */
    private static String toastAfter(Bundle values, FacebookException error) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        WebDialog.publishFeedDialog(bitmap);
        if (error == null && values == null) {
            shownDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
        } else {
            shownDialog().complete(values, error);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void publishFeedDialogSharesThePngAndToastsTheOutcome() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        WebDialog.publishFeedDialog(bitmap);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        assertEquals("feed", shownDialog().getAction());
        assertArrayEquals(png.toByteArray(), shownDialog().getParams().getByteArray("picture"));

        Bundle posted = new Bundle();
        posted.putString("post_id", "42");
        // Only a post_id counts as posted: an empty bundle and a cancel both toast as cancelled,
        // and any error toasts the error message.
        assertEquals("Posted story, id: 42", toastAfter(posted, null));
        assertEquals("Publish cancelled", toastAfter(new Bundle(), null));
        assertEquals("Publish cancelled", toastAfter(null, null));
        assertEquals("Error posting story", toastAfter(null, new FacebookException("network")));
    }

    @Test
    public void showOpensTheActionsDialogAndReportsOnTheGlThread() throws Exception {
        // With no open session, no app_id is added.
        Session.setActiveSession(null);
        WebDialog.show(7, "apprequests", new Bundle());
        Bundle params = shownDialog().getParams();
        assertEquals("apprequests", shownDialog().getAction());
        assertEquals("1", params.getString("frictionless"));
        assertFalse(params.containsKey("app_id"));
        shownDialog().cancel();
        // The record comes from another thread, so Host.await polls for it.
        Host.await(() -> NativeSide.calls.size() == 1);

        Session.setActiveSession(new Session());
        Session.getActiveSession().open("app-1", "token-1");
        WebDialog.show(8, "apprequests", new Bundle());
        params = shownDialog().getParams();
        // An open session adds its app id and access token to the request.
        assertEquals("app-1", params.getString("app_id"));
        assertEquals("token-1", params.getString("access_token"));
        Bundle values = new Bundle();
        values.putString("request", "r1");
        shownDialog().complete(values, null);
        Host.await(() -> NativeSide.calls.size() == 2);
        assertEquals(List.of("GLThread 7 1 {}", "GLThread 8 0 {\"request\":\"r1\"}"), NativeSide.calls);
    }
}
