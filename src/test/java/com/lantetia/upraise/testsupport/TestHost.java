package com.lantetia.upraise.testsupport;

import host.Host;

/**
 * The host stand-in for tests: started once per JVM (against the PostgreSQL that .ci/run or stubs/host/postgres.sh
 * starts) and shared by every test.
 */
public final class TestHost {

    private TestHost() {
    }

    public static Host host() {
        return Host.get();
    }

    /** The component (or host service) of this type, as the host created it. */
    public static <T> T component(Class<T> type) {
        return host().getComponent(type);
    }
}
