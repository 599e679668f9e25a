/*
 * Stand-in for the update manager's GUI helpers: the dialog that shows a patch's validation. The
 * command-line update manager has none.
 */
package com.adventnet.tools.update.installer;

import javax.swing.JDialog;

public class Common {
    public static JDialog getValidatingDialogBox() {
        return null;
    }
}
