/*
 * Feeds imported monitoring records into in-process collectors and a local beacon endpoint.
 * Business transactions are appended to the shared transaction list, HTTP timings are added to
 * per-URI contexts in a shared cache, and user-experience records are sent as a GET request to a
 * beacon on localhost. The beacon call depends on getEndPoints, which resolves the local HTTP
 * connector through JMX once and keeps both the endpoint and its port in static fields that the
 * beacon URI is built from.
 */
package com.telmezo.data.importer;

import com.telmezo.aop.proto.TransactionDef;
import com.telmezo.aop.shared.BusinessTxnContextManager;
import com.telmezo.aop.shared.HttpContext;
import com.telmezo.aop.shared.HttpContextManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.ReflectionException;

public class ImportUtils {

    /**
     * Holds "undef" until getEndPoints resolves an endpoint; any other value is returned by later
     * calls without querying JMX again.
     */
    static String endpoint = "undef";
    /**
     * Stays 0 until getEndPoints sets it, so a beacon URI built before a successful resolution
     * targets localhost:0.
     */
    static int port = 0;

	/**
	 * Builds a transaction of type "B" from the given timing, with no contexts and one parameter
	 * carrying the server name, and appends it to the shared transaction list; the getContext
	 * result is not used.
	 */
	public static void addBtmInvocation(String name, long duration, long time, String ip, String serverName) {
		BusinessTxnContextManager.getContext(name);
		BusinessTxnContextManager.Transaction trx = new BusinessTxnContextManager.Transaction();
		trx.name = name;
		trx.startTime = time;
		trx.ip = ip;
		trx.duration = duration;
		trx.type = "B";
		trx.contexts = Collections.EMPTY_LIST;
		trx.params.add(TransactionDef.Parameter.newBuilder().setType("_ap_server_name").setValue(serverName).build());
        BusinessTxnContextManager.transactions.add(trx);
	}

	/**
	 * Finds or creates the HttpContext cached under the exact uri string and records one
	 * invocation on it, so repeated calls for the same uri accumulate on a single context.
	 */
	public static void addHttpInvocation(String uri, long duration) {
          Map cache = HttpContextManager.cache;
          HttpContext context = (HttpContext)cache.get(uri);
          if (context == null) {
            context = new HttpContext(uri);
            cache.put(uri, context);
          }

          context.addInvocation(duration);		
	}
	public static void addUEMInvocation(String url, String server,
			boolean isSlowTransaction, double avgTime,
			
			int backEndTime, String browserName,
			String browserVersion, String os, int httpReturnCode, long beginTime,
			long EndTime, int respTime, int pageTime, int totalTime, String ip
			) {
		
		// Calling getEndPoints first sets the static port used in the beacon URI; if it throws,
		// the trace is printed and the method goes on with whatever port was set earlier, 0 if
		// none.
		try {
			String EPSTRING = getEndPoints();
			if (EPSTRING == null) return;
		}		 catch (Exception e1) {
			e1.printStackTrace();
		}
		URI beaconUri;
		try {
			// Parameters are appended in a fixed order; numbers and booleans are written as Java
			// prints them, and the fields not taken from arguments are constants.
			StringBuilder sb = new StringBuilder();
			sb.append("v=").append("0.9");
			sb.append("&u=").append(encode(url));
			sb.append("&server=").append(encode(server));
			sb.append("&isSlowTransaction=").append(isSlowTransaction);
			sb.append("&avgTime=").append(avgTime);
			sb.append("&traceId=").append("111");
			sb.append("&t_backend=").append(backEndTime);
			sb.append("&b_name=").append(encode(browserName));
			sb.append("&b_ver=").append(encode(browserVersion));
			sb.append("&b_os=").append(encode(os));
			sb.append("&code=").append(httpReturnCode);
			sb.append("&rt.start=").append("navigation");
			sb.append("&rt.bstart=").append(beginTime);
			sb.append("&rt.end=").append(EndTime);
			sb.append("&t_resp=").append(respTime);
			sb.append("&t_page=").append(pageTime);
			sb.append("&t_done=").append(totalTime);
			sb.append("&t_other=").append("0");
			sb.append("&lat=").append("5");
			sb.append("&lat_err=").append("0");
			sb.append("&bw_time=").append(1457353916);
			sb.append("&t_ip=").append(encode(ip));
			// String values are form-encoded, so an '&' or '=' in them stays inside the value.
			// The host is always localhost, whatever endpoint was resolved.
			beaconUri=new URI("http://localhost:"+port+"/applicare_agent/eum/beacon?"+sb);
			URL burl=beaconUri.toURL();
			System.out.println("calling . . . "+beaconUri.toString());		
		    // The request is sent when the input stream is opened; each response line is echoed to
		    // standard output, and closing the reader also closes the stream.
		    InputStream is = burl.openConnection().getInputStream();
		    try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
		        String line = null;
		        while ((line = reader.readLine()) != null) {
		            System.out.println(line);
		        }
		    }
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			
			e.printStackTrace();
		}
		
	}

	/**
	 * String.valueOf turns null into the text "null" before form encoding, so a null argument is
	 * sent as that word; for example "a b&c" becomes "a+b%26c".
	 */
	private static String encode(String value) {
		return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
	}
	
	 static String getEndPoints() throws MalformedObjectNameException,
	      NullPointerException, UnknownHostException,
	      AttributeNotFoundException, InstanceNotFoundException,
	      MBeanException, ReflectionException {

	    if(!"undef".equals(endpoint))
	      return endpoint;

	    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
	    Set<ObjectName> objs = mbs.queryNames(
	        new ObjectName("*:type=Connector,*"),
	        Query.match(Query.attr("protocol"), Query.value("HTTP/1.1")));
	    // The host lookup can throw UnknownHostException before any connector is examined; its
	    // addresses only gate the loop, since the endpoint always uses localhost.
	    String hostname = InetAddress.getLocalHost().getHostName();
	    InetAddress[] addresses = InetAddress.getAllByName(hostname);

	    for (Iterator<ObjectName> i = objs.iterator(); i.hasNext();) {
	      ObjectName obj = i.next();
	      String scheme = mbs.getAttribute(obj, "scheme").toString();
	      // This local port shadows the static field, which is why the assignments below qualify
	      // it with the class name.
	      String port = obj.getKeyProperty("port");
	      if (addresses.length > 0) {
	        String ep = scheme + "://" + "localhost" + ":" + port;
	        ImportUtils.port = Integer.parseInt(port);
	        endpoint = ep;
	        return ep;
	      }
	    }
	    // As a last resort, just return localhost
	    endpoint = "http://localhost:9880";
	    ImportUtils.port = 9880;
	    return endpoint;
	  }

}
