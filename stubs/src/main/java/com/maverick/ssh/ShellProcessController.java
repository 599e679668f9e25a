/*
 * Stand-in for the commercial Maverick SSH API (com.maverick.ssh): types lines into a ShellProcess
 * and reads its output line by line.
 */
package com.maverick.ssh;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class ShellProcessController {
    private final ShellProcess process;
    private final BufferedReader reader;

    public ShellProcessController(ShellProcess process) {
        this.process = process;
        this.reader = new BufferedReader(new InputStreamReader(process.shell.output, StandardCharsets.UTF_8));
    }

    public void typeAndReturn(String line) throws IOException {
        process.shell.type(line);
    }

    /** The next line of output without its line end; null once the shell has ended and all is read. */
    public String readLine() throws IOException {
        try {
            String line = reader.readLine();
            return line == null ? null : line.replace("\r", "");
        } catch (IOException e) {
            return null;
        }
    }
}
