/*
 * Discards every report: both report overloads do nothing, so getErrors always gives an empty list
 * and getErrorCount always gives zero.
 */
package com.zenvetia.changeimpact.errors;

import java.util.Collections;
import java.util.List;

public class DummyErrorReporter implements IErrorReporter {
    @Override
    public void report(ErrorType et, String text) {
        // NOP
    }

    @Override
    public void report(ErrorType et, String path, String text) {
        // NOP
    }

    @Override
    public List<ErrorRecord> getErrors() {
        // Shared immutable empty list, so callers cannot add to it.
        return Collections.EMPTY_LIST;
    }

    @Override
    public int getErrorCount() {
        return 0;
    }
}
