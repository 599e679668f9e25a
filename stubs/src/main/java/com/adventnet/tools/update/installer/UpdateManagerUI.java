/*
 * Stand-in for the update manager's main window. The command-line stand-in never opens it.
 */
package com.adventnet.tools.update.installer;

import javax.swing.JFrame;

public class UpdateManagerUI extends JFrame {
    private String ppmPath;

    public String getPPMPath() {
        return ppmPath;
    }
}
