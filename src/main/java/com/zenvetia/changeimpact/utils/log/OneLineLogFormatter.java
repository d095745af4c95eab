package com.zenvetia.changeimpact.utils.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes each record on one line: time, level, the marks of the logging thread, message; a
 * throwable follows with its stack trace.
 */
public class OneLineLogFormatter extends Formatter {

    private static final ThreadLocal<Map<String, String>> marks = ThreadLocal.withInitial(TreeMap::new);

    /**
     * Tags the following records of this thread with key=value; a null value drops the tag.
     */
    public static void mark(String key, String value) {
        if (value == null) {
            marks.get().remove(key);
        } else {
            marks.get().put(key, value);
        }
    }

    @Override
    public String format(LogRecord record) {
        StringBuilder sb = new StringBuilder();
        sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())));
        sb.append(' ').append(record.getLevel().getName());
        marks.get().forEach((k, v) -> sb.append(' ').append(k).append('=').append(v));
        sb.append(' ').append(formatMessage(record)).append(System.lineSeparator());
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(sw));
            sb.append(sw);
        }
        return sb.toString();
    }
}
