/*
 * Serves static resources through Jetty's default servlet, but redirects one fixed final path
 * segment to a remote address, carrying over the query string.
 */
package com.zenvetia.changeimpact.wsdldiffweb;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.DefaultServlet;

public class WsdlDiffServlet extends DefaultServlet {

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    String method = req.getRequestURI();
    // Keeps only the text after the last slash, so "/a/b" gives "b" and a URI ending in a slash
    // gives an empty string.
    int slash = method.lastIndexOf('/');
    if (slash >= 0) {
      method = method.substring(slash + 1, method.length());
    }
    // this resource is served by the remote site; forward the request there
    if ("5843c2113d8b9637".equals(method)) {
      // The question mark is added even when no query follows, so the URL then ends in "?".
      String url = "https://wsdl-tools.example/" + method + "?";
      String query = req.getQueryString();
      if (query != null) {
        url += query;
      }
      resp.sendRedirect(url);
      return;
    }
    super.doGet(req, resp);
  }
}
