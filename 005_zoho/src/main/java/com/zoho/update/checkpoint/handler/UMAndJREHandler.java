/*
 * Checkpoint handler that archives nothing itself: validation always reports it enabled and
 * eligible, and validateOnRestore always passes. create records only the home directory as
 * metadata. restore, when allowed, marks that metadata DELETED and runs the "revert" action
 * through UMJREJarsCheckpointInvoke. delete does nothing.
 */
package com.zoho.update.checkpoint.handler;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.zoho.tools.update.installer.UMJREJarsCheckpointInvoke;
import com.zoho.tools.update.installer.UpgradeHelper;
import com.zoho.update.checkpoint.Checkpoint;
import com.zoho.update.checkpoint.CheckpointConfiguration;
import com.zoho.update.checkpoint.CheckpointStatus;
import com.zoho.update.checkpoint.CheckpointUtil;
import com.zoho.update.checkpoint.MigrationResult;
import com.zoho.update.checkpoint.internal.CheckpointMetaWriter;

import java.util.Properties;

public final class UMAndJREHandler implements Checkpoint {

    @Override
    public CheckpointConfiguration validate(Properties props) throws Exception {
        return new CheckpointConfiguration.Builder()
                .checkpointMode(CheckpointConfiguration.CheckpointMode.ENABLED).eligible(true)
                .build();
    }

    @Override
    public MigrationResult create(Properties properties) throws Exception {
        // The metadata value is the home directory path, not an archive path as other handlers
        // record.
        CheckpointUtil.addCheckpointMeta(UpdateManagerUtil.getHomeDirectory());
        return MigrationResult.SUCCESS;
    }

    @Override
    public boolean validateOnRestore(Properties properties) throws Exception {
        return true;
    }

    @Override
    public MigrationResult restore(Properties props) throws Exception {
        // Runs when uninstall restore is supported or metadata exists for this class. The status
        // is set to DELETED before revert runs, so it stays DELETED even if revert fails.
        // Otherwise SUCCESS is returned without doing anything.
        if (UpgradeHelper.isUnInstallRestoreSupported() || !CheckpointMetaWriter.getMetaAsProps(UMAndJREHandler.class.getName()).isEmpty()) {
            CheckpointMetaWriter.updateStatus(UMAndJREHandler.class.getName(), CheckpointStatus.DELETED);
            return new UMJREJarsCheckpointInvoke().apply("revert", props);
        }
        return MigrationResult.SUCCESS;
    }

    @Override
    public void delete(Properties props) throws Exception {
    }
}
