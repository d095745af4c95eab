/*
 * Configures and wraps the JVM's root java.util.logging logger so that every message is written
 * through a single rotating file handler, and prefixes each message with the name of the calling
 * thread. configureLogging must run before logging reaches a file: it builds a per-web-root log
 * directory, installs the file handler (falling back to a temp file when that fails), and attaches
 * a Jetty NCSA access log to the given server. The static info, fine, warning and error helpers
 * all share the one logger field.
 */
package com.zenvetia.changeimpact.utils.log;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.Server;

public class Log {
    /**
     * LogManager returns the root logger for the empty name, so handlers installed here also
     * receive records from any other java.util.logging logger that forwards to its parents.
     */
    public static Logger logger = LogManager.getLogManager().getLogger("");

    public static void info(String message) {
        message = addThread(message);
        logger.info(message);
    }
    public static void fine(String message) {
        message = addThread(message);
        logger.fine(message);
    }
    public static void error(String message, Throwable ex) {
        message = addThread(message);
        logger.log(Level.SEVERE, message, ex);
    }
    public static void error(String message) {
        message = addThread(message);
        logger.log(Level.SEVERE, message);
    }
    public static void warning(String message, Throwable ex) {
        message = addThread(message);
        logger.log(Level.WARNING, message, ex);
    }
    public static void warning(String message) {
        message = addThread(message);
        logger.log(Level.WARNING, message);
    }

    /**
     * Builds the bracketed thread prefix; a call from a thread named "main" with "started"
     * produces "[main] started".
     */
    private static String addThread(String message) {
        return "["+Thread.currentThread().getName()+"] "+message;
    }
    
    public static void configureLogging(Server server, String webRoot) throws IOException {
        // Strips every run of non-alphanumeric characters, so "/ws/v2" becomes "wsv2" and the
        // directory name is "logs.wsv2"; an all-symbol web root leaves just "logs.".
        webRoot = webRoot.replaceAll("[^a-zA-Z0-9]+", "");
        File wd = new File("logs."+webRoot);
        wd.mkdirs();
        
        File log = new File(wd, "wsdldiff.log");
        try {
            addFileHandler(log);
            System.out.println("INFO: Using log file "+log.getAbsolutePath());
        } catch (Exception ex) {
            String msg1 = "WARNING: Cannot write into specified log directory "+log.getAbsolutePath();
            ex.printStackTrace();

            // The fallback gets a fresh temp file, and addFileHandler runs again; if that second
            // attempt also throws, the IOException leaves this method.
            log = File.createTempFile("zenvetia", ".log");
            String msg2 = "WARNING: Using "+log.getAbsolutePath()+" instead.";
            System.err.println(msg2);

            addFileHandler(log);

            // These are logged only after the fallback handler is installed, so the reason for the
            // fallback ends up inside the temp log itself.
            logger.warning(msg1);
            logger.warning(ex.toString());
            logger.warning(msg2);
        }
        
        info("Using Java "+System.getProperty("java.runtime.version"));
        
        File access = new File(wd, "access.log");
        NCSARequestLog requestLog = new NCSARequestLog();
        requestLog.setFilename(access.getAbsolutePath());
        // The date pattern is inserted into the access log file name, and retainDays of 90 lets
        // Jetty delete day files older than that.
        requestLog.setFilenameDateFormat("yyyy_MM_dd");
        requestLog.setRetainDays(90);
        requestLog.setAppend(true);
        requestLog.setExtended(true);
        requestLog.setLogCookies(false);
        requestLog.setLogTimeZone("GMT");
        requestLog.setLogLatency(false);
        requestLog.setPreferProxiedForAddress(true);
        server.setRequestLog(requestLog);
        info("Using access log "+access.getAbsolutePath());
    }
    private static void addFileHandler(File log) throws IOException {
        // Old handlers go first, closed, so a repeated call doesn't write every record twice.
        Handler[] handlers = logger.getHandlers();
        for (Handler handler : handlers) {
            logger.removeHandler(handler);
            handler.close();
        }
        
        // Creates any missing parent directory first, because FileHandler throws if it cannot open
        // its file.
        log.getParentFile().mkdirs();
        // Rotates across 10 files of about 10,000,000 bytes each, so up to roughly 100 MB of log
        // is kept.
        Handler handler = new FileHandler(log.getAbsolutePath(), 10000000, 10);
        handler.setFormatter(new OneLineLogFormatter());
        logger.setUseParentHandlers(false);
        logger.addHandler(handler);
        // At INFO the fine() helper's records are dropped unless this level is lowered later.
        logger.setLevel(Level.INFO);
        // The test write fails here, inside the caller's try, if the file cannot be written, which
        // triggers the temp-file fallback.
        logger.warning("Writing this message into log to check if the log file "+log.getAbsolutePath()+" is accessible...");
        logger.info("It is.");
    }

    public static void mark(String val) {
        OneLineLogFormatter.mark("SESSION", val);
    }
}
