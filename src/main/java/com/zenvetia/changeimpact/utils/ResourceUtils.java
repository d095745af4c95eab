/*
 * Loads classpath resources through the current thread's context class loader. getResourceAsStream
 * tries a minified .min.js or .min.css sibling first, then the exact path, then an index.html
 * treating the path as a directory. The two load methods read a whole resource and close the
 * stream.
 */
package com.zenvetia.changeimpact.utils;

import com.zenvetia.changeimpact.utils.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class ResourceUtils {

	public static InputStream getResourceAsStream(String path) throws Exception {
		InputStream ras;
		
		if (path.endsWith(".js") && !path.endsWith(".min.js")) {
			String min = path.subSequence(0, path.length() - ".js".length()) + ".min.js";
			ras = getResourceFromClasspath(min);
			if (ras != null) return ras;
		}
		
		if (path.endsWith(".css") && !path.endsWith(".min.css")) {
			String min = path.subSequence(0, path.length() - ".css".length()) + ".min.css";
			ras = getResourceFromClasspath(min);
			if (ras != null) return ras;
		}
		
		ras = getResourceFromClasspath(path);
		if (ras != null) return ras;
		
		// "docs" becomes "docs/index.html", "docs/" also becomes "docs/index.html" and an empty
		// path becomes "index.html"; if that fails too, null is returned after a warning.
		String html = path;
		if (html.isEmpty()) {
			html = "index.html";
		} else if (html.endsWith("/")) {
			html += "index.html";
		} else {
			html += "/index.html";
		}
		InputStream ret = getResourceFromClasspath(html);
		if (ret != null) return ret;
		
	
		Log.warning("Failed to load resource from path [" + path + "]");
		return ret;
	}

	private static InputStream getResourceFromClasspath(String path) throws IOException {
		return Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
	}
	
	public static String loadTextResource(String path) throws Exception {
		InputStream ras = getResourceFromClasspath(path);
		if (ras == null) return null;
		
		StringBuilder sb = new StringBuilder();
		
		// Line endings are normalized: every line, the last included, gets exactly one '\n'
		// appended.
		LineNumberReader lnr = new LineNumberReader(new InputStreamReader(ras, "UTF-8"));
		
		while(true) {
			String line = lnr.readLine();
			if (line == null) break;
			
			 sb.append(line).append('\n');
		}
		
		ras.close();
		
		return sb.toString();
	}

	
	/**
	 * Reads 1024-byte chunks until read returns -1, then closes the stream it was given by the
	 * caller.
	 */
	public static byte[] loadBinaryResource(InputStream ras) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		while(true) {
			int n = ras.read(buf);
			if (n<0) break;
			baos.write(buf, 0, n);
		}
		ras.close();
		return baos.toByteArray();
	}


}
