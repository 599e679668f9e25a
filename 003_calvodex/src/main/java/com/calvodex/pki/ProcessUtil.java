package com.calvodex.pki;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs external commands (CertUtil, remote execution) and collects what they print.
 */
public class ProcessUtil
{
    private static Logger logger = Logger.getLogger(ProcessUtil.class.getName());

    public static HashMap execProcess(ProcessBuilder builder)
    {
        return execProcess(builder, null);
    }

    /**
     * Runs the command, giving it input on its standard input when not null. The map holds
     * "result" (standard output), "errMsg" (standard error) and "exitCode". result is null when the
     * command could not be started, or failed without any output.
     */
    public static HashMap execProcess(ProcessBuilder builder, String input)
    {
        HashMap map = new HashMap();
        try {
            Process process = builder.start();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            Thread errReader = new Thread(() -> copy(process.getErrorStream(), err));
            errReader.start();
            try (OutputStream in = process.getOutputStream()) {
                if (input != null) {
                    in.write(input.getBytes(StandardCharsets.UTF_8));
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(process.getInputStream(), out);
            int exitCode = process.waitFor();
            errReader.join();
            String result = out.toString(StandardCharsets.UTF_8);
            map.put("result", exitCode != 0 && result.isEmpty() ? null : result);
            map.put("errMsg", err.toString(StandardCharsets.UTF_8));
            map.put("exitCode", exitCode);
        } catch (Exception e) {
            logger.log(Level.INFO, "Cannot run " + builder.command(), e);
            map.put("result", null);
            map.put("errMsg", String.valueOf(e.getMessage()));
        }
        return map;
    }

    private static void copy(InputStream in, OutputStream out)
    {
        try {
            in.transferTo(out);
        } catch (Exception e) {
            logger.log(Level.FINE, "Process stream closed", e);
        }
    }
}
