/*
 * Stand-in for the update manager's answer of a checkpoint's validation: whether it is taken,
 * whether it may be, and the space it needs.
 */
package com.zoho.update.checkpoint;

public class CheckpointConfiguration {
    public enum CheckpointMode {
        ENABLED, DISABLED_WITH_CONSENT
    }

    private final CheckpointMode mode;
    private final boolean eligible;
    private final long requiredSpace;

    private CheckpointConfiguration(Builder b) {
        mode = b.mode;
        eligible = b.eligible;
        requiredSpace = b.requiredSpace;
    }

    public CheckpointMode getCheckpointMode() {
        return mode;
    }

    public boolean isEligible() {
        return eligible;
    }

    public long getRequiredSpace() {
        return requiredSpace;
    }

    public static class Builder {
        private CheckpointMode mode;
        private boolean eligible;
        private long requiredSpace;

        public Builder checkpointMode(CheckpointMode mode) {
            this.mode = mode;
            return this;
        }

        public Builder eligible(boolean eligible) {
            this.eligible = eligible;
            return this;
        }

        public Builder requiredSpace(long bytes) {
            this.requiredSpace = bytes;
            return this;
        }

        public CheckpointConfiguration build() {
            return new CheckpointConfiguration(this);
        }
    }
}
