// Stand-in for Play Games' snapshot metadata change (see Games). The stand-in keeps no metadata
// beyond the snapshot's name, so the description is not stored.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
    public static class Builder {
        public Builder setDescription(String description) {
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }
}
