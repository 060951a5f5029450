// Stand-in for the Jira host: UPM's optional value; the host only ever hands out none(), as it holds no licence. Only the members the plugin calls.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

public final class Option<T> {

    private static final Option<Object> NONE = new Option<>();

    private Option() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public boolean isDefined() {
        return false;
    }

    public T get() {
        throw new NoSuchElementException("none");
    }

    public T getOrElse(final T other) {
        return other;
    }
}
