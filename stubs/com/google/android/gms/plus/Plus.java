/*
 * Stand-in for Google+ sign-in (a sign-in service, not rebuilt): its API, its login scope and the
 * default account that a connected client signs in with.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Account AccountApi = new Account();

    public static final class Account {
        /** How often the default account was cleared, so that the next connection asks again. */
        public int clears;

        public void clearDefaultAccount(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient must be connected.");
            }
            clears++;
        }
    }
}
