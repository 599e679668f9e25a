/*
 * Stand-in for the update manager's checkpoint contract: a checkpoint is validated and created
 * before a patch is applied, and restored (then deleted) when the patch fails.
 */
package com.zoho.update.checkpoint;

import java.util.Collections;
import java.util.Properties;
import java.util.Set;

public interface Checkpoint {
    CheckpointConfiguration validate(Properties props) throws Exception;

    MigrationResult create(Properties props) throws Exception;

    boolean validateOnRestore(Properties props) throws Exception;

    MigrationResult restore(Properties props) throws Exception;

    void delete(Properties props) throws Exception;

    /** Files the running update manager holds open through its class loader. */
    default Set<String> getClassLoaderLockedFiles() {
        return Collections.emptySet();
    }
}
