/*
 * Checks that diffing two postoffice WSDL variants reports a SOAP version change in both
 * directions. Each test parses an old file and a new file through the inherited helpers, diffs
 * them with WSDLDiff and prints the result. It then expects one breaking SOAP_VERSION item with
 * the given old and new values and requires that nothing else changed.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestSoap11toSoap12 extends Base {
	
	/**
	 * The old file is postoffice.wsdl and the new one is postoffice.v3.wsdl. test12to11 swaps
	 * them, so the same pair must yield the mirrored values, 1.2 to 1.1.
	 */
	public void test11to12() throws Exception {
		WSDLParser parser1 = parserFromFile("data/changed-types/soap11-soap12/postoffice.wsdl");
		WSDL parsed1 = parse(parser1);
		
		WSDLParser parser2 = parserFromFile("data/changed-types/soap11-soap12/postoffice.v3.wsdl");
		WSDL parsed2 = parse(parser2);
		
		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toString());
		// The expected values are the bare version strings "1.1" and "1.2", not namespaces, and
		// the old value comes before the new one.
		assertDetectedChange(wd, "SOAP_VERSION", "1.1", "1.2", ChangeType.breaking());
		
		assertAllOtherNoChange(wd);
	}	
	

	
	public void test12to11() throws Exception {
		WSDLParser parser1 = parserFromFile("data/changed-types/soap11-soap12/postoffice.v3.wsdl");
		WSDL parsed1 = parse(parser1);
		
		WSDLParser parser2 = parserFromFile("data/changed-types/soap11-soap12/postoffice.wsdl");
		WSDL parsed2 = parse(parser2);
		
		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());
		assertDetectedChange(wd, "SOAP_VERSION", "1.2", "1.1", ChangeType.breaking());
		
		assertAllOtherNoChange(wd);
	}
	
	
	/**
	 * This uses the same old file as test11to12 but compares it with postoffice.v4.wsdl. The
	 * expected SOAP_VERSION item is identical, so v4 must still report 1.2 as its new version.
	 */
	public void test11to1112() throws Exception {
		WSDLParser parser1 = parserFromFile("data/changed-types/soap11-soap12/postoffice.wsdl");
		WSDL parsed1 = parse(parser1);
		
		WSDLParser parser2 = parserFromFile("data/changed-types/soap11-soap12/postoffice.v4.wsdl");
		WSDL parsed2 = parse(parser2);
		
		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());
		assertDetectedChange(wd, "SOAP_VERSION", "1.1", "1.2", ChangeType.BREAKING);
		
		assertAllOtherNoChange(wd);
	}
	
	
	
	
	
	
	
	/**
	 * This reverses test11to1112 and expects 1.2 to 1.1.
	 */
	public void test1112to11() throws Exception {
		WSDLParser parser1 = parserFromFile("data/changed-types/soap11-soap12/postoffice.v4.wsdl");
		WSDL parsed1 = parse(parser1);
		
		WSDLParser parser2 = parserFromFile("data/changed-types/soap11-soap12/postoffice.wsdl");
		WSDL parsed2 = parse(parser2);
		
		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());
		assertDetectedChange(wd, "SOAP_VERSION", "1.2", "1.1", ChangeType.BREAKING);
		
		assertAllOtherNoChange(wd);
	}
	

	
}
