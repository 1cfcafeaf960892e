/*
 * Stand-in for Google Play Games' Player (a sign-in and game service, not rebuilt): the signed-in
 * player, as the stand-in's caller gives it to Games.Players.signIn.
 */
package com.google.android.gms.games;

import android.net.Uri;

public class Player {
    private final String playerId;
    private final String displayName;
    private final Uri hiResImageUri;
    private final Uri iconImageUri;

    public Player(String playerId, String displayName, Uri hiResImageUri, Uri iconImageUri) {
        this.playerId = playerId;
        this.displayName = displayName;
        this.hiResImageUri = hiResImageUri;
        this.iconImageUri = iconImageUri;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean hasHiResImage() {
        return hiResImageUri != null;
    }

    public Uri getHiResImageUri() {
        return hiResImageUri;
    }

    public boolean hasIconImage() {
        return iconImageUri != null;
    }

    public Uri getIconImageUri() {
        return iconImageUri;
    }
}
