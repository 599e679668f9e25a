/*
 * Stand-in for the maker's read-only-server framework: captures the per-thread context of the
 * thread that hands work on, and sets it on the thread that does the work.
 */
package com.zoho.mickey.server.readonly;

public interface ContextHandler {
    Object getContext(Object data);

    void setContext(Object data, Object context);
}
