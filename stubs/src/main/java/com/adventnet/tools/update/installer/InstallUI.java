/*
 * Stand-in for the update manager's install dialog. The command-line stand-in never opens it.
 */
package com.adventnet.tools.update.installer;

import java.awt.Window;

import javax.swing.JDialog;

public class InstallUI extends JDialog {
    public Window getTopFrame() {
        return getOwner();
    }
}
