// Stand-in for Play Games' leaderboards (Google Play services is not served here). Scores live in
// memory for the process: each player's best per leaderboard, over all time whatever span is asked.
// The leaderboard screens are intents carrying what was asked.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {
    private static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";

    private static final Map<String, Map<String, Long>> BEST_SCORES = new HashMap<>();
    private final GoogleSignInAccount player;

    public LeaderboardsClient(GoogleSignInAccount player) {
        this.player = player;
    }

    public void submitScore(String leaderboardId, long score) {
        // The larger score is always kept here, while a Play Games leaderboard can be set so that
        // lower scores rank higher.
        BEST_SCORES.computeIfAbsent(leaderboardId, id -> new HashMap<>()).merge(player.getId(), score, Math::max);
    }

    /**
     * The collection argument is ignored too, so every stored player is ranked, where Play Games
     * can rank friends only.
     */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId,
                                                                                    int timeSpan, int collection) {
        Map<String, Long> scores = BEST_SCORES.getOrDefault(leaderboardId, new HashMap<>());
        Long best = scores.get(player.getId());
        if (best == null) {
            return Tasks.forResult(new AnnotatedData<>(null));
        }
        long rank = 1 + scores.values().stream().filter(score -> score > best).count();
        String icon = player.getPhotoUrl() == null ? null : player.getPhotoUrl().toString();
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardScore(rank, best, player.getDisplayName(), icon)));
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARDS));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId, int timeSpan, int collection) {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARDS)
                .putExtra("leaderboardId", leaderboardId)
                .putExtra("timeSpan", timeSpan)
                .putExtra("collection", collection));
    }
}
