/*
 * Builds a plain list with one row per snapshot passed in, showing its unique name over its
 * description. A tap hands the tapped snapshot back to the caller, together with the conflict id
 * and retry count copied unchanged from the starting intent.
 */
package com.solnevik.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.games.snapshot.SnapshotMetadata;

import java.util.ArrayList;

/**
 * Lets the player pick one of the saves in "snapshotmetaList". The pick finishes with RESULT_OK,
 * that "snapshotmeta" and the "conflictId" and "retrycount" it was given; back cancels.
 */
public class SelectSnapshotActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list extra is required: without it snapshots is null and size() below throws.
        ArrayList<SnapshotMetadata> snapshots = getIntent().getParcelableArrayListExtra("snapshotmetaList");
        ArrayList<String> items = new ArrayList<>(snapshots.size());
        for (SnapshotMetadata snapshot : snapshots) {
            items.add(snapshot.getUniqueName() + "\n" + snapshot.getDescription());
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        // position indexes snapshots directly, because items was built from it in the same order.
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent result = new Intent();
            result.putExtra("snapshotmeta", snapshots.get(position));
            result.putExtra("conflictId", getIntent().getStringExtra("conflictId"));
            // A caller that gave no retry count gets the manager's MAX_SNAPSHOT_RESOLVE_RETRIES
            // back.
            result.putExtra("retrycount", getIntent().getIntExtra("retrycount",
                    GoogleGameManager.MAX_SNAPSHOT_RESOLVE_RETRIES));
            setResult(RESULT_OK, result);
            finish();
        });
        setContentView(list);
    }
}
