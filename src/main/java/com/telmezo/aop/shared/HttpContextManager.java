/*
 * A static, process-wide map from each URI to its HttpContext, shared by every caller.
 */
package com.telmezo.aop.shared;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpContextManager {

    /** One HttpContext per URI. */
    public static final Map<String, HttpContext> cache = new ConcurrentHashMap<>();
}
