package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import iap.InAppPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startHandsLifecycleAndResultsOn() throws Exception {
        Host.installStore(Host.store("gold_1"));
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();
        // setup() drives create, start and resume, after which the static s_Activity must hold
        // this very instance.
        assertSame(activity, AppActivity.s_Activity);
        InAppPurchase.initialize("key");
        // Binding finishes asynchronously, so this waits for exactly one bound connection; the
        // unbound count checked after destroy then refers to this binding.
        Host.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size() == 1);

        // A result the billing helper does not own reaches Play Games.
        shadowOf(activity).callOnActivityResult(5, Activity.RESULT_OK, null);
        // Pause, stop and destroy run in the order Android uses, producing the onAppPause,
        // onAppStop and onAppDestroy log lines.
        controller.pause().stop().destroy();

        List<String> gpg = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GPG")) {
            gpg.add(item.msg);
        }
        for (String call : new String[] {"onAppCreate", "onAppStart", "onAppResume", "onActivityResult", "onAppPause", "onAppStop", "onAppDestroy"}) {
            // For example, onAppStart must appear as GooglePlayAppContext.onAppStart(..), while
            // onActivityResult is expected with three dots,
            // GooglePlayAppContext.onActivityResult(...).
            assertTrue(call, gpg.contains("GooglePlayAppContext." + call + (call.equals("onActivityResult") ? "(...)" : "(..)")));
        }
        assertTrue(gpg.contains("---------- Request code = 5"));
        // onDestroy released the billing helper.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
