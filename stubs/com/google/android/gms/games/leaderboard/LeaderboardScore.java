// Stand-in for Play Games' leaderboard score (Google Play services is not served here): one
// player's score and rank.
package com.google.android.gms.games.leaderboard;

public class LeaderboardScore {
    private final long rank;
    private final long rawScore;
    private final String holderName;
    private final String holderIconUrl;

    public LeaderboardScore(long rank, long rawScore, String holderName, String holderIconUrl) {
        this.rank = rank;
        this.rawScore = rawScore;
        this.holderName = holderName;
        this.holderIconUrl = holderIconUrl;
    }

    public String getDisplayRank() {
        return String.valueOf(rank);
    }

    /**
     * This gives the raw number's digits, while Play Games formats the score by the leaderboard's
     * score format.
     */
    public String getDisplayScore() {
        return String.valueOf(rawScore);
    }

    public long getRank() {
        return rank;
    }

    public long getRawScore() {
        return rawScore;
    }

    public String getScoreHolderDisplayName() {
        return holderName;
    }

    public String getScoreHolderIconImageUrl() {
        return holderIconUrl;
    }
}
