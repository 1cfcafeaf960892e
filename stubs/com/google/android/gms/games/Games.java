/*
 * Stand-in for Google Play Games (a sign-in and game service, not rebuilt): the signed-in player,
 * that the stand-in's caller gives, scores kept per leaderboard and unlocked achievements kept.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final PlayersApi Players = new PlayersApi();
    public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();
    public static final AchievementsApi Achievements = new AchievementsApi();

    public static final class PlayersApi {
        private Player signedIn;

        /** The stand-in's caller: this player signs in on the device. */
        public void signIn(Player player) {
            signedIn = player;
        }

        public Player getCurrentPlayer(GoogleApiClient client) {
            return client.isConnected() ? signedIn : null;
        }
    }

    public static final class LeaderboardsApi {
        public final Map<String, List<Long>> scores = new HashMap<String, List<Long>>();

        /**
         * The client is ignored and nothing is sent, unlike Play Games, which submits the score to
         * its servers. Every score stays in this map, listed per leaderboard in the order it was
         * submitted.
         */
        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            if (!scores.containsKey(leaderboardId)) {
                scores.put(leaderboardId, new ArrayList<Long>());
            }
            scores.get(leaderboardId).add(score);
        }

        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                    .putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
        }
    }

    public static final class AchievementsApi {
        public final Set<String> unlocked = new HashSet<String>();

        public void unlock(GoogleApiClient client, String id) {
            unlocked.add(id);
        }
    }
}
