/*
 * Stand-in for the framework's hook around the database start of a patch run: the update manager
 * calls these, for the handlers a patch's inf.xml lists, when it installs or reverts the patch.
 */
package com.zoho.mickey.updatemanager.checkpoint;

import java.util.Properties;

public interface SystemCheckPointHandler {
    void beforeMickeyInitializeForInstall(Properties properties);

    void afterMickeyInitializeForInstall(Properties properties);

    void beforeMickeyInitializeForRevert(Properties properties);

    void afterMickeyInitializeForRevert(Properties properties);
}
