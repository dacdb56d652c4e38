package com.solnevik.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleGameManagerTest {
    /**
     * The tests pass results to onActivityResult under these codes directly, so they must equal
     * the manager's request codes; savedGamesPickerLoadsPickOrSavesNew checks the first one
     * against the picker the manager starts.
     */
    private static final int RC_LIST_SAVED_GAMES = 9002;
    private static final int RC_SAVE_SNAPSHOT = 9004;
    private static final int RC_LOAD_SNAPSHOT = 9005;

    /**
     * One account serves every sign-in and also backs otherDevice, so both write to the same
     * player's saves.
     */
    private final GoogleSignInAccount player =
            new GoogleSignInAccount("p1", "Player One", "one@example.com", Uri.parse("https://example.com/one.png"));
    private Activity host;
    private GoogleGameManager manager;
    /**
     * A second snapshots client for the same player; it opens and commits saves outside the
     * manager to cause conflicts.
     */
    private SnapshotsClient otherDevice;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before anything else, since code such as SPUtils reaches the activity only through
        // this field.
        UnityPlayer.currentActivity = host;
        GoogleSignIn.getClient(host, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).revokeAccess();
        GoogleGameManager.mSignedInAccount = null;
        manager = new GoogleGameManager();
        manager.loginConfig(0);
        manager.loginSilently(host, 3); // finds no account: not signed in
        idle();
        otherDevice = Games.getSnapshotsClient(host, player);
    }

    @Test
    public void signInUiReportsAccountAndClosesScreen() throws Exception {
        // With no account remembered, type 1 opens the sign-in screen. The 200 message carries the
        // account's id, name, email and picture URI as strings, and the screen is closed.
        GoogleGameActivity screen = signInScreen(1);
        answer(screen, player);

        JSONObject login = json("loginGame");
        assertEquals(200, login.getInt("Code"));
        JSONObject account = login.getJSONObject("Data");
        assertEquals("p1", account.getString("id"));
        assertEquals("Player One", account.getString("name"));
        assertEquals("one@example.com", account.getString("email"));
        assertEquals("https://example.com/one.png", account.getString("picture"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelledOrTimedOutSignInReportsErrorAndClosesScreen() throws Exception {
        // A cancelled sign-in gives -1 and still closes the screen.
        GoogleGameActivity cancelled = signInScreen(1);
        answer(cancelled, null);
        assertEquals(-1, json("loginGame").getInt("Code"));
        assertTrue(cancelled.isFinishing());

        // From here an unanswered screen closes after two seconds of looper time: it is still open
        // after one second and closed with a timeout error after two. The answered screen is idled
        // for three seconds to check that no late timeout replaces its 200.
        manager.loginConfig(2);
        GoogleGameActivity answered = signInScreen(1);
        answer(answered, player);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(200, json("loginGame").getInt("Code"));

        GoogleGameActivity waiting = signInScreen(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(waiting.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The error message of a timeout ends in this text.
        assertTrue(json("loginGame").getString("Msg").endsWith("超时"));
        assertTrue(waiting.isFinishing());
    }

    @Test
    public void loginTypesFallBackAsDocumented() throws Exception {
        // Types 0, 4 and 2 all fall back to the sign-in screen when no account is remembered.
        for (int type : new int[] {0, 4, 2}) {
            manager.loginSilently(host, type);
            idle();
            assertEquals(GoogleGameActivity.class.getName(),
                    shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        }
        // When silent sign-in fails, type 3 starts no screen and reports -1 instead.
        manager.loginSilently(host, 3);
        idle();
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(-1, json("loginGame").getInt("Code"));

        answer(signInScreen(1), player);
        // Cleared so that json() reads the message of the silent login below, not the 200 of the
        // sign-in just before it.
        ShadowLog.clear();
        // Once an account is remembered, type 2 signs in silently without a screen.
        manager.loginSilently(host, 2);
        idle();
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(200, json("loginGame").getInt("Code"));
    }

    @Test
    public void revokedAccountIsNoLongerFoundSilently() throws Exception {
        answer(signInScreen(1), player);
        manager.loginSilently(host, 3);
        idle();
        assertEquals(200, json("loginGame").getInt("Code"));

        // revokeAccess clears the remembered account, so the next silent type 3 login finds none
        // and fails.
        manager.revokeAccess();
        manager.loginSilently(host, 3);
        idle();
        assertEquals(-1, json("loginGame").getInt("Code"));
    }

    @Test
    public void savedGamesLoadBackByName() throws Exception {
        signIn();
        // Each save is idled so that it is committed before the next call; loading by name must
        // then return each slot's own data.
        manager.saveGame(host, "slot1", "A");
        idle();
        assertEquals(200, json("saveGame").getInt("Code"));
        manager.saveGame(host, "slot2", "B");
        idle();

        manager.loadGame(host, "slot1");
        idle();
        assertEquals(200, json("loadGame").getInt("Code"));
        assertEquals("A", json("loadGame").getString("Data"));
        manager.loadGame(host, "slot2");
        idle();
        assertEquals("B", json("loadGame").getString("Data"));
    }

    @Test
    public void savesAndLoadsFailWithoutSignInOrSnapshot() throws Exception {
        // Without sign-in, both calls report -2.
        manager.saveGame(host, "none", "A");
        manager.loadGame(host, "none");
        idle();
        assertEquals(-2, json("saveGame").getInt("Code"));
        assertEquals(-2, json("loadGame").getInt("Code"));

        signIn();
        // Metadata of a name that was never saved, so results that carry it under the save and the
        // load request codes both report -1.
        SnapshotMetadata missing = new SnapshotMetadata("never-saved", null, 1);
        manager.onActivityResult(RC_SAVE_SNAPSHOT, Activity.RESULT_OK, new Intent().putExtra("snapshotmeta", missing));
        manager.onActivityResult(RC_LIST_SAVED_GAMES, Activity.RESULT_OK,
                new Intent().putExtra("com.google.android.gms.games.SNAPSHOT_METADATA", missing));
        idle();
        assertEquals(-1, json("saveGame").getInt("Code"));
        assertEquals(-1, json("loadGame").getInt("Code"));
    }

    @Test
    public void openConflictsResolveToNewestUpToRetryCap() throws Exception {
        signIn();
        manager.saveGame(host, "auto", "A");
        idle();
        // otherDevice commits a stale "C" over the version holding "B", so opening "auto" meets a
        // conflict; after the two loads the data read is C, the version committed last.
        conflictOn("auto", "B", "C", 1);
        manager.loadGame(host, "auto");
        idle();
        manager.loadGame(host, "auto");
        idle();
        assertEquals("C", json("loadGame").getString("Data"));

        // One more stale commit than MAX_SNAPSHOT_RESOLVE_RETRIES, so the manager stops resolving
        // and otherDevice still finds a conflict.
        conflictOn("auto", "D", "E", GoogleGameManager.MAX_SNAPSHOT_RESOLVE_RETRIES + 1);
        manager.loadGame(host, "auto");
        idle();
        assertTrue(otherDevice.open("auto", false).getResult().isConflict());
    }

    @Test
    public void pickedSaveResolvesConflictAndLoads() throws Exception {
        signIn();
        manager.saveGame(host, "pick", "A");
        idle();
        conflictOn("pick", "B", "C", 1);
        // The test reads the conflict itself to build the list the picker would be given.
        SnapshotsClient.SnapshotConflict conflict = otherDevice.open("pick", false).getResult().getConflict();
        ArrayList<SnapshotMetadata> saves = new ArrayList<>();
        // Row 0 is the conflict's own snapshot; picking it must load B and leave no conflict
        // behind.
        saves.add(conflict.getSnapshot().getMetadata());
        saves.add(conflict.getConflictingSnapshot().getMetadata());

        SelectSnapshotActivity picker = Robolectric.buildActivity(SelectSnapshotActivity.class,
                new Intent(host, SelectSnapshotActivity.class)
                        .putParcelableArrayListExtra("snapshotmetaList", saves)
                        .putExtra("conflictId", conflict.getConflictId())
                        .putExtra("retrycount", 1)).setup().get();
        // The list is the only view the picker set, so it is the first child of the content frame.
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());

        // The picker's result code and intent go in under RC_LOAD_SNAPSHOT, as a picker started
        // for a result would return them.
        manager.onActivityResult(RC_LOAD_SNAPSHOT, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        assertEquals("B", json("loadGame").getString("Data"));
        assertFalse(otherDevice.open("pick", false).getResult().isConflict());
    }

    @Test
    public void savedGamesPickerLoadsPickOrSavesNew() throws Exception {
        signIn();
        manager.saveGame(host, "listed", "L");
        idle();
        // showSnapshots must start the saved-games picker for a result under RC_LIST_SAVED_GAMES.
        manager.showSnapshots("Saves", true, true);
        idle();
        assertEquals(RC_LIST_SAVED_GAMES, shadowOf(host).getNextStartedActivityForResult().requestCode);

        // Metadata of the committed save, taken through otherDevice.
        SnapshotMetadata listed = otherDevice.open("listed", false).getResult().getData().getMetadata();
        manager.onActivityResult(RC_LIST_SAVED_GAMES, Activity.RESULT_OK,
                new Intent().putExtra("com.google.android.gms.games.SNAPSHOT_METADATA", listed));
        idle();
        assertEquals("L", json("loadGame").getString("Data"));

        // A picker answer that asks for a new save makes the manager save again: a second saveGame
        // message after the one for "listed", this time with code 200.
        manager.onActivityResult(RC_LIST_SAVED_GAMES, Activity.RESULT_OK,
                new Intent().putExtra("com.google.android.gms.games.SNAPSHOT_NEW", true));
        idle();
        assertEquals(2, unity("saveGame").size());
        assertEquals(200, json("saveGame").getInt("Code"));
    }

    @Test
    public void leaderboardScoreIsLoadedWithRank() throws Exception {
        signIn();
        manager.loadLeaderBoard("board", LeaderboardVariant.TIME_SPAN_WEEKLY);
        idle();
        // Before any score is submitted, the message is empty.
        assertEquals("", last("PlayerLeaderboardScore"));

        manager.submitLeaderBoardScore("board", 40);
        // A rival on the same board scores 90 over the player's 40, so the player's rank must be
        // 2.
        Games.getLeaderboardsClient(host, new GoogleSignInAccount("p2", "Rival", null, null)).submitScore("board", 90);
        manager.loadLeaderBoard("board", LeaderboardVariant.TIME_SPAN_WEEKLY);
        idle();
        JSONObject score = json("PlayerLeaderboardScore");
        assertEquals(40, score.getLong("RawScore"));
        assertEquals(2, score.getLong("Rank"));
        assertEquals("Player One", score.getString("DisplayName"));
    }

    @Test
    public void leaderboardScreensStartWithAllTimeFallback() {
        signIn();
        manager.showLeaderBoard();
        idle();
        // Both leaderboard screens use request code 1001.
        assertEquals(1001, shadowOf(host).getNextStartedActivityForResult().requestCode);

        // 7 is not a LeaderboardVariant time span, so the screen is started with
        // TIME_SPAN_ALL_TIME.
        manager.showLeaderBoard("board", 7);
        idle();
        ShadowActivity.IntentForResult shown = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(1001, shown.requestCode);
        assertEquals(LeaderboardVariant.TIME_SPAN_ALL_TIME, shown.intent.getIntExtra("timeSpan", -1));
    }

    @Test
    public void waitForClosedCompletesOnceSnapshotIsClosed() {
        // The coordinator is a process-wide singleton, so this test uses a name that no other test
        // here opens.
        SnapshotCoordinator coordinator = SnapshotCoordinator.getInstance();
        Task<SnapshotsClient.DataOrConflict<Snapshot>> open = coordinator.open(otherDevice, "wait", true);
        idle();
        Task<Result> closed = coordinator.waitForClosed("wait");
        idle();
        // The open returned a snapshot, so the name counts as open and the wait stays pending
        // until discardAndClose below.
        assertFalse(closed.isComplete());

        coordinator.discardAndClose(otherDevice, open.getResult().getData());
        idle();
        assertTrue(closed.isSuccessful());
    }

    /** Another device of the player commits over a version that changed after it opened it. */
    private void conflictOn(String name, String saved, String stale, int conflicts) {
        // Opens the name `conflicts` times before the manager saves, so each commit below writes
        // over a version that changed after its open; with 1 there is one open, then the manager
        // saves B, then the stale C is committed.
        List<Snapshot> opened = new ArrayList<>();
        for (int i = 0; i < conflicts; i++) {
            opened.add(otherDevice.open(name, false).getResult().getData());
        }
        manager.saveGame(host, name, saved);
        idle();
        for (Snapshot snapshot : opened) {
            snapshot.getSnapshotContents().writeBytes(stale.getBytes());
            otherDevice.commitAndClose(snapshot, new SnapshotMetadataChange.Builder().build());
        }
    }

    private void signIn() {
        // With no account remembered, type 1 shows the screen, so this signs player in through the
        // UI.
        answer(signInScreen(1), player);
    }

    /** Opens GoogleGameActivity as Android would, its manager a parcelled copy. */
    private GoogleGameActivity signInScreen(int type) {
        manager.loginSilently(host, type);
        idle();
        // A Parcel round trip, as Android makes with a new activity's intent, so the screen gets
        // its own copy of the manager rather than the test's object.
        Parcel parcel = Parcel.obtain();
        shadowOf(host).getNextStartedActivity().writeToParcel(parcel, 0);
        // Rewinds the parcel; without this, reading would start at the end of what was written.
        parcel.setDataPosition(0);
        Intent started = Intent.CREATOR.createFromParcel(parcel);
        return Robolectric.buildActivity(GoogleGameActivity.class, started).setup().get();
    }

    /** Plays the player on the sign-in screen: picks the account, or cancels with null. */
    private void answer(GoogleGameActivity screen, GoogleSignInAccount account) {
        // The intent the screen's manager started for sign-in; receiveResult hands the answer back
        // to the screen's onActivityResult.
        Intent signIn = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(signIn, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                account == null ? null : new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, account));
        idle();
    }

    private static void idle() {
        // idle() runs only the tasks due now; timeouts need idleFor, which advances the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> unity(String method) {
        // Unity messages appear in the log as "PottingMobile.<method> <message>"; for "loadGame",
        // the line "PottingMobile.loadGame {...}" gives "{...}".
        String prefix = "PottingMobile." + method + " ";
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(prefix)) {
                messages.add(item.msg.substring(prefix.length()));
            }
        }
        return messages;
    }

    private static String last(String method) {
        List<String> messages = unity(method);
        // Throws IndexOutOfBoundsException when no message was sent to the method.
        return messages.get(messages.size() - 1);
    }

    private static JSONObject json(String method) throws Exception {
        return new JSONObject(last(method));
    }
}
