// Stand-in for Play Games' saved-games client (see Games). Each open hands out a copy of the
// stored snapshot; commitAndClose stores the copy back, discardAndClose drops it. With one writer
// there is no conflict.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileNotFoundException;
import java.io.IOException;

public class SnapshotsClient {
    public static final String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";

    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public boolean isConflict() {
            // Never a conflict here; Play Games reports one when saves diverge.
            return false;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return null;
        }
    }

    public static class SnapshotConflict {
        public Snapshot getSnapshot() {
            return null;
        }
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound) {
        if (!Games.online)
            return Tasks.forException(new IOException("Play Games cannot be reached"));
        byte[] stored = Games.snapshots.get(name);
        if (stored == null && !createIfNotFound)
            return Tasks.forException(new FileNotFoundException(name));
        Games.opened.add(name);
        return Tasks.forResult(new DataOrConflict<>(new Snapshot(new SnapshotMetadata(name),
                stored == null ? new byte[0] : stored.clone())));
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        // conflictPolicy is ignored; with no conflicts it cannot matter.
        return open(name, createIfNotFound);
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        // The change is ignored; Play Games applies it to the metadata.
        Games.snapshots.put(snapshot.getMetadata().getUniqueName(), snapshot.getSnapshotContents().bytes.clone());
        Games.opened.remove(snapshot.getMetadata().getUniqueName());
        return Tasks.forResult(snapshot.getMetadata());
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        Games.opened.remove(snapshot.getMetadata().getUniqueName());
        return Tasks.forResult(null);
    }

    /** The picker of stored snapshots; the chosen one comes back under EXTRA_SNAPSHOT_METADATA. */
    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        // allowAddButton and allowDelete are dropped from the intent.
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT")
                .putExtra("title", title).putExtra("maxSnapshots", maxSnapshots));
    }
}
