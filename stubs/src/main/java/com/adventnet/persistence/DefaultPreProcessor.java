/*
 * Stand-in for the persistence framework's default pre-install processor, the sibling of
 * DefaultPostProcessor: nothing of the database is done before the files of a patch are in place.
 */
package com.adventnet.persistence;

import com.adventnet.tools.update.PrePostProcessInterface;

import java.util.Properties;

public class DefaultPreProcessor implements PrePostProcessInterface {
    public int install(Properties props) {
        return 1;
    }

    public int revert(Properties props) {
        return 1;
    }

    public String getErrorMsg() {
        return "Error Occurred";
    }

    public Object[] getFilesToModify() {
        return null;
    }

    public boolean isFilesToBeBackedUp() {
        return false;
    }
}
