/*
 * Starts the web server and checks over real HTTP that the root page carries the WsdlDiff title,
 * and that a path under /x/ answers 302 with the same ID and query string in Location.
 */
package com.zenvetia.changeimpact.wsdldiffweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.Test;

public class MainTest {

  @Test
  public void startedServerServesThePageAndRedirectsTheRemoteResource() throws Exception {
    Server server = Main.start(0);
    try {
      int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
      HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
      assertEquals(200, page.getResponseCode());
      assertTrue(new String(page.getInputStream().readAllBytes(), "UTF-8").contains("<title>WsdlDiff</title>"));
      HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/x/5843c2113d8b9637?a=1").openConnection();
      // Without this, the connection would follow the redirect, and the 302 and its Location
      // header would not be seen.
      c.setInstanceFollowRedirects(false);
      assertEquals(302, c.getResponseCode());
      assertEquals("https://wsdl-tools.example/5843c2113d8b9637?a=1", c.getHeaderField("Location"));
    } finally {
      // Stopping in finally frees the port even when an assertion fails.
      server.stop();
    }
  }
}
