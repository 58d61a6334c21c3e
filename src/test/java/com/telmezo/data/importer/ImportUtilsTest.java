/*
 * Unit tests for ImportUtils that check its effects on the shared static stores and, for end-user
 * monitoring, on the beacons an embedded Tomcat receives. All of that state is static, so reset
 * clears it before each test and stopTomcat shuts down any server a test started.
 */
package com.telmezo.data.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telmezo.aop.shared.BusinessTxnContextManager;
import com.telmezo.aop.shared.HttpContext;
import com.telmezo.aop.shared.HttpContextManager;
import com.telmezo.stubs.BeaconServer;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.apache.catalina.startup.Tomcat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ImportUtilsTest {

    private Tomcat tomcat;

    /**
     * Setting endpoint back to undef and port to 0 makes getEndPoints look the endpoint up again
     * instead of reusing one cached by an earlier test.
     */
    @Before
    public void reset() {
        BusinessTxnContextManager.transactions.clear();
        BusinessTxnContextManager.cache.clear();
        HttpContextManager.cache.clear();
        BeaconServer.beacons.clear();
        ImportUtils.endpoint = "undef";
        ImportUtils.port = 0;
    }

    @After
    public void stopTomcat() throws Exception {
        if (tomcat != null) {
            tomcat.stop();
            tomcat.destroy();
        }
    }

    private int startTomcat() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port, and the socket closes when the try block
        // ends so Tomcat can then bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        tomcat = BeaconServer.start(port);
        return port;
    }

    @Test
    public void addBtmInvocationRecordsTransactions() {
        ImportUtils.addBtmInvocation("checkout", 120, 1000, "10.0.0.1", "srv-a");
        ImportUtils.addBtmInvocation("login", 30, 2000, "10.0.0.2", "srv-b");
        assertEquals(2, BusinessTxnContextManager.transactions.size());
        BusinessTxnContextManager.Transaction t = BusinessTxnContextManager.transactions.get(1);
        assertEquals("login", t.name);
        assertEquals(2000, t.startTime);
        assertEquals("10.0.0.2", t.ip);
        assertEquals(30, t.duration);
        assertEquals("B", t.type);
        assertTrue(t.contexts.isEmpty());
        assertEquals(1, t.params.size());
        assertEquals("_ap_server_name", t.params.get(0).getType());
        assertEquals("srv-b", t.params.get(0).getValue());
        // The first transaction keeps its own server name, which shows that each call gets a
        // separate params list.
        assertEquals("srv-a", BusinessTxnContextManager.transactions.get(0).params.get(0).getValue());
        assertTrue(BusinessTxnContextManager.cache.keySet().containsAll(List.of("checkout", "login")));
    }

    @Test
    public void addHttpInvocationSumsPerUri() {
        ImportUtils.addHttpInvocation("/a", 10);
        ImportUtils.addHttpInvocation("/a", 15);
        ImportUtils.addHttpInvocation("/b", 7);
        assertEquals(2, HttpContextManager.cache.size());
        HttpContext a = HttpContextManager.cache.get("/a"), b = HttpContextManager.cache.get("/b");
        assertEquals(2, a.count);
        // 10 + 15 = 25 ms, summed under the single /a context.
        assertEquals(25, a.totalTime);
        assertEquals(1, b.count);
        assertEquals(7, b.totalTime);
    }

    @Test
    public void addUEMInvocationSendsBeacon() throws Exception {
        startTomcat();
        // The URI holds a space, a ? and an &, so the beacon's u value matches only if the query
        // string survives encoding and decoding intact.
        ImportUtils.addUEMInvocation("/search?q=red shoes&page=2", "srv-a", false, 80.5, 30,
                "Firefox", "120", "Linux", 200, 1000, 1900, 300, 600, 900, "10.0.0.7");
        assertEquals(1, BeaconServer.beacons.size());
        Map<String, String> beacon = BeaconServer.beacons.get(0);
        assertEquals("/search?q=red shoes&page=2", beacon.get("u"));
        assertEquals("srv-a", beacon.get("server"));
        assertEquals("200", beacon.get("code"));
        assertEquals("900", beacon.get("t_done"));
        assertEquals("10.0.0.7", beacon.get("t_ip"));
    }

    @Test
    public void getEndPointsFallsBackCachesAndFindsConnector() throws Exception {
        // With no server running, the lookup falls back to port 9880 and caches that value.
        assertEquals("http://localhost:9880", ImportUtils.getEndPoints());
        assertEquals(9880, ImportUtils.port);
        int port = startTomcat();
        // The cached endpoint is still returned even though Tomcat is now listening.
        assertEquals("http://localhost:9880", ImportUtils.getEndPoints());
        // Resetting the cache to undef forces a fresh lookup, which now finds the started
        // connector's port.
        ImportUtils.endpoint = "undef";
        assertEquals("http://localhost:" + port, ImportUtils.getEndPoints());
        assertEquals(port, ImportUtils.port);
    }
}
