// Stand-in for the Jira host: UPM's optional value. Only the members the plugin calls.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

public final class Option<T> {

    private static final Option<Object> NONE = new Option<>(null);

    private final T value;

    private Option(final T value) {
        this.value = value;
    }

    public static <T> Option<T> some(final T value) {
        if (value == null) {
            throw new IllegalArgumentException("some() needs a value");
        }
        return new Option<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public boolean isDefined() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("none");
        }
        return value;
    }

    public T getOrElse(final T other) {
        return value != null ? value : other;
    }

    @Override
    public String toString() {
        return value == null ? "none()" : "some(" + value + ")";
    }
}
