/*
 * Runs DiffUtils.diffPayloads on pairs of old and new response files and fails if it produces
 * changed rows outside a set of allowed cases. Both tests split the files with
 * DiffUtils.splitPayload and walk the diff rows in order. Each prints every rejected row before a
 * single assertFalse.
 */
package com.zenvetia.changeimpact.diffutils;

import com.zenvetia.changeimpact.utils.DiffUtils;
import com.zenvetia.changeimpact.utils.FileUtils;
import com.zenvetia.changeimpact.utils.PayloadLineDiff;
import com.zenvetia.changeimpact.wsdldiffweb.ajax.PayloadLine;

import java.io.File;
import java.util.List;

import junit.framework.TestCase;

public class TestNoDiffForElementNames extends TestCase {

	public void testNoChangeInElementNames() throws Exception {
		String s1;
		String s2;
		s1 = FileUtils.loadFileIntoString(new File("tests/_ca_bell_oms_autotype_validatepayment_validatePaymentAndIdentification-old-response.xml"));
		s2 = FileUtils.loadFileIntoString(new File("tests/_ca_bell_oms_autotype_validatepayment_validatePaymentAndIdentification-updated-response.xml"));
		List<PayloadLine> oldPayloadLinesList = DiffUtils.splitPayload(s1);
		List<PayloadLine> nuePayloadLinesList = DiffUtils.splitPayload(s2);
		
		List<PayloadLineDiff> diff = DiffUtils.diffPayloads(oldPayloadLinesList, nuePayloadLinesList);
				
		boolean failed = false;
		for (PayloadLineDiff ad : diff) {
			// Inserted, deleted and equal rows are always allowed; a CHANGE row is allowed only if
			// its text mentions identityValidationDetail, d7c:code or d7c:description.
			if (	
					ad.type.equals("EQUAL") || 
					ad.type.equals("DELETE") ||
					ad.type.equals("INSERT") || 
					(ad.type.equals("CHANGE") && ad.text.contains("identityValidationDetail")) ||
					(ad.type.equals("CHANGE") && ad.text.contains("d7c:code")) ||
					(ad.type.equals("CHANGE") && ad.text.contains("d7c:description"))
				) { 
				continue; 
			}
			System.out.printf("%10s %3d %s\n", ad.type, ad.oldLineNumber, ad.text);
			failed = true;
		}
		
		assertFalse(failed);
	}
	
	/**
	 * Detects a changed row that removes whitespace and puts the same whitespace back, which would
	 * show up as a deletion marker directly followed by an insertion marker.
	 */
	public void testNoRemoveSpacesAddSpaces() throws Exception {
		String s1;
		String s2;
		s1 = FileUtils.loadFileIntoString(new File("tests/initializeProductConfiguration-old-response.xml"));
		s2 = FileUtils.loadFileIntoString(new File("tests/initializeProductConfiguration-new-response.xml"));
		
		List<PayloadLine> oldPayloadLinesList = DiffUtils.splitPayload(s1);
		List<PayloadLine> nuePayloadLinesList = DiffUtils.splitPayload(s2);

		List<PayloadLineDiff> diff = DiffUtils.diffPayloads(oldPayloadLinesList, nuePayloadLinesList);
				
		boolean failed = false;
		for (PayloadLineDiff ad : diff) {
			if ( ad.type.equals("EQUAL") || 
				 ad.type.equals("DELETE") ||
				 ad.type.equals("INSERT")
				) { 
				continue; 
			}
			System.out.printf("%10s %3d %s\n", ad.type, ad.oldLineNumber, ad.text);
			// ...&lt;ax50:field-update -~-~- +~+~+&lt;ax50:field-update&gt;
			if (ad.text.contains(" -~-~-+~+~+ ")) {
				failed = true;
			}
		}
		
		assertFalse(failed);
	}
}
