// Stand-in for the monitoring agent's end-user-monitoring beacon endpoint, which no registry
// serves: embedded Tomcat with one servlet that records each beacon and answers from it.
package com.telmezo.stubs;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

public class BeaconServer extends HttpServlet {

    /** The query parameters of each beacon received, in order. */
    public static final List<Map<String, String>> beacons = Collections.synchronizedList(new ArrayList<>());

    public static Tomcat start(int port) throws IOException, LifecycleException {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(port);
        tomcat.getConnector();
        Context ctx = tomcat.addContext("", null);
        Tomcat.addServlet(ctx, "beacon", new BeaconServer());
        ctx.addServletMappingDecoded("/*", "beacon");
        tomcat.start();
        return tomcat;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, String> beacon = new HashMap<>();
        for (String name : Collections.list(req.getParameterNames())) {
            beacon.put(name, req.getParameter(name));
        }
        beacons.add(beacon);
        resp.setContentType("text/plain");
        resp.getWriter().println("beacon " + beacon.get("u") + " from " + beacon.get("server")
                + ": t_done=" + beacon.get("t_done"));
    }
}
