/*
 * Boots a host activity that plays Unity's player activity, then runs a game script one step at a
 * time. Each step makes a call, runs the main looper and prints every Unity message logged since
 * the step before. The sign-in screen is opened by hand from the intent the host started. The
 * player's answers are fed to the activities with receiveResult, so results travel the same path
 * as on a device.
 */
package com.solnevik.google;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * Plays Unity's part under Robolectric: a host activity like Unity's player activity, and the calls
 * a game script makes, in order. It prints each message Unity receives.
 * Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /** Like Unity's player activity: it sets UnityPlayer.currentActivity and forwards its results. */
    public static class HostActivity extends Activity {
        /**
         * One manager per host; onActivityResult below forwards to it the results of screens the
         * host started, such as the saved-games picker.
         */
        final GoogleGameManager manager = new GoogleGameManager();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Set in onCreate so that the field is in place before the script's first call.
            UnityPlayer.currentActivity = this;
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            manager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Index of the next Unity log entry to print; the log keeps every entry of the test, so this
     * counter stops earlier entries from printing twice.
     */
    private int printed;

    @Test
    public void gameScript() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        GoogleGameManager manager = host.manager;

        step("loginConfig(30); loginSilently(activity, 1)", () -> {
            manager.loginConfig(30);
            // No account is remembered, so type 1 starts GoogleGameActivity, which is picked up
            // from the host below.
            manager.loginSilently(host, 1);
        });
        // Android opens GoogleGameActivity with a parcelled copy of the manager, which shows the
        // sign-in screen; the player picks an account there.
        Parcel parcel = Parcel.obtain();
        // A round trip through a Parcel, as Android makes with a new activity's intent;
        // setDataPosition(0) rewinds it before reading.
        shadowOf(host).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        GoogleGameActivity screen = Robolectric.buildActivity(GoogleGameActivity.class,
                Intent.CREATOR.createFromParcel(parcel)).setup().get();
        GoogleSignInAccount account = new GoogleSignInAccount("g-1024", "Ada", "ada@example.com",
                Uri.parse("https://example.com/ada.png"));
        // The result reaches the screen's onActivityResult, which passes it to its copy of the
        // manager.
        step("the player signs in as Ada", () -> shadowOf(screen).receiveResult(
                shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, account)));

        // Each step idles the looper, so this save is committed before the next call runs.
        step("saveGame(activity, \"slot1\", \"level=3;coins=120\")",
                () -> manager.saveGame(host, "slot1", "level=3;coins=120"));
        step("saveGame(activity, \"slot2\", \"level=7;coins=5\")",
                () -> manager.saveGame(host, "slot2", "level=7;coins=5"));
        step("loadGame(activity, \"slot1\")", () -> manager.loadGame(host, "slot1"));
        step("loadGame(activity, \"slot2\")", () -> manager.loadGame(host, "slot2"));
        step("submitLeaderBoardScore(\"high_scores\", 4200)",
                () -> manager.submitLeaderBoardScore("high_scores", 4200));
        step("loadLeaderBoard(\"high_scores\", TIME_SPAN_ALL_TIME)",
                () -> manager.loadLeaderBoard("high_scores", LeaderboardVariant.TIME_SPAN_ALL_TIME));
        step("showLeaderBoard()", manager::showLeaderBoard);
        System.out.println("  screen started: " + shadowOf(host).getNextStartedActivity());
        step("showSnapshots(\"My saves\", true, true)", () -> manager.showSnapshots("My saves", true, true));
        // Kept so that its result can be delivered back to the host below.
        Intent picker = shadowOf(host).getNextStartedActivity();
        System.out.println("  screen started: " + picker);
        // Delivered to HostActivity.onActivityResult and on to the manager, asking for a new save.
        step("the player picks a new save in the picker", () -> shadowOf(host).receiveResult(picker,
                Activity.RESULT_OK, new Intent().putExtra("com.google.android.gms.games.SNAPSHOT_NEW", true)));
    }

    private void step(String call, Runnable action) {
        System.out.println("> " + call);
        action.run();
        // Idling lets the callbacks posted by the action run before the messages are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
        for (; printed < messages.size(); printed++) {
            System.out.println("  Unity got " + messages.get(printed).msg);
        }
    }
}
