// Stand-in for the Jira host: a dotted version number such as 7.9.2, compared part by part. Only the members the plugin calls.
package com.atlassian.jira.util.system;

import java.util.ArrayList;
import java.util.List;

public class VersionNumber {

    private final List<Integer> parts = new ArrayList<>();

    public VersionNumber(final String version) {
        for (String part : version.split("\\.")) {
            int digits = 0;
            while (digits < part.length() && Character.isDigit(part.charAt(digits))) {
                digits++;
            }
            if (digits == 0) {
                break;
            }
            parts.add(Integer.valueOf(part.substring(0, digits)));
            if (digits < part.length()) {
                break;
            }
        }
    }

    public boolean isGreaterThan(final VersionNumber other) {
        return compareTo(other) > 0;
    }

    private int compareTo(final VersionNumber other) {
        final int size = Math.max(parts.size(), other.parts.size());
        for (int i = 0; i < size; i++) {
            final int mine = i < parts.size() ? parts.get(i) : 0;
            final int theirs = i < other.parts.size() ? other.parts.get(i) : 0;
            if (mine != theirs) {
                return Integer.compare(mine, theirs);
            }
        }
        return 0;
    }
}
