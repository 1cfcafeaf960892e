/*
 * Runs FriendNotification's receiver against a local FriendServer that knows one user, u1 named
 * Linh. The server's address reaches the receiver through the friend.server system property, which
 * is set before each test and cleared after it. For a known user, the test expects a notification
 * under the given id, titled with the app name, whose text starts with the friend's name and whose
 * tap opens AppActivity. For an unknown user it expects none.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.quadeno.android.kmf.zombie.gun.shooting.multiplayer.R;

import gameserver.FriendServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class FriendNotificationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    private FriendServer server;

    @Before
    public void startServer() throws Exception {
        server = new FriendServer(Map.of("u1", "Linh"));
        // The property is set only after the server has started, since the address is known only
        // then.
        System.setProperty("friend.server", server.address());
    }

    @After
    public void stopServer() {
        System.clearProperty("friend.server");
        server.stop();
    }

    /** The system delivers the intent; returns once the server's answer was read. */
    private void receive(String userID, int notificationID) throws Exception {
        // Counts the APPACT log lines before the call, so the wait below ends only once a new line
        // shows the server's answer was read; if none appears, await fails after about 10 s.
        int answers = ShadowLog.getLogsForTag("APPACT").size();
        new FriendNotification().onReceive(context, new Intent().putExtra("userID", userID).putExtra("notification_id", notificationID));
        Host.await(() -> ShadowLog.getLogsForTag("APPACT").size() > answers);
    }

    @Test
    public void aKnownFriendGivesANotificationThatOpensTheGame() throws Exception {
        receive("u1", 77);
        // A new log line alone does not prove the notification was posted, so this waits for it
        // separately.
        Host.await(() -> notifications.size() == 1);
        Notification notification = notifications.getNotification(77);
        assertEquals(context.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        // The text must begin with the friend's name followed by a space, e.g. "Linh ".
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).startsWith("Linh "));
        assertEquals(AppActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void anUnknownUserGivesNone() throws Exception {
        receive("nobody", 78);
        assertEquals(0, notifications.size());
    }
}
