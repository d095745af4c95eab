/*
 * Collects typed error records, with or without a path, and reads them back along with their
 * count.
 */
package com.zenvetia.changeimpact.errors;

import java.util.List;

public interface IErrorReporter {
    void report(ErrorType et, String text);

    void report(ErrorType et, String path, String text);

    List<ErrorRecord> getErrors();

    int getErrorCount();
}
