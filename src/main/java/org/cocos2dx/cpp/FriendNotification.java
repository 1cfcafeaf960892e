/*
 * On each broadcast, asks a friend server about the user ID carried in the intent. If the reply is
 * non-empty and not an HTML page, it posts a notification that opens AppActivity. onReceive only
 * starts NetworkAccess; the request, the check on the reply and the notification all run in
 * doInBackground, off the main thread.
 */
package org.cocos2dx.cpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.quadeno.android.kmf.zombie.gun.shooting.multiplayer.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class FriendNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            new NetworkAccess(context, intent).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Captures the receiver's context and intent. The user ID is read once, in the constructor.
     */
    public class NetworkAccess extends AsyncTask<Void, Void, Void> {
        public Context _context;
        public Intent _intent;
        public String _userID;

        public NetworkAccess(Context context, Intent intent) {
            this._context = context;
            this._intent = intent;
            _userID = intent.getStringExtra("userID");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpURLConnection urlConnection = null;
            try {
                // The host comes from the system property "friend.server", with a fixed default. A
                // missing "userID" extra is concatenated as the text null.
                URL url = new URL("http://" + System.getProperty("friend.server", "203.0.113.10") + "/getSnsFriend&userid=" + _userID);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setChunkedStreamingMode(0);
                new BufferedOutputStream(urlConnection.getOutputStream());
                InputStream inStream = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
                String line;
                String total = "";
                // Joins all lines with no separator, so a reply of "An" and "B" on two lines
                // becomes "AnB".
                line = reader.readLine();
                while (line != null) {
                    total += line;
                    line = reader.readLine();
                }
                Log.d("APPACT", "total....... :" + total);
                // The reply is rejected as an error page when it contains either exact doctype
                // spelling; other capitalizations pass through.
                if (!total.isEmpty() && total.indexOf("<!doctype html>") < 0 && total.indexOf("<!DOCTYPE HTML>") < 0) {
                    // Defaults to 0 when the extra is absent. Posting again with the same ID
                    // replaces the earlier notification.
                    int notificationID = _intent.getIntExtra("notification_id", 0);
                    
                    Intent notifyIntent = new Intent(_context, AppActivity.class);
                    notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent
                    // of this kind, so only the newest notification's intent is live.
                    PendingIntent pendingIntent = PendingIntent.getActivity(_context, 0, notifyIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT);

                    String notificationTitle = _context.getString(R.string.app_name);
                    // The whole server reply is placed into both the short text and the expanded
                    // text of the notification.
                    String notificationContent = total+" vừa vào chơi iCá!\n Vào nhận quà đi ^^";
                    String notificationSubText = total+" vừa tham gia iCá, hãy vào game để thách đấu và nhận vàng.";

                    Bitmap largeIcon = BitmapFactory.decodeResource(
                                    _context.getResources(), R.mipmap.ic_launcher);
                    NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(_context);
                    mNotifyBuilder.setContentTitle(notificationTitle);
                    mNotifyBuilder.setContentText(notificationContent);
                    mNotifyBuilder.setSmallIcon(R.mipmap.ic_launcher);
                    mNotifyBuilder.setLargeIcon(largeIcon);

                    mNotifyBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationSubText));

                    mNotifyBuilder.setAutoCancel(true);
                    mNotifyBuilder.setOnlyAlertOnce(true);
                    mNotifyBuilder.setContentIntent(pendingIntent);
                    Notification notification = mNotifyBuilder.getNotification();
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;

                    NotificationManager mNotificationManager = (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.notify(notificationID, mNotifyBuilder.build());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }
}
