/*
 * A process-wide static registry for business transactions: recorded Transaction objects go into a
 * synchronized list, and getContext keeps one Context per transaction name.
 */
package com.telmezo.aop.shared;

import com.telmezo.aop.proto.TransactionDef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BusinessTxnContextManager {

    public static final List<Transaction> transactions = Collections.synchronizedList(new ArrayList<>());
    /** One Context per business-transaction name. */
    public static final Map<String, Context> cache = new ConcurrentHashMap<>();

    public static Context getContext(String name) {
        // computeIfAbsent builds a Context only for an unseen name, and later calls with that name
        // get back the same instance.
        return cache.computeIfAbsent(name, Context::new);
    }

    public static class Context {
        public final String name;

        public Context(String name) {
            this.name = name;
        }
    }

    public static class Transaction {
        public String name;
        public long startTime;
        public String ip;
        public long duration;
        public String type;
        public List contexts;
        /**
         * This starts as an empty list, so parameters can be added without a null check, while
         * contexts stays null until it is assigned.
         */
        public List<TransactionDef.Parameter> params = new ArrayList<>();
    }
}
