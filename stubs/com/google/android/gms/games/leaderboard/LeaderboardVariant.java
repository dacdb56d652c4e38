// Stand-in for Play Games' leaderboard variants (Google Play services is not served here): the time
// spans and collections, with Play Games' values.
package com.google.android.gms.games.leaderboard;

public interface LeaderboardVariant {
    int TIME_SPAN_DAILY = 0;
    int TIME_SPAN_WEEKLY = 1;
    int TIME_SPAN_ALL_TIME = 2;
    int COLLECTION_PUBLIC = 0;
}
