package com.sydadex.web.util;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Runs one job of GagaFtpUtil or GagaSftpUtil and closes:
 * ftp|sftp host port user password upload FILE DIR | rename SRC DEST | uploadAndRename FILE DIR NAME | delete DIR NAME
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Object util = "sftp".equals(args[0])
                ? new GagaSftpUtil(args[1], args[2], args[3], args[4])
                : new GagaFtpUtil(args[1], args[2], args[3], args[4]);
        try {
            // Both classes name their jobs alike; a File parameter takes a local path.
            for (Method job : util.getClass().getMethods()) {
                Class<?>[] types = job.getParameterTypes();
                // A job is picked by name and argument count, and the first match wins, so
                // overloads with the same count can't be told apart.
                if (job.getName().equals(args[5]) && types.length == args.length - 6) {
                    // Copying into Object[] lets values[0] hold a File; a String[] would throw
                    // ArrayStoreException.
                    Object[] values = Arrays.copyOfRange(args, 6, args.length, Object[].class);
                    if (types.length > 0 && types[0] == File.class) {
                        values[0] = new File(args[6]);
                    }
                    job.invoke(util, values);
                    return;
                }
            }
            throw new IllegalArgumentException("unknown job: " + String.join(" ", Arrays.copyOfRange(args, 5, args.length)));
        } finally {
            // Close runs even when the job throws or no job matches.
            util.getClass().getMethod("close").invoke(util);
        }
    }

}
