/*
 * Stand-in for the Facebook SDK's Session (a sign-in service, not rebuilt): one active session,
 * not opened until a test's own call opens it with an app id and an access token.
 */
package com.facebook;

public class Session {
    private static Session active = new Session();

    private String applicationId;
    private String accessToken;

    public static Session getActiveSession() {
        return active;
    }

    /** A test's own call: the given session, or none, becomes the active one. */
    public static void setActiveSession(Session session) {
        active = session;
    }

    /** A test's own call: the player signs in to the given app. */
    public void open(String applicationId, String accessToken) {
        this.applicationId = applicationId;
        this.accessToken = accessToken;
    }

    public boolean isOpened() {
        return accessToken != null;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
