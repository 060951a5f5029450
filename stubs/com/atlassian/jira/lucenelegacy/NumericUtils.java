// Stand-in for the Jira host: Jira's prefix coding of numbers for its index, which the plugin's indexer looks up by reflection. The host's own coding: sixteen hex digits that sort as the numbers do.
package com.atlassian.jira.lucenelegacy;

public final class NumericUtils {

    private NumericUtils() {
    }

    public static String longToPrefixCoded(long value) {
        return String.format("%016x", value ^ Long.MIN_VALUE);
    }

    public static String doubleToPrefixCoded(double value) {
        final long bits = Double.doubleToLongBits(value);
        // negative numbers: all bits but the sign inverted, so that the signed order of the longs is the numbers' order
        return longToPrefixCoded(bits < 0 ? bits ^ Long.MAX_VALUE : bits);
    }
}
