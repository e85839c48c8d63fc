/*
 * Plain stand-in for the runtime's trace facility com.ibm.misc.Debug, which
 * these machines lack: tracing is off, so getInstance answers null and the
 * trace members do nothing.
 */
package com.ibm.misc;

public final class Debug {

    private Debug() {
    }

    /**
     * Returns the trace for a component: null, tracing is off.
     */
    public static Debug getInstance(String component) {
        return null;
    }

    public void entry(long type, Object source, String method, Object... args) {
    }

    public void exit(long type, Object source, String method) {
    }

    public void exit(long type, Object source, String method, Object result) {
    }

    public void text(long type, Object source, String method, String text) {
    }

    public void exception(long type, Object source, String method,
            Throwable thrown) {
    }
}
