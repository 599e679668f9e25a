/*
 * Stand-in for the update manager's pre/post-install hook contract: the classes a patch's inf.xml
 * names are called with the Properties of the running patch.
 */
package com.adventnet.tools.update;

import java.util.Properties;

public interface PrePostProcessInterface {
    /** 1 = done, any other value = failed. */
    int install(Properties props);

    int revert(Properties props);

    String getErrorMsg();

    Object[] getFilesToModify();

    boolean isFilesToBeBackedUp();

    default int preInstall(Properties props) throws Exception {
        return 1;
    }

    default void revertPatch(Properties props) throws Exception {
    }
}
