/*
 * Stand-in for Google Play services' GoogleApiClient (a sign-in and game service, not rebuilt).
 * connect() is connecting until the main looper runs, then connected, reported to the registered
 * callbacks. A test's own call can make the next connection fail, or suspend a connection.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** The client built last, which the game holds. */
    public static GoogleApiClient lastBuilt;
    /** When set by a test, the next connection fails with it instead of connecting. */
    public static ConnectionResult nextFailure;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
    private boolean connected;
    private boolean connecting;

    public static class Builder {
        private final GoogleApiClient client = new GoogleApiClient();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            client.callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.failedListeners.add(listener);
            return this;
        }

        /**
         * The API and scopes are dropped, so build() succeeds even when none were added, unlike
         * Play services, whose build() throws when no API was added.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder useDefaultAccount() {
            return this;
        }

        public GoogleApiClient build() {
            lastBuilt = client;
            return client;
        }
    }

    public boolean isConnectionCallbacksRegistered(ConnectionCallbacks listener) {
        return callbacks.contains(listener);
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
        callbacks.remove(listener);
    }

    public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
        return failedListeners.contains(listener);
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.remove(listener);
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Nothing binds to Play services here. The outcome is posted to the main looper and decided
     * only by nextFailure, so callbacks fire only when a test runs that looper.
     */
    public void connect() {
        connecting = true;
        mainHandler.post(new Runnable() {
            public void run() {
                if (!connecting) {
                    return; // disconnected meanwhile
                }
                connecting = false;
                ConnectionResult failure = nextFailure;
                nextFailure = null;
                if (failure != null) {
                    for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(failedListeners)) {
                        listener.onConnectionFailed(failure);
                    }
                } else {
                    connected = true;
                    for (ConnectionCallbacks listener : new ArrayList<ConnectionCallbacks>(callbacks)) {
                        listener.onConnected(null);
                    }
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
        connecting = false;
    }

    /** A test's own call: the connection is lost for the given cause. */
    public void suspend(int cause) {
        connected = false;
        for (ConnectionCallbacks listener : new ArrayList<ConnectionCallbacks>(callbacks)) {
            listener.onConnectionSuspended(cause);
        }
    }
}
