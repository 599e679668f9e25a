/*
 * Stand-in for the update manager's archiver toolkit: what to take out of a zip, and where. With
 * no include list every entry is taken; items match as in ZipCompress.
 */
package com.zoho.updatemanager.toolkit.commons.archive;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class ZipExtract {
    final Path archive;
    final Path destination;
    final List<String> include;
    final List<String> exclude;

    private ZipExtract(Builder b) {
        archive = b.archive;
        destination = b.destination;
        include = b.include;
        exclude = b.exclude;
    }

    public static final class Builder {
        private Path archive;
        private Path destination;
        private List<String> include;
        private List<String> exclude = new ArrayList<>();

        public Builder archiveFile(Path archive) {
            this.archive = archive;
            return this;
        }

        public Builder destination(Path destination) {
            this.destination = destination;
            return this;
        }

        public Builder entriesToInclude(List<String> include) {
            this.include = include;
            return this;
        }

        public Builder entriesToExclude(List<String> exclude) {
            this.exclude = exclude;
            return this;
        }

        public ZipExtract build() {
            return new ZipExtract(this);
        }
    }
}
