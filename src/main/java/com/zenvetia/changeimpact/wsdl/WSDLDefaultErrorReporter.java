package com.zenvetia.changeimpact.wsdl;

import com.zenvetia.changeimpact.errors.ErrorRecord;
import com.zenvetia.changeimpact.errors.ErrorType;
import com.zenvetia.changeimpact.errors.IErrorReporter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every report, repeats included, in the order received. It travels with a WSDL into the
 * disk cache, so it is Serializable.
 */
public class WSDLDefaultErrorReporter implements IErrorReporter, Serializable {
	private List<ErrorRecord> errors = new ArrayList<>();
	private String prefix;

	/**
	 * Sets the path given to reports that come without one, normally the name of the file being
	 * parsed.
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public void report(ErrorType et, String text) {
		errors.add(new ErrorRecord(et, prefix, text));
	}

	@Override
	public void report(ErrorType et, String path, String text) {
		errors.add(new ErrorRecord(et, path, text));
	}

	/**
	 * Returns the live list.
	 */
	@Override
	public List<ErrorRecord> getErrors() {
		return errors;
	}

	@Override
	public int getErrorCount() {
		return errors.size();
	}
}
