package com.solnevik.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hosts the sign-in UI for GoogleGameManager. It is started with the manager in its intent, shows
 * nothing of its own, and is closed by the manager once sign-in answers, or here on a timeout.
 */
public class GoogleGameActivity extends Activity {
    private static final String EXTRA_MANAGER = "GoogleGameManager";

    private GoogleGameManager manager;

    public static void loginGame(Activity activity, GoogleGameManager manager) {
        activity.startActivity(new Intent(activity, GoogleGameActivity.class).putExtra(EXTRA_MANAGER, manager));
    }

    /**
     * The sign-in never answered in time: reports TIME_OUT through the manager and closes the
     * activity.
     */
    public static void finishActivity(Activity activity, GoogleGameManager manager) {
        manager.onActivityResult(GoogleGameManager.TIME_OUT, Activity.RESULT_CANCELED, null);
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = getIntent().getParcelableExtra(EXTRA_MANAGER);
        manager.loginGame(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        manager.onActivityResult(requestCode, resultCode, data);
    }
}
