/*
 * Stand-in for the update manager's archiver toolkit: what to put in a zip. Include and exclude
 * items are paths or globs relative to the base folder; an item that matches a folder takes in
 * everything below it. An empty include list takes in nothing.
 */
package com.zoho.updatemanager.toolkit.commons.archive;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class ZipCompress {
    public enum Level {
        Fastest
    }

    final Path archive;
    final Path base;
    final BaseDirInclusion inclusion;
    final List<String> include;
    final List<String> exclude;

    private ZipCompress(Builder b) {
        archive = b.archive;
        base = b.base;
        inclusion = b.inclusion;
        include = b.include;
        exclude = b.exclude;
    }

    public static final class Builder {
        private Path archive;
        private Path base;
        private BaseDirInclusion inclusion = BaseDirInclusion.ENTIRE;
        private List<String> include = new ArrayList<>();
        private List<String> exclude = new ArrayList<>();

        /** The Java archiver compresses on one thread; kept for the toolkit's API. */
        public Builder useHalfOfAvailableThreads() {
            return this;
        }

        public Builder archiveFile(Path archive) {
            this.archive = archive;
            return this;
        }

        public Builder baseDirectory(Path base) {
            this.base = base;
            return this;
        }

        public Builder baseDirInclusion(BaseDirInclusion inclusion) {
            this.inclusion = inclusion;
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

        /** Fastest is the only level asked for: deflate at its best speed. */
        public Builder level(Level level) {
            return this;
        }

        public ZipCompress build() {
            return new ZipCompress(this);
        }
    }
}
