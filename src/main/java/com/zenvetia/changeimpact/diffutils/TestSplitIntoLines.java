/*
 * Checks that the generated wsdldiff-element-id attribute never appears in any diff row. The two
 * payloads differ only in that attribute's values and use CRLF line endings, and the first line
 * holds an opening tag, leading text and a nested opening tag together.
 */
package com.zenvetia.changeimpact.diffutils;

import com.zenvetia.changeimpact.utils.DiffUtils;
import com.zenvetia.changeimpact.utils.PayloadLineDiff;
import com.zenvetia.changeimpact.wsdldiffweb.ajax.PayloadLine;

import java.util.List;

import junit.framework.TestCase;

public class TestSplitIntoLines extends TestCase {

	public void testNoChangeInElementNames() {
		String s1 = ("<value wsdldiff-element-id=\"1K9Q3GBF000AR\" bf6:random=\"any random value\">Here's some leading text.<ba2:AISWebServiceException wsdldiff-element-id=\"0K9Q3GBF000AR\">\r\n" + 
					 "                        <faultCode>al yzcyza1</faultCode>\r\n" + 
					 "                        <faultMessage>fq a zt gz</faultMessage>\r\n" + 
					 "                        <faultDetails>n03k3 gyht</faultDetails>\r\n" + 
					 "                     </ba2:AISWebServiceException>\r\n" + 
					 "                  </value>");
		String s2 = ("<value wsdldiff-element-id=\"0K9Q3J77G02BP\" bf6:random=\"any random value\">Here's some leading text.<ba2:AISWebServiceException wsdldiff-element-id=\"0K9Q3J77G02BP\">\r\n" + 
					 "                        <faultCode>al yzcyza1</faultCode>\r\n" + 
					 "                        <faultMessage>fq a zt gz</faultMessage>\r\n" + 
					 "                        <faultDetails>n03k3 gyht</faultDetails>\r\n" + 
					 "                     </ba2:AISWebServiceException>\r\n" + 
					 "                  </value>");
		
		List<PayloadLine> oldPayloadLinesList = DiffUtils.splitPayload(s1);
		List<PayloadLine> nuePayloadLinesList = DiffUtils.splitPayload(s2);

		List<PayloadLineDiff> diff = DiffUtils.diffPayloads(oldPayloadLinesList, nuePayloadLinesList);
		
		// The assertion runs on every row, EQUAL rows included, so the attribute must be missing
		// from unchanged lines as well as changed ones.
		for (PayloadLineDiff ad : diff) {
			System.out.printf("%10s %3d %s\n", ad.type, ad.oldLineNumber, ad.text);
			// make sure the wsdldiff-element-id attribute is never part of the diff
			assertFalse(ad.text.contains("wsdldiff"));
		}
	}
}
