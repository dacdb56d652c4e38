// Stand-in for Play Games' saved games (Google Play services is not served here). Saves live in
// memory for the process, by unique name. Each version is stamped with a strictly increasing time,
// which also tells versions apart. A commit over a version that changed after it was opened is kept
// as a conflict; every open of that name returns the oldest such conflict until resolveConflict
// stores the chosen side.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SnapshotsClient {
    private static final String ACTION_SELECT_SNAPSHOT = "com.google.android.gms.games.SHOW_SELECT_SNAPSHOT";
    /** Play Games' status code for a saved game that does not exist. */
    static final int STATUS_SNAPSHOT_NOT_FOUND = 26570;

    /**
     * Unlike Play Games, which stores saves on its servers under the player's account, nothing
     * here outlives the process.
     */
    private static final Map<String, Saved> SAVES = new HashMap<>();
    private static long lastStamp;

    private static class Saved {
        Snapshot current;
        final List<Snapshot> conflicts = new ArrayList<>();
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound) {
        Saved saved = SAVES.get(name);
        if (saved == null) {
            if (!createIfNotFound) {
                return Tasks.forException(new ApiException(new Status(STATUS_SNAPSHOT_NOT_FOUND)));
            }
            saved = new Saved();
            saved.current = new Snapshot(stamp(name, null), new byte[0]);
            SAVES.put(name, saved);
        }
        if (!saved.conflicts.isEmpty()) {
            Snapshot conflicting = saved.conflicts.get(0);
            return Tasks.forResult(new DataOrConflict<>(null, new SnapshotConflict(
                    conflictId(conflicting), copy(saved.current), copy(conflicting))));
        }
        return Tasks.forResult(new DataOrConflict<>(copy(saved.current), null));
    }

    /** Opens the very version the metadata describes, a conflict's side too; else opens by its name. */
    public Task<DataOrConflict<Snapshot>> open(SnapshotMetadata metadata) {
        Saved saved = SAVES.get(metadata.getUniqueName());
        if (saved != null) {
            List<Snapshot> versions = new ArrayList<>(saved.conflicts);
            versions.add(saved.current);
            for (Snapshot version : versions) {
                if (version.getMetadata().getLastModifiedTimestamp() == metadata.getLastModifiedTimestamp()) {
                    return Tasks.forResult(new DataOrConflict<>(copy(version), null));
                }
            }
        }
        return open(metadata.getUniqueName(), false);
    }

    /**
     * The passed snapshot's contents stay open and readable here after the commit, while Play
     * Games closes them once the commit is done.
     */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        SnapshotMetadata opened = snapshot.getMetadata();
        Saved saved = SAVES.get(opened.getUniqueName());
        Snapshot committed = new Snapshot(stamp(opened.getUniqueName(), change.getDescription()), bytes(snapshot));
        if (saved.current.getMetadata().getLastModifiedTimestamp() == opened.getLastModifiedTimestamp()) {
            saved.current = committed;
        } else {
            saved.conflicts.add(committed);
        }
        return Tasks.forResult(committed.getMetadata());
    }

    /**
     * This stub ignores the snapshot and only succeeds, while Play Games discards the snapshot's
     * unsaved changes and closes its contents.
     */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }

    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        SnapshotMetadata chosen = snapshot.getMetadata();
        Saved saved = SAVES.get(chosen.getUniqueName());
        if (saved == null || !saved.conflicts.removeIf(conflicting -> conflictId(conflicting).equals(conflictId))) {
            return Tasks.forException(new ApiException(new Status(STATUS_SNAPSHOT_NOT_FOUND)));
        }
        saved.current = new Snapshot(stamp(chosen.getUniqueName(), chosen.getDescription()), bytes(snapshot));
        return open(chosen.getUniqueName(), false);
    }

    /**
     * This returns only an Intent with this action and the arguments as extras, not Play Games'
     * snapshot-selection screen.
     */
    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete,
                                                int maxSnapshots) {
        return Tasks.forResult(new Intent(ACTION_SELECT_SNAPSHOT)
                .putExtra("title", title)
                .putExtra("allowAddButton", allowAddButton)
                .putExtra("allowDelete", allowDelete)
                .putExtra("maxSnapshots", maxSnapshots));
    }

    private static SnapshotMetadata stamp(String name, String description) {
        lastStamp = Math.max(lastStamp + 1, System.currentTimeMillis());
        return new SnapshotMetadata(name, description, lastStamp);
    }

    /** A conflict is named by the time stamp of its conflicting version, which no other version has. */
    private static String conflictId(Snapshot conflicting) {
        return String.valueOf(conflicting.getMetadata().getLastModifiedTimestamp());
    }

    private static Snapshot copy(Snapshot snapshot) {
        return new Snapshot(snapshot.getMetadata(), bytes(snapshot));
    }

    private static byte[] bytes(Snapshot snapshot) {
        try {
            return snapshot.getSnapshotContents().readFully().clone();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    public static class SnapshotConflict {
        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }
}
