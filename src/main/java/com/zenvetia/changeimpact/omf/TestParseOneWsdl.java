/*
 * Parses the OMF old QualificationService and LocationManagementService WSDLs with the Base
 * helpers and prints each parsed result; with no assertions, a test fails only when parsing
 * throws.
 */
package com.zenvetia.changeimpact.omf;

import com.zenvetia.changeimpact.Base;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;

public class TestParseOneWsdl extends Base {

	public void testQual() throws Exception {
		WSDLParser parser = parserFromFile("data/in-the-wild/OMF/old/QualificationService.wsdl");
		WSDL parsed0 = parse(parser);
		System.out.println(parsed0);
	}

	public void testLMS() throws Exception {

		WSDLParser parser = parserFromFile("data/in-the-wild/OMF/old/LocationManagementService.wsdl");
		WSDL parsed0 = parse(parser);
		System.out.println(parsed0);
	}

}
