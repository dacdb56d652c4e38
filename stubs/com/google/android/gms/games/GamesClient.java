// Stand-in for Play Games' client (Google Play services is not served here). The stand-in shows no
// popups, so where they would be anchored does not matter.
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {
    public void setViewForPopups(View view) {
    }
}
