/*
 * Stand-in for the update manager's archiver toolkit: what an archive listing reads.
 */
package com.zoho.updatemanager.toolkit.commons.archive;

import java.nio.file.Path;
import java.util.EnumSet;

public final class ArchiveEntriesOptions {
    final Path archive;
    final EnumSet<EntryField> fields;
    final boolean logConsole;

    private ArchiveEntriesOptions(Builder b) {
        archive = b.archive;
        fields = b.fields;
        logConsole = b.logConsole;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Path archive;
        private EnumSet<EntryField> fields = EnumSet.of(EntryField.NAME);
        private boolean logConsole;

        public Builder archiveFile(Path archive) {
            this.archive = archive;
            return this;
        }

        public Builder entryFields(EnumSet<EntryField> fields) {
            this.fields = fields;
            return this;
        }

        public Builder logConsole(boolean logConsole) {
            this.logConsole = logConsole;
            return this;
        }

        public ArchiveEntriesOptions build() {
            return new ArchiveEntriesOptions(this);
        }
    }
}
