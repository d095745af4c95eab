/*
 * Builds and runs the embedded Jetty server: main starts it, starts the idle-timeout watcher, then
 * blocks in join until the server stops, while start alone returns a running server without the
 * watcher.
 */
package com.zenvetia.changeimpact.wsdldiffweb;

import com.zenvetia.changeimpact.utils.FileUtils;
import com.zenvetia.changeimpact.utils.LastSeenAliveHandler;
import com.zenvetia.changeimpact.utils.log.Log;

import java.net.InetSocketAddress;
import java.net.InetAddress;

import javax.servlet.MultipartConfigElement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;

/**
 * Starts the program on this machine's loopback. Settings (system properties): wsdldiff.port
 * (8080), wsdldiff.timeoutMinutes (60), the idle time without heartbeats after which it exits.
 */
public class Main {

  /** The static files, on the class path; the logs go to logs.webroot/. */
  public static final String WEB_ROOT = "webroot";

  public static void main(String[] args) throws Exception {
    Server server = start(Integer.getInteger("wsdldiff.port", 8080));
    new LastSeenAliveHandler(Long.getLong("wsdldiff.timeoutMinutes", 60)).start();
    Log.info("Serving on " + server.getURI());
    server.join();
  }

  public static Server start(int port) throws Exception {
    // Binding to the loopback address keeps the port unreachable from other machines.
    Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    Log.configureLogging(server, WEB_ROOT);

    ServletContextHandler context = new ServletContextHandler();
    context.setContextPath("/");
    context.setBaseResource(Resource.newClassPathResource(WEB_ROOT));
    ServletHolder ajax = context.addServlet(AjaxServlet.class, "/ajax/*");
    // AjaxServlet calls getParts, which needs this multipart setting; uploads are staged in the
    // global temporary directory.
    ajax.getRegistration().setMultipartConfig(
        new MultipartConfigElement(FileUtils.getGlobalTempDirectory().getAbsolutePath()));
    // Mapped to "/", the default mapping, so every path not under /ajax/ reaches this servlet.
    context.addServlet(WsdlDiffServlet.class, "/");
    server.setHandler(context);
    server.start();
    return server;
  }
}
