package com.solnevik.google;

import android.content.Intent;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens and closes snapshots through a SnapshotsClient and keeps track of which names are open, so
 * that the next open of a name can wait until it is closed. A name counts as open from an open that
 * returned a snapshot (not a conflict) until that snapshot is committed, discarded or used to
 * resolve a conflict through here.
 */
public class SnapshotCoordinator {
    private static final SnapshotCoordinator INSTANCE = new SnapshotCoordinator();

    private final Map<String, TaskCompletionSource<Result>> opened = new HashMap<>();

    public static SnapshotCoordinator getInstance() {
        return INSTANCE;
    }

    /**
     * Completes with a success Status once the name is not open, at once when it is not.
     */
    public Task<Result> waitForClosed(String name) {
        TaskCompletionSource<Result> closed = opened.get(name);
        return closed != null ? closed.getTask() : Tasks.forResult(Status.RESULT_SUCCESS);
    }

    public Task<SnapshotsClient.DataOrConflict<Snapshot>> open(SnapshotsClient client, String name,
                                                               boolean createIfNotFound) {
        return markOpen(client.open(name, createIfNotFound));
    }

    public Task<SnapshotsClient.DataOrConflict<Snapshot>> open(SnapshotsClient client, SnapshotMetadata metadata) {
        return markOpen(client.open(metadata));
    }

    public Task<SnapshotMetadata> commitAndClose(SnapshotsClient client, Snapshot snapshot,
                                                 SnapshotMetadataChange change) {
        return markClosed(snapshot, client.commitAndClose(snapshot, change));
    }

    public Task<Void> discardAndClose(SnapshotsClient client, Snapshot snapshot) {
        if (snapshot == null) {
            return Tasks.forException(new IllegalArgumentException("No snapshot to discard"));
        }
        return markClosed(snapshot, client.discardAndClose(snapshot));
    }

    public Task<SnapshotsClient.DataOrConflict<Snapshot>> resolveConflict(SnapshotsClient client, String conflictId,
                                                                          Snapshot snapshot) {
        return markClosed(snapshot, client.resolveConflict(conflictId, snapshot));
    }

    public Task<Intent> getSelectSnapshotIntent(SnapshotsClient client, String title,
                                                boolean allowAdd, boolean allowDelete, int max) {
        return client.getSelectSnapshotIntent(title, allowAdd, allowDelete, max);
    }

    private Task<SnapshotsClient.DataOrConflict<Snapshot>> markOpen(Task<SnapshotsClient.DataOrConflict<Snapshot>> open) {
        return open.addOnSuccessListener(result -> {
            if (!result.isConflict()) {
                opened.putIfAbsent(result.getData().getMetadata().getUniqueName(), new TaskCompletionSource<>());
            }
        });
    }

    private <T> Task<T> markClosed(Snapshot snapshot, Task<T> closing) {
        String name = snapshot.getMetadata().getUniqueName();
        return closing.addOnCompleteListener(task -> {
            TaskCompletionSource<Result> closed = opened.remove(name);
            if (closed != null) {
                closed.setResult(Status.RESULT_SUCCESS);
            }
        });
    }
}
