/*
 * Checks that diffing the old and new RequestPayment request files yields no inserted or deleted
 * lines, and that every changed line mentions "desc" or "/paymentMean".
 */
package com.zenvetia.changeimpact.diffutils;

import com.zenvetia.changeimpact.utils.DiffUtils;
import com.zenvetia.changeimpact.utils.FileUtils;
import com.zenvetia.changeimpact.utils.PayloadLineDiff;
import com.zenvetia.changeimpact.wsdldiffweb.ajax.PayloadLine;

import java.io.File;
import java.util.List;

import junit.framework.TestCase;

public class TestBugNotInsertForOccurs extends TestCase {
	
	public void testNoChangeInElementNames() throws Exception {
		String s1;
		String s2;
		s1 = FileUtils.loadFileIntoString(new File("tests/RequestPayment_RequestPayment-old-request.xml"));
		s2 = FileUtils.loadFileIntoString(new File("tests/RequestPayment_RequestPayment-new-request.xml"));
		
		
		List<PayloadLine> oldPayloadLinesList = DiffUtils.splitPayload(s1);
		List<PayloadLine> nuePayloadLinesList = DiffUtils.splitPayload(s2);
		
		List<PayloadLineDiff> diff = DiffUtils.diffPayloads(oldPayloadLinesList, nuePayloadLinesList);
		// Set by any offending row; the loop keeps going so that every acceptable changed row is
		// still printed before the single assertion at the end.
		boolean failed = false;
		for (PayloadLineDiff ad : diff) {
			if (ad.type.equals("EQUAL")) {
				continue;
			}
			if (ad.type.equals("DELETE")) {
				failed = true;
				continue;
			}
			if (ad.type.equals("INSERT")) {
				failed = true;
				continue;
			}

			// Only rows whose type is not EQUAL, DELETE or INSERT get here, so only those are
			// printed.
			System.out.printf("%10s %3d %s\n", ad.type, ad.oldLineNumber, ad.text);
			
			// A changed row passes if its text contains either substring, so a row holding
			// "/paymentMean" but not "desc" still passes.
			if (! ad.text.contains("desc") && ! ad.text.contains("/paymentMean")) {
				failed = true;
			}
		}
		assertFalse(failed);
	}
}
