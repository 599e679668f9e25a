/*
 * Stand-in for the commercial Maverick SSH API (com.maverick.ssh): a command started in a Shell.
 */
package com.maverick.ssh;

public class ShellProcess {
    final Shell shell;

    ShellProcess(Shell shell) {
        this.shell = shell;
    }

    /** True while the shell runs or when it ended with status 0. */
    public boolean hasSucceeded() {
        Integer status = shell.channel.getExitStatus();
        return status == null ? shell.channel.isOpen() : status == 0;
    }
}
