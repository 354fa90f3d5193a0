package com.sydadex.web.util;

public class GagaFileUtil {

    /**
     * Joins a remote directory and a file name with one "/"; remote paths use "/" on every OS.
     */
    public static String getConcatenationPath(String path, String name) {
        // Without this check "/in/" and "a.txt" would give "/in//a.txt".
        if (path.endsWith("/")) {
            return path + name;
        }
        return path + "/" + name;
    }

}
