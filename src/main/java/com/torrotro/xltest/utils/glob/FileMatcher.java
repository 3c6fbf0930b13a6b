package com.torrotro.xltest.utils.glob;

import java.util.regex.Pattern;

/**
 * Matches '/'-separated relative paths against an Ant-style glob: "**&#47;" stands for any number of
 * folders, "*" for any characters but '/', "?" for one such character; e.g. "**&#47;TEST-*.xml".
 */
public class FileMatcher {

    private final String glob;
    private final Pattern pattern;

    public FileMatcher(String glob) {
        this.glob = glob;
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            if (glob.startsWith("**/", i)) {
                regex.append("(?:.*/)?");
                // Skips the next two characters; the loop's i++ then moves past the third.
                i += 2;
            } else if (glob.startsWith("**", i)) {
                regex.append(".*");
                i++;
            } else if (c == '*') {
                regex.append("[^/]*");
            } else if (c == '?') {
                regex.append("[^/]");
            } else {
                // Every other character is quoted, so "." or "+" in a glob match only themselves.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        this.pattern = Pattern.compile(regex.toString());
    }

    public boolean match(String path) {
        // matches() needs the whole path to fit the pattern, not just part of it.
        return pattern.matcher(path).matches();
    }

    @Override
    public String toString() {
        return glob;
    }
}
