/*
 * Keeps reported errors in memory in the order they were reported; getErrorCount is the size of
 * that list.
 */
package com.zenvetia.changeimpact.errors;

import java.util.ArrayList;
import java.util.List;

public class WebErrorReporter implements IErrorReporter {
    private List<ErrorRecord> errors = new ArrayList<ErrorRecord>();

    @Override
    public void report(ErrorType et, String text) {
        // Linear scan over earlier records, e.g. reporting the same type and text twice leaves one
        // record.
        for (ErrorRecord er : errors) {
            if (er.type.equals(et) && er.message.equals(text)) {
                // don't add equal errors, prevent stupid overloading
                return;
            }
        }

        ErrorRecord er = new ErrorRecord(et, text);
        errors.add(er);
    }

    @Override
    public void report(ErrorType et, String path, String text) {
        for (ErrorRecord record : errors) {
            // TODO: don't add equal errors on the same xpath..
        }

        ErrorRecord er = new ErrorRecord(et, path, text);
        errors.add(er);
    }

    @Override
    public List<ErrorRecord> getErrors() {
        // Returns the backing list itself, so callers see later reports through it.
        return errors;
    }

    @Override
    public int getErrorCount() {
        return errors.size();
    }

}
