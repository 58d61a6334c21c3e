/*
 * Keeps a running count and total duration for one URI, and addInvocation is synchronized so both
 * fields change together.
 */
package com.telmezo.aop.shared;

public class HttpContext {

    public final String uri;
    public long count;
    public long totalTime;

    public HttpContext(String uri) {
        this.uri = uri;
    }

    public synchronized void addInvocation(long duration) {
        count++;
        totalTime += duration;
    }
}
