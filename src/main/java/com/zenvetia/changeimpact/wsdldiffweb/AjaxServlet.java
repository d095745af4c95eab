/*
 * Routes every AJAX request through one dispatch path: parameters and uploads are gathered into a
 * map, the workset is looked up, the named handler is called by reflection, and its JSONObject
 * goes back either as JSON or as a file download. Any failure in that chain becomes a 500 reply
 * carrying an error field instead of a servlet exception.
 */
package com.zenvetia.changeimpact.wsdldiffweb;

import com.zenvetia.changeimpact.utils.FileUtils;
import com.zenvetia.changeimpact.utils.log.Log;
import com.zenvetia.changeimpact.wsdldiffweb.process.Workset;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import net.minidev.json.JSONObject;

/**
 * Calls ".../ajax/Name" as the static get (GET) or post (POST) of the class Name in the ajax
 * package, with the workset that the "workset" parameter names and the request's parameters. An
 * uploaded file reaches the handler as the path of its copy under "file" and its name under
 * "file$$$fileName", several as a List.
 */
public class AjaxServlet extends HttpServlet {

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    dispatch("get", req, resp);
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    dispatch("post", req, resp);
  }

  private void dispatch(String verb, HttpServletRequest req, HttpServletResponse resp) throws IOException {
    JSONObject ret;
    try {
      // Path info is the part after /ajax, so /ajax/Compare yields Compare; a bare /ajax gives
      // null path info and ends in the error reply.
      String name = req.getPathInfo().substring(1);
      Map<String, Object> params = new HashMap<>();
      // A parameter sent once becomes a String and one sent several times a List, so a=1&a=2 gives
      // the List [1, 2].
      req.getParameterMap().forEach((k, v) -> params.put(k, v.length == 1 ? v[0] : Arrays.asList(v)));
      String type = req.getContentType();
      if (type != null && type.startsWith("multipart/")) {
        List<String> files = new ArrayList<>();
        List<String> fileNames = new ArrayList<>();
        for (Part part : req.getParts()) {
          if (part.getSubmittedFileName() == null) continue;
          File copy = FileUtils.tmpFile();
          Files.copy(part.getInputStream(), copy.toPath());
          files.add(copy.getAbsolutePath());
          fileNames.add(part.getSubmittedFileName());
        }
        // In a multipart request both keys hold Lists, empty when no file part was sent, and they
        // replace any request parameters of the same name.
        params.put("file", files);
        params.put("file$$$fileName", fileNames);
      }
      String worksetId = (String) params.get("workset");
      Log.mark(worksetId);
      Workset workset = worksetId == null ? null : Workset.findWorksetById(worksetId);
      // getMethod finds only public methods, and invoke with a null target needs a static one, so
      // each handler must be public static taking (Workset, Map).
      Method handler = Class.forName("com.zenvetia.changeimpact.wsdldiffweb.ajax." + name)
          .getMethod(verb, Workset.class, Map.class);
      ret = (JSONObject) handler.invoke(null, workset, params);
    } catch (Exception ex) {
      // invoke wraps a handler's exception in InvocationTargetException; unwrapping it logs and
      // reports the handler's own message, and String.valueOf turns a missing message into "null".
      Throwable cause = ex instanceof InvocationTargetException ? ex.getCause() : ex;
      Log.error("AJAX call " + req.getPathInfo() + " failed", cause);
      resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      ret = new JSONObject();
      ret.put("error", String.valueOf(cause.getMessage()));
    }
    // Only a reply carrying this key is streamed as a file; error replies lack it and so always go
    // out as JSON.
    String download = (String) ret.get("___zenvetia_download_file_name");
    if (download != null) {
      resp.setContentType((String) ret.get("___zenvetia_download_file_type"));
      resp.setHeader("Content-Disposition",
          "attachment; filename=\"" + ret.get("___zenvetia_download_disposition_name") + "\"");
      Files.copy(new File(download).toPath(), resp.getOutputStream());
      return;
    }
    resp.setContentType("application/json; charset=utf-8");
    resp.getWriter().write(ret.toJSONString());
  }
}
