/*
 * Starts the beacon stub server on the port given as the first argument, or 8080 if there is none.
 * It then pushes sample business-transaction, HTTP and end-user-monitoring records through
 * ImportUtils, prints what reached the shared static stores, and stops Tomcat. The server has to
 * be up first, because the UEM calls deliver their beacons to it over HTTP.
 */
package com.telmezo.example;

import com.telmezo.aop.shared.BusinessTxnContextManager;
import com.telmezo.aop.shared.HttpContext;
import com.telmezo.aop.shared.HttpContextManager;
import com.telmezo.data.importer.ImportUtils;
import com.telmezo.stubs.BeaconServer;

import org.apache.catalina.startup.Tomcat;

public class ImportExample {

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = BeaconServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        long now = System.currentTimeMillis();
        ImportUtils.addBtmInvocation("checkout", 120, now, "10.0.0.7", "shop-1");
        ImportUtils.addHttpInvocation("/cart", 40);
        // The same URI is used twice, so the /cart line should report 2 invocations and 40 + 60 =
        // 100 ms.
        ImportUtils.addHttpInvocation("/cart", 60);
        ImportUtils.addUEMInvocation("/home", "shop-1", false, 80.5, 30, "Firefox", "120", "Linux",
                200, now, now + 900, 300, 600, 900, "10.0.0.7");
        ImportUtils.addUEMInvocation("/cart", "shop-1", true, 2400.0, 1500, "Chrome", "131", "Windows",
                500, now, now + 3200, 1800, 1400, 3200, "10.0.0.8");
        // params.get(0) holds the server name passed to addBtmInvocation, which is shop-1 here.
        for (BusinessTxnContextManager.Transaction t : BusinessTxnContextManager.transactions) {
            System.out.println("transaction " + t.name + " type " + t.type + " " + t.duration + " ms on "
                    + t.params.get(0).getValue());
        }
        for (HttpContext c : HttpContextManager.cache.values()) {
            System.out.println("http " + c.uri + ": " + c.count + " invocations, " + c.totalTime + " ms");
        }
        System.out.println("beacons recorded: " + BeaconServer.beacons.size());
        tomcat.stop();
        tomcat.destroy();
    }
}
