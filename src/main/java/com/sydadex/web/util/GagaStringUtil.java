package com.sydadex.web.util;

import java.util.StringTokenizer;

public class GagaStringUtil {

    /**
     * Splits str at every character of delim; empty tokens are left out.
     */
    public static String[] cutTokenToArray(String str, String delim) {
        StringTokenizer tokenizer = new StringTokenizer(str, delim);
        // Runs of delimiters give no empty tokens, so "/in//2026/" split at "/" gives ["in",
        // "2026"].
        String[] tokens = new String[tokenizer.countTokens()];
        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = tokenizer.nextToken();
        }
        return tokens;
    }

}
