/*
 * Handles Google Play Games sign-in, leaderboards and saved-game snapshots for a Unity game, and
 * reports each outcome to LoginUtils or through UnityPlayerBridge messages to the "PottingMobile"
 * object. Sign-in runs either silently through the cached GoogleSignInClient or through
 * GoogleGameActivity, and the hosting activity must forward its results to onActivityResult. A
 * successful connection stores the account in the static mSignedInAccount and builds the static
 * mSnapshotsClient. Save and load need that client and reply with Code -2 without it. Each
 * snapshot operation goes through SnapshotCoordinator: it waits until the same name is closed,
 * opens it, resolves conflicts by picking the newest version, and then commits or discards.
 * Parcelling carries only the account, the save name and the pending bytes.
 */
package com.solnevik.google;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.solnevik.core.UnityPlayerBridge;
import com.solnevik.core.utils.LogUtils;
import com.solnevik.core.utils.SPUtils;
import com.solnevik.login.LoginUtils;
import com.solnevik.statistics.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Context, sign-in client, timer, save name and pending bytes belong to each instance. The
 * account, snapshots client, loginType and overTime are static, so every instance sees the sign-in
 * made through any other instance.
 */
public class GoogleGameManager implements Parcelable {
    private final static String TAG = "GoogleGameManager";

    /**
     * onActivityResult dispatches on these request codes, so they must stay distinct from each
     * other, from TIME_OUT (9999), from RC_SAVED_GAMES (9009) and from the 1001 used for the
     * leaderboard screens.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_LIST_SAVED_GAMES = 9002;
    private static final int RC_SELECT_SNAPSHOT = 9003;
    private static final int RC_SAVE_SNAPSHOT = 9004;
    private static final int RC_LOAD_SNAPSHOT = 9005;

    /**
     * These are the Unity method names passed to UnityPlayerBridge.sendMsg for save and load
     * replies.
     */
    private static final String SAVE_GAME = "saveGame";
    private static final String LOAD_GAME = "loadGame";
    private static final String LOGIN_GAME = "loginGame";
    /**
     * This caps the recursive automatic conflict resolution in processSnapshotOpenResult. It is
     * also the retry count assumed when a result intent carries no "retrycount" extra.
     */
    static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 20;

    /**
     * onActivityResult treats this request code as a sign-in timeout and reports a login error for
     * it.
     */
    public static final int TIME_OUT = 9999;
    /**
     * This is the snapshot unique name opened when no usable metadata is given. saveGame, loadGame
     * and the snapshot picker results overwrite it.
     */
    private String currentSaveName = "snapshotTemp";

    /**
     * Holds the bytes most recently passed to saveSnapshot. A save resumed from the picker or from
     * conflict handling in onActivityResult writes these same bytes.
     */
    private byte[] data;

    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Only onAccountChanged sets this and onDisconnected clears it. While it is null, saveSnapshot
     * and loadFromSnapshot send Code -2 instead of touching Drive.
     */
    private static SnapshotsClient mSnapshotsClient;
    private Activity context;
    /**
     * Holds the last account that onConnected saw, or one restored from a parcel. The leaderboard
     * methods do nothing while it is null.
     */
    static GoogleSignInAccount mSignedInAccount = null;
    /**
     * Kept static because the silent sign-in failure listener reads it after loginSilently has
     * returned.
     */
    private static int loginType;
    /**
     * Sign-in timeout in seconds, set by loginConfig. A value of 0 or less starts no timer in
     * loginGame.
     */
    private static int overTime;
    /**
     * Request code for the native saved-games list that showSavedGamesUI starts.
     */
    private static final int RC_SAVED_GAMES = 9009;

    /**
     * Does nothing until loginGame or loginSilently has created the client. The returned task is
     * not observed.
     */
    public void revokeAccess(){
        if (mGoogleSignInClient != null){
            mGoogleSignInClient.revokeAccess();
        }
    }

    /**
     * Opens the interactive sign-in screen; the result comes back to onActivityResult under
     * RC_SIGN_IN. The client is created only once. Whichever of this method and loginSilently runs
     * first decides the scopes, and only this builder adds SCOPE_GAMES_LITE.
     */
    public void loginGame(Activity activity) {
        context = activity;
        if (mGoogleSignInClient == null) {
            mGoogleSignInClient = GoogleSignIn.getClient(activity,
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                            .requestScopes(Drive.SCOPE_APPFOLDER)
                            .requestScopes(Games.SCOPE_GAMES_LITE)
                            .requestEmail()
                            .requestProfile().build());
        }

        // 登录
        activity.startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
        // With a positive overTime, the timer runs for overTime seconds with one-second ticks; for
        // example, 30 gives 30000 ms. The RC_SIGN_IN branch of onActivityResult cancels it if
        // sign-in returns first.
        if (overTime > 0) {
            mCountDownTimer = new CountDownTimer(overTime * 1000L, 1000) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    try {
                        Log.e(TAG, "倒计时结束");
                        // When the timer expires, this manager is handed to
                        // GoogleGameActivity.finishActivity. Any Exception from that call is
                        // caught and dropped, so a late timer cannot crash the app.
                        GoogleGameActivity.finishActivity(activity, GoogleGameManager.this);
                    } catch (Exception ignored) {

                    }

                }
            }.start();
        }
    }

    /**
     * Holds only the timer from the most recent loginGame, so that the RC_SIGN_IN result can
     * cancel it.
     */
    private CountDownTimer mCountDownTimer;

    /**
     * The timeout only affects sign-ins started after this call, because loginGame reads overTime
     * when it starts.
     */
    public void loginConfig(int time) {
        overTime = time;
    }

    /**
     * Uses type 0: silent sign-in first, and the sign-in UI only when Google reports that sign-in
     * is required.
     */
    public void loginSilently(Activity activity) {
        loginSilently(activity, 0);
    }

    /**
     * The type selects the flow. 1 always shows the sign-in UI. 2 shows it unless SPUtils holds a
     * non-empty value under the TAG key, and otherwise signs in silently. 3 is silent only. 4 is
     * silent, then the UI on any failure. 0 is silent, then the UI only for SIGN_IN_REQUIRED. Any
     * other value behaves like 3.
     */
    public void loginSilently(Activity activity, int type) {
        // Stored statically because the asynchronous failure listener below decides its fallback
        // from this value.
        loginType = type;
        context = activity;
        if (loginType == 1) {
            Log.d(TAG, "loginType=1: 显示登录");
            GoogleGameActivity.loginGame(activity, this);
            return;
        } else if (loginType == 2) {
            Log.d(TAG, "loginType=2: 本地存储是否登录状态，未登录去显示登录；登录过静默登录");
            // Reads the account id that onConnected saves under the TAG key. An empty value means
            // no account has connected on this device through this path, so the UI is shown
            // instead of a silent attempt.
            String accountId = SPUtils.getInstance().getString(TAG, "");
            if (TextUtils.isEmpty(accountId)) {
                GoogleGameActivity.loginGame(activity, this);
                return;
            }
        } else if (loginType == 3) {
            Log.d(TAG, "loginType=3: 静默登录");
        } else if (loginType == 4) {
            Log.d(TAG, "loginType=4: 先静默登录，失败去显示登录");
        } else if (loginType == 0) {
            Log.d(TAG, "loginType=0: 先静默登录，登录失效去显示登录");
        }

        // A client built here lacks SCOPE_GAMES_LITE. If loginGame already built one, that client
        // is reused as it is.
        if (mGoogleSignInClient == null) {
            mGoogleSignInClient = GoogleSignIn.getClient(activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestScopes(Drive.SCOPE_APPFOLDER)
                    .requestEmail()
                    .requestProfile()
                    .build());
        }

        // On success only the complete listener does work, and it calls onConnected. On failure
        // both listeners run: the complete listener clears mSnapshotsClient, and the failure
        // listener picks a fallback.
        mGoogleSignInClient.silentSignIn()
                .addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInSilently(): success");
                            onConnected(task.getResult());
                        } else {
                            Log.d(TAG, "signInSilently(): failure", task.getException());
                            onDisconnected();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A cached last signed-in account still counts as connected, even though
                        // the silent attempt failed.
                        GoogleSignInAccount alreadyLoggedIn = GoogleSignIn.getLastSignedInAccount(activity);
                        if (alreadyLoggedIn != null) {
                            onConnected(alreadyLoggedIn);
                        } else if (((ApiException) e).getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED && loginType == 0) {
                            GoogleGameActivity.loginGame(activity, GoogleGameManager.this);
                        } else if (loginType == 4) {
                            GoogleGameActivity.loginGame(activity, GoogleGameManager.this);
                        } else {
                            LoginUtils.getLoginError("GoogleGame登录获取用户信息失败", 2);
                        }
                    }
                });
    }

    /**
     * Encodes the text with the platform default charset, which matches the new String(bytes)
     * decoding in loadFromSnapshot. The result reaches Unity under the saveGame method as Code
     * 200, -1 or -2.
     */
    public void saveGame(Activity activity, String saveName, String data) {
        this.context = activity;
        this.currentSaveName = saveName;
        byte[] bytes = data.getBytes();
        saveSnapshot(null, bytes);
    }

    /**
     * Opens the snapshot by name because the metadata passed is null. The contents reach Unity
     * under the loadGame method.
     */
    public void loadGame(Activity activity, String saveName) {
        this.context = activity;
        this.currentSaveName = saveName;
        loadFromSnapshot(null);
    }

    /**
     * Does nothing, and sends no reply, without a context and a signed-in account. A timeSpan
     * outside all-time, weekly and daily falls back to all-time; for example, 5 becomes
     * TIME_SPAN_ALL_TIME.
     */
    public void loadLeaderBoard(String leaderboardId, int timeSpan) {
        if (context != null) {
            GoogleSignInAccount account = mSignedInAccount;
            if (account != null) {
                if (timeSpan != LeaderboardVariant.TIME_SPAN_ALL_TIME &&
                        timeSpan != LeaderboardVariant.TIME_SPAN_WEEKLY &&
                        timeSpan != LeaderboardVariant.TIME_SPAN_DAILY) {
                    timeSpan = LeaderboardVariant.TIME_SPAN_ALL_TIME;
                }
                Games.getLeaderboardsClient(context, account)
                        .loadCurrentPlayerLeaderboardScore(leaderboardId, timeSpan,
                                LeaderboardVariant.COLLECTION_PUBLIC)
                        .addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardScore>>() {
                            @Override
                            public void onComplete(@NonNull Task<AnnotatedData<LeaderboardScore>> task) {
                                try {
                                    // getResult throws when the task failed. The outer catch
                                    // swallows that exception, and the failure listener sends the
                                    // empty reply.
                                    if (task.getResult() != null) {
                                        LeaderboardScore score = task.getResult().get();
                                        if (score != null) {
                                            JSONObject object = new JSONObject();
                                            try {
                                                object.put("DisplayRank", score.getDisplayRank());
                                                object.put("DisplayScore", score.getDisplayScore());
                                                object.put("Rank", score.getRank());
                                                object.put("RawScore", score.getRawScore());
                                                object.put("DisplayName", score.getScoreHolderDisplayName());
                                                object.put("IconImageUrl", score.getScoreHolderIconImageUrl());
                                                LogUtils.e("PlayerLeaderboardScore", object.toString());
                                                // Unity receives a JSON object with the rank, score
                                                // and holder fields. An empty string is sent
                                                // whenever no score could be produced.
                                                UnityPlayerBridge.sendMsg("PottingMobile", "PlayerLeaderboardScore", object.toString());
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                UnityPlayerBridge.sendMsg("PottingMobile", "PlayerLeaderboardScore", "");
                                            }
                                        } else {
                                            UnityPlayerBridge.sendMsg("PottingMobile", "PlayerLeaderboardScore", "");
                                        }
                                    } else {
                                        UnityPlayerBridge.sendMsg("PottingMobile", "PlayerLeaderboardScore", "");
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                UnityPlayerBridge.sendMsg("PottingMobile", "PlayerLeaderboardScore", "");
                                handleException(e, "");
                            }
                        });
            }
        }
    }

    /**
     * Opens the list of all leaderboards. Request code 1001 matches no branch in onActivityResult,
     * so closing the screen triggers nothing here.
     */
    public void showLeaderBoard() {
        if (context != null) {
            GoogleSignInAccount account = mSignedInAccount;
            if (account != null) {
                Games.getLeaderboardsClient(context, account)
                        .getAllLeaderboardsIntent()
                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {
                                context.startActivityForResult(intent, 1001);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                handleException(e, context.getString(R.string.leaderboards_exception));
                            }
                        });
            }
        }
    }

    /**
     * Normalises the time span the same way as loadLeaderBoard before opening one leaderboard's
     * screen.
     */
    public void showLeaderBoard(String leaderboardId, int timeSpan) {
        if (context != null) {
            GoogleSignInAccount account = mSignedInAccount;
            if (account != null) {
                if (timeSpan != LeaderboardVariant.TIME_SPAN_ALL_TIME &&
                        timeSpan != LeaderboardVariant.TIME_SPAN_WEEKLY &&
                        timeSpan != LeaderboardVariant.TIME_SPAN_DAILY) {
                    timeSpan = LeaderboardVariant.TIME_SPAN_ALL_TIME;
                }
                Games.getLeaderboardsClient(context, account)
                        .getLeaderboardIntent(leaderboardId, timeSpan, LeaderboardVariant.COLLECTION_PUBLIC)
                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {
                                context.startActivityForResult(intent, 1001);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                handleException(e, context.getString(R.string.leaderboards_exception));
                            }
                        });
            }
        }
    }

    /**
     * Submits the score without waiting; no result or error is reported. The call is skipped
     * without a context or an account.
     */
    public void submitLeaderBoardScore(String leaderboardId, long score) {
        if (context != null) {
            GoogleSignInAccount account = mSignedInAccount;
            if (account != null) {
                Games.getLeaderboardsClient(context, account).submitScore(leaderboardId, score);
            }
        }
    }

    /**
     * Clears only the snapshots client. mSignedInAccount keeps its value, so the leaderboard
     * methods still see an account.
     */
    private void onDisconnected() {
        Log.d(TAG, "onDisconnected()");
        mSnapshotsClient = null;
    }

    /**
     * Attaches Games popups to the activity's window, sends the profile to LoginUtils as type 2,
     * and saves the account id under TAG for loginType 2. A null account produces a login error
     * instead.
     */
    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        Log.d(TAG, "onConnected(): connected to Google APIs");
        if (googleSignInAccount != null) {
            Games.getGamesClient(context, googleSignInAccount).setViewForPopups(context.getWindow().getDecorView());
            Log.e(TAG, googleSignInAccount.getEmail() + googleSignInAccount.getDisplayName() + googleSignInAccount.getId() + googleSignInAccount.getPhotoUrl());
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("id", googleSignInAccount.getId());
                jsonObject.put("name", googleSignInAccount.getDisplayName());
                jsonObject.put("email", googleSignInAccount.getEmail());
                jsonObject.put("picture", googleSignInAccount.getPhotoUrl());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LoginUtils.getLoginSuccess(jsonObject, 2);
            SPUtils.getInstance().put(TAG, googleSignInAccount.getId());
        } else {
            LoginUtils.getLoginError("GoogleGame登录获取用户信息失败", 2);
        }
        // The comparison is by reference. The snapshots client is rebuilt only when a different
        // account object arrives.
        if (mSignedInAccount != googleSignInAccount) {
            mSignedInAccount = googleSignInAccount;
            onAccountChanged(googleSignInAccount);
        }
    }

    /**
     * Binds the static snapshots client to the current context and account. Every snapshot open,
     * commit and discard in this class uses this client, apart from processSnapshotOpenResult and
     * showSavedGamesUI.
     */
    private void onAccountChanged(GoogleSignInAccount account) {
        mSnapshotsClient = Games.getSnapshotsClient(context, account);
    }

    /**
     * Shows up to 5 saves under the given title, with creation and deletion switched by the flags.
     * The choice comes back under RC_LIST_SAVED_GAMES. mSnapshotsClient must already be set by a
     * successful sign-in.
     */
    public void showSnapshots(String title, boolean newSnap, boolean delete) {
        // A failure is logged through handleException. A success opens the picker, whose choice
        // onActivityResult handles under RC_LIST_SAVED_GAMES.
        SnapshotCoordinator.getInstance().getSelectSnapshotIntent(mSnapshotsClient,
                title, newSnap, delete, 5).addOnCompleteListener(
                task -> {
                    if (task.isSuccessful()) {
                        context.startActivityForResult(task.getResult(), RC_LIST_SAVED_GAMES);
                    } else {
                        handleException(task.getException(), context.getString(R.string.show_snapshots_error));
                    }
                }
        );
    }

    /**
     * The hosting activity must forward its results here. resolveSnapshotConflict also calls this
     * method directly, with a made-up intent that carries only "snapshotmeta".
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only reports the timeout; the countdown timer is not cancelled on this path.
        if (requestCode == TIME_OUT) {//超时
            LoginUtils.getLoginError("GoogleGame登录获取用户信息超时", 2);
        } else if (requestCode == RC_SIGN_IN) {
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            // On success and on ApiException alike, the activity held in context is finished after
            // the result has been handed on.
            Task<GoogleSignInAccount> task =
                    GoogleSignIn.getSignedInAccountFromIntent(intent);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                onConnected(account);
                if (context != null) {
                    context.finish();
                }

            } catch (ApiException apiException) {
                // The message is only written to the log, and only when the exception had no
                // message of its own.
                String message = apiException.getMessage();
                if (message == null || message.isEmpty()) {
                    message = "There was an issue with sign in. Please try again later";
                    LogUtils.e(message);
                }
                onDisconnected();

                LoginUtils.getLoginError("GoogleGame登录获取用户信息失败", 2);
                if (context != null) {
                    context.finish();
                }
            }
        } else if (requestCode == RC_LIST_SAVED_GAMES) {
            // The picker returns either the metadata of an existing save or a flag asking for a
            // new one. Any other intent is ignored.
            if (intent != null) {
                if (intent.hasExtra("com.google.android.gms.games.SNAPSHOT_METADATA")) {
                    // Load a snapshot.
                    SnapshotMetadata snapshotMetadata =
                            intent.getParcelableExtra("com.google.android.gms.games.SNAPSHOT_METADATA");
                    // Updating the name makes later opens by name, such as saveGame, target the
                    // chosen save.
                    currentSaveName = snapshotMetadata.getUniqueName();

                    loadFromSnapshot(snapshotMetadata);
                } else if (intent.hasExtra("com.google.android.gms.games.SNAPSHOT_NEW")) {
                    // Create a new snapshot named with the current time
                    currentSaveName = "snapshotTemp-" + Long.toString(System.currentTimeMillis());

                    // The new name is "snapshotTemp-" plus the current milliseconds; for example,
                    // 1234 ms gives "snapshotTemp-1234". The bytes written are the ones kept from
                    // the last saveSnapshot.
                    saveSnapshot(null, data);
                }
            }
        } else if (requestCode == RC_SELECT_SNAPSHOT) {
            // Load a snapshot.
            Log.d(TAG, "Selected a snapshot!");
            // Acts only on RESULT_OK with metadata under "snapshotmeta". A cancel is silently
            // ignored.
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null && intent.hasExtra("snapshotmeta")) {
                    SnapshotMetadata snapshotMetadata =
                            intent.getParcelableExtra("snapshotmeta");
                    currentSaveName = snapshotMetadata.getUniqueName();
                    Log.d(TAG, "ok - loading " + currentSaveName);

                    loadFromSnapshot(snapshotMetadata);
                } else {
                    Log.w(TAG, "Expected snapshot metadata but found none.");
                }
            }
        } else if (requestCode == RC_LOAD_SNAPSHOT) {
            Log.d(TAG, "Loading a snapshot resultCode = " + resultCode);
            if (resultCode == Activity.RESULT_OK &&
                    intent != null && intent.hasExtra("snapshotmeta")) {
                // Without a "conflictId" extra, the plain load path runs. A missing "retrycount"
                // extra is treated as the maximum.
                String conflictID = intent.getStringExtra("conflictId");
                int retryCount = intent.getIntExtra("retrycount",
                        GoogleGameManager.MAX_SNAPSHOT_RESOLVE_RETRIES);

                SnapshotMetadata meta = intent.getParcelableExtra(
                        "snapshotmeta");

                if (conflictID == null) {
                    // just load the selected meta
                    loadFromSnapshot(meta);
                } else {
                    // resolve the selected conflictID and get back into activityResult with
                    // snapshotmetadata
                    Log.d(TAG, "resolving " + meta);
                    // Resolution re-enters this method under the same request code with fresh
                    // metadata and no conflict id, which then loads normally.
                    resolveSnapshotConflict(requestCode, conflictID, retryCount, meta);
                }
            }
        } else if (requestCode == RC_SAVE_SNAPSHOT) {
            // Mirrors the load branch, but ends by saving the bytes kept in data to the selected
            // snapshot.
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null && intent.hasExtra("snapshotmeta")) {
                    String conflictID = intent.getStringExtra("conflictId");
                    int retryCount = intent.getIntExtra("retrycount",
                            GoogleGameManager.MAX_SNAPSHOT_RESOLVE_RETRIES);

                    SnapshotMetadata meta = intent.getParcelableExtra(
                            "snapshotmeta");

                    if (conflictID == null) {
                        // just save to the selected meta
                        saveSnapshot(meta, data);
                    } else {
                        // resolve the selected conflictID and get back into activityResult with
                        // snapshotmetadata
                        Log.d(TAG, "resolving " + meta);
                        // Resolution calls back into this branch without a conflict id, which then
                        // saves normally.
                        resolveSnapshotConflict(requestCode, conflictID, retryCount, meta);
                    }
                }
            }
        }
    }

    /**
     * Uses the last account stored by GoogleSignIn rather than mSignedInAccount. It shows at most
     * 5 saves and allows adding and deleting. A failure to build the intent is not handled.
     */
    private void showSavedGamesUI() {
        SnapshotsClient snapshotsClient = Games.getSnapshotsClient(context, GoogleSignIn.getLastSignedInAccount(context));
        int maxNumberOfSavedGamesToShow = 5;

        Task<Intent> intentTask = snapshotsClient.getSelectSnapshotIntent(
                "See My Saves", true, true, maxNumberOfSavedGamesToShow);

        intentTask.addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                context.startActivityForResult(intent, RC_SAVED_GAMES);
            }
        });
    }

    /**
     * Stores the bytes first, so a save resumed later through onActivityResult writes the same
     * data. Without a snapshots client, it sends Code -2 and stops.
     */
    void saveSnapshot(SnapshotMetadata meta, final byte[] data) {
        this.data = data;
        if (mSnapshotsClient == null) {
            UnityPlayerBridge.sendMsg("PottingMobile", SAVE_GAME, "{\"Code\":-2,\"Msg\":\"google game未登录\"}");
            handleException(new NullPointerException(), context.getString(R.string.write_snapshot_error));
            return;
        }
        Task<SnapshotsClient.DataOrConflict<Snapshot>> task = waitForClosedAndOpen(meta);

        task.addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                                       @Override
                                       public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                                           SnapshotsClient.DataOrConflict<Snapshot> result;
                                           try {
                                               // getResult throws when the open failed. That case
                                               // sends Code -1 and ends the save here.
                                               result = task.getResult();
                                           } catch (Exception e) {
                                               e.printStackTrace();
                                               UnityPlayerBridge.sendMsg("PottingMobile", SAVE_GAME, "{\"Code\":-1,\"Msg\":\"存档失败\"}");
                                               handleException(task.getException(), context.getString(R.string.write_snapshot_error));
                                               return;
                                           }
                                           // A null result means a conflict was handed to
                                           // asynchronous resolution. This save then stops without
                                           // sending any Unity message.
                                           Snapshot snapshot = processOpenDataOrConflict(RC_SAVE_SNAPSHOT, result, 0);
                                           if (snapshot == null) {
                                               return;
                                           }
                                           Log.d(TAG, "Writing data to snapshot: " + snapshot.getMetadata().getUniqueName());
                                           // The write commits and closes through the coordinator.
                                           // Unity gets Code 200 on success and Code -1 otherwise.
                                           writeSnapshot(snapshot, data).addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                                               @Override
                                               public void onComplete(@NonNull Task<SnapshotMetadata> task) {
                                                   if (task.isSuccessful()) {
                                                       Log.i(TAG, "Snapshot saved!");
                                                       UnityPlayerBridge.sendMsg("PottingMobile", SAVE_GAME, "{\"Code\":200,\"Msg\":\"存档成功\"}");
                                                   } else {
                                                       UnityPlayerBridge.sendMsg("PottingMobile", SAVE_GAME, "{\"Code\":-1,\"Msg\":\"存档失败\"}");
                                                       handleException(task.getException(), context.getString(R.string.write_snapshot_error));
                                                   }
                                               }
                                           });
                                       }
                                   }
        ).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                UnityPlayerBridge.sendMsg("PottingMobile", SAVE_GAME, "{\"Code\":-1,\"Msg\":\"存档失败\"}");
                handleException(e, context.getString(R.string.write_snapshot_error));
            }
        });
    }

    /**
     * Without a conflict, returns the opened snapshot. With a conflict, it starts automatic
     * resolution and returns null at once. The resolved snapshot is not passed back, because the
     * completion listener is empty. The count is raised before the hand-off, so the first
     * resolution runs with 1.
     */
    Snapshot processOpenDataOrConflict(int requestCode,
                                       SnapshotsClient.DataOrConflict<Snapshot> result, int retryCount) {
        retryCount++;
        if (!result.isConflict()) {
            return result.getData();
        }
        Log.i(TAG, "Open resulted in a conflict!");
        processSnapshotOpenResult(result, retryCount).addOnCompleteListener(new OnCompleteListener<Snapshot>() {
            @Override
            public void onComplete(@NonNull Task<Snapshot> task) {

            }
        });
        return null;
    }

    /**
     * Resolves conflicts recursively, picking the newer of the two snapshots each time. For
     * example, timestamps of 1000 and 2000 pick the one modified at 2000. Starting from 1, at most
     * 20 resolveConflict calls happen before the chain fails. This step uses a fresh client built
     * from the last signed-in account, not mSnapshotsClient.
     */
    private Task<Snapshot> processSnapshotOpenResult(SnapshotsClient.DataOrConflict<Snapshot> result, final int retryCnt) {
        if (!result.isConflict()) {
            // Wraps the data in an already completed task, so that callers handle both the plain
            // and the resolved outcome as a Task.
            TaskCompletionSource<Snapshot> source = new TaskCompletionSource<>();
            source.setResult(result.getData());
            return source.getTask();
        }

        // There was a conflict.  Try resolving it.
        SnapshotsClient.SnapshotConflict conflict = result.getConflict();
        Snapshot snapshot = conflict.getSnapshot();
        Snapshot conflictSnapshot = conflict.getConflictingSnapshot();
        // Resolve between conflicts by selecting the newest of the conflicting snapshots.
        Snapshot resolvedSnapshot = snapshot;

        if (snapshot.getMetadata().getLastModifiedTimestamp()
                < conflictSnapshot.getMetadata().getLastModifiedTimestamp()) {
            // On equal timestamps, the original snapshot is kept.
            resolvedSnapshot = conflictSnapshot;
        }

        return Games.getSnapshotsClient(context, GoogleSignIn.getLastSignedInAccount(context))
                .resolveConflict(conflict.getConflictId(), resolvedSnapshot)
                .continueWithTask(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>,
                        Task<Snapshot>>() {
                    @Override
                    public Task<Snapshot> then(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
                            throws Exception {
                        if (retryCnt < MAX_SNAPSHOT_RESOLVE_RETRIES) {
                            // Recurse to process the next result.
                            return processSnapshotOpenResult(task.getResult(), retryCnt + 1);
                        } else {
                            throw new Exception("Could not resolve snapshot conflicts");
                        }
                    }
                });
    }

    /**
     * Opens SelectSnapshotActivity with frozen metadata copies, the conflict id and the retry
     * count. The choice comes back to onActivityResult under the given request code, and the
     * "conflictId" extra there selects the resolution path.
     */
    private void selectSnapshotItem(int requestCode,
                                    ArrayList<Snapshot> snapshots, String unresolvedConflict, int retryCnt) {
        ArrayList<SnapshotMetadata> asList = new ArrayList<>(snapshots.size());
        for (Snapshot snapshot : snapshots) {
            asList.add(snapshot.getMetadata().freeze());
        }

        Intent conflictResolution = new Intent(context, SelectSnapshotActivity.class);
        conflictResolution.putParcelableArrayListExtra("snapshotmetaList", asList);
        conflictResolution.putExtra("conflictId", unresolvedConflict);
        conflictResolution.putExtra("retrycount", retryCnt);
        Log.d(TAG, "Starting activity to select snapshot");
        context.startActivityForResult(conflictResolution, requestCode);
    }

    /**
     * The bytes replace the snapshot contents. The description records when the change was made.
     * Committing through the coordinator lets a later waitForClosed on this name complete.
     */
    private Task<SnapshotMetadata> writeSnapshot(Snapshot snapshot, byte[] toWrite) {
        snapshot.getSnapshotContents().writeBytes(toWrite);
        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                .setDescription("Modified data at: " + Calendar.getInstance().getTime())
                .build();
        return SnapshotCoordinator.getInstance().commitAndClose(mSnapshotsClient, snapshot,
                metadataChange);
    }

    /**
     * Reopens the selected metadata and resolves the conflict with that snapshot. If the result is
     * free of conflicts, it is fed back into onActivityResult. A further conflict is passed again
     * to automatic resolution through processOpenDataOrConflict.
     */
    private Task<SnapshotsClient.DataOrConflict<Snapshot>> resolveSnapshotConflict(final int requestCode,
                                                                                   final String conflictId,
                                                                                   final int retryCount,
                                                                                   SnapshotMetadata meta) {
        Log.i(TAG, "Resolving conflict retry count = " + retryCount
                + " conflictid = " + conflictId);
        Task<SnapshotsClient.DataOrConflict<Snapshot>> task = waitForClosedAndOpen(meta);

        task = task.continueWithTask(
                new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<SnapshotsClient.DataOrConflict<Snapshot>>>() {
                    @Override
                    public Task<SnapshotsClient.DataOrConflict<Snapshot>> then(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {

                        // This is the opened snapshot whose contents will settle the conflict.
                        Snapshot snapshot = task.getResult().getData();

                        return SnapshotCoordinator.getInstance().resolveConflict(mSnapshotsClient,
                                conflictId, snapshot)
                                .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                                    @Override
                                    public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                                        if (!task.isSuccessful()) {
                                            String message =
                                                    "There was a problem opening a file for resolving the conflict!";
                                            handleException(task.getException(), message);
                                            return;
                                        }
                                        Snapshot snapshot = processOpenDataOrConflict(requestCode,
                                                task.getResult(),
                                                retryCount);

                                        Log.d(TAG, "resolved snapshot conflict - snapshot is "
                                                + snapshot);

                                        if (snapshot != null) {
                                            // The intent only carries the frozen "snapshotmeta"
                                            // extra; onActivityResult reads nothing else from it.
                                            Intent i = new Intent("");
                                            i.putExtra("snapshotmeta",
                                                    snapshot.getMetadata().freeze());
                                            onActivityResult(requestCode, Activity.RESULT_OK, i);
                                        }
                                    }
                                });
                    }
                });

        return task;
    }

    /**
     * Without a snapshots client, it sends Code -2. Otherwise it opens the snapshot, sends
     * {"Code":200,"Data":contents}, or Code -1 with a message in Data on error, and then discards
     * the snapshot.
     */
    void loadFromSnapshot(SnapshotMetadata meta) {
        if (mSnapshotsClient == null) {
            UnityPlayerBridge.sendMsg("PottingMobile", LOAD_GAME, "{\"Code\":-2,\"Msg\":\"google game未登录\"}");
            handleException(new NullPointerException(), context.getString(R.string.write_snapshot_error));
            return;
        }

        Task<SnapshotsClient.DataOrConflict<Snapshot>> task = waitForClosedAndOpen(meta);

        task.addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
            @Override
            public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict) {
                Snapshot snapshot = processOpenDataOrConflict(RC_LOAD_SNAPSHOT,
                        dataOrConflict, 0);

                if (snapshot == null) {
                    // No snapshot was returned and no error was thrown.
                    // This means that a conflict could not be resolved automatically.
                    Log.w(TAG, "Conflict was not resolved automatically, waiting for user to"
                            + " resolve.");
                } else {
                    try {
                        // Decoding uses the platform default charset, matching the getBytes call
                        // in saveGame.
                        String contents = new String(snapshot.getSnapshotContents().readFully());
                        JSONObject object = new JSONObject();
                        object.put("Code", 200);
                        object.put("Data", contents);
                        UnityPlayerBridge.sendMsg("PottingMobile", LOAD_GAME, object.toString());
                        Log.i(TAG, "Snapshot loaded:" + object.toString());
                    } catch (IOException | JSONException e) {
                        Log.e(TAG, "Error while reading snapshot contents: " + e.getMessage());
                        UnityPlayerBridge.sendMsg("PottingMobile", LOAD_GAME, "{\"Code\":-1,\"Data\":\"拉取存档失败\"}");
                    }
                }
                // The discard also runs when snapshot is null. Discarding closes the snapshot, so
                // a later waitForClosed on the same name can complete.
                SnapshotCoordinator.getInstance().discardAndClose(mSnapshotsClient, snapshot)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                handleException(e, "There was a problem discarding the snapshot!");
                            }
                        });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "Error while reading snapshot contents: " + e.getMessage());
                UnityPlayerBridge.sendMsg("PottingMobile", LOAD_GAME, "{\"Code\":-1,\"Data\":\"拉取存档失败\"}");
            }
        });
    }

    /**
     * Uses the name from the metadata when it has a unique name, and currentSaveName otherwise.
     * The open by name passes true as its third argument.
     */
    private Task<SnapshotsClient.DataOrConflict<Snapshot>> waitForClosedAndOpen(
            final SnapshotMetadata snapshotMetadata) {
        final boolean useMetadata = snapshotMetadata != null
                && snapshotMetadata.getUniqueName() != null;

        if (useMetadata) {
            Log.i(TAG, "Opening snapshot using metadata: " + snapshotMetadata);
        } else {
            Log.i(TAG, "Opening snapshot using currentSaveName: " + currentSaveName);
        }

        final String saveName =
                useMetadata ? snapshotMetadata.getUniqueName() : currentSaveName;

        Task<Result> waitForClose = SnapshotCoordinator.getInstance().waitForClosed(saveName)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        handleException(e,
                                "There was a problem waiting for the file to close!");
                    }
                });

        // continueWithTask runs even when waitForClose failed. That failure has already been
        // logged above, and the open is attempted anyway.
        return waitForClose.continueWithTask(new Continuation<Result, Task<SnapshotsClient.DataOrConflict<Snapshot>>>() {
            @Override
            public Task<SnapshotsClient.DataOrConflict<Snapshot>> then(@NonNull Task<Result> task) throws Exception {
                Task<SnapshotsClient.DataOrConflict<Snapshot>> openTask = useMetadata
                        ? SnapshotCoordinator.getInstance()
                        .open(mSnapshotsClient, snapshotMetadata)
                        : SnapshotCoordinator.getInstance()
                        .open(mSnapshotsClient, saveName, true);

                // The listener only logs, with a message chosen by whether metadata or a name was
                // used. The returned task still fails, so callers see the error.
                return openTask.addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                String message = useMetadata ?
                                        context.getString(R.string.error_opening_metadata)
                                        : context.getString(R.string.error_opening_filename);
                                handleException(e, message);
                            }
                        });
            }
        });
    }

    /**
     * A non-ApiException counts as status 0. Every failure is logged with its status; the three
     * snapshot statuses below also produce a specific log line. context must be set, since
     * getString is called on every path.
     */
    private void handleException(Exception e, String details) {
        int status = 0;

        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            status = apiException.getStatusCode();
        }

        // The formatted resource receives the details, the numeric status and the exception, in
        // that order.
        Log.e(TAG, context.getString(R.string.status_exception_error, details, status, e));

        // Snapshot not found
        if (status == 26570) {
            Log.i(TAG, "Error: Snapshot not found");
        // Snapshot contents unavailable
        } else if (status == 26572) {
            Log.i(TAG, "Error: Snapshot contents unavailable");
        // Snapshot folder unavailable
        } else if (status == 26575) {
            Log.i(TAG, "Error: Snapshot folder unavailable");
        }
    }

    /**
     * Reads the fields in the same order writeToParcel writes them. Assigning the static account
     * here replaces it for every instance. Context, client and timer are not restored and start
     * out null.
     */
    protected GoogleGameManager(Parcel in) {
        mSignedInAccount = in.readParcelable(GoogleSignInAccount.class.getClassLoader());
        currentSaveName = in.readString();
        data = in.createByteArray();
    }

    /**
     * A manager made this way has no context, so context-dependent methods skip work, or need
     * loginGame, loginSilently, saveGame or loadGame to set it first.
     */
    public GoogleGameManager() {
    }

    /**
     * Rebuilds managers from parcels through the protected constructor, which also resets the
     * shared static account.
     */
    public static final Creator<GoogleGameManager> CREATOR = new Creator<GoogleGameManager>() {
        @Override
        public GoogleGameManager createFromParcel(Parcel in) {
            return new GoogleGameManager(in);
        }

        @Override
        public GoogleGameManager[] newArray(int size) {
            return new GoogleGameManager[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0 is the right content flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay in step with the Parcel constructor: account, save name, then
        // bytes.
        dest.writeParcelable(mSignedInAccount, flags);
        dest.writeString(currentSaveName);
        dest.writeByteArray(data);
    }
}
