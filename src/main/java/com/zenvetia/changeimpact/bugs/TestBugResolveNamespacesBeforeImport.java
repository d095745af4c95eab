/*
 * Parses the same WSDL twice, giving one.xsd to the first parser and two.xsd to the second through
 * addAvailableSchema, then diffs the two results and requires that no change is reported.
 */
package com.zenvetia.changeimpact.bugs;

import com.zenvetia.changeimpact.Base;
import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestBugResolveNamespacesBeforeImport extends Base {

	/**
	 * Namespaces should be resolved before parsing imports
	 * 
	 */
	public void testImplicitlyImportSoapEncoding() throws Exception {

		WSDLParser parser1 = parserFromFile("data/bugs/soapencSchema/one.wsdl");
		// The schema is registered before parse is called, so it is available while the WSDL is
		// parsed.
		parser1.addAvailableSchema(fromFile("data/bugs/soapencSchema/one.xsd"));
		WSDL wsdl1 = parse(parser1);	
		
		WSDLParser parser2 = parserFromFile("data/bugs/soapencSchema/one.wsdl");
		parser2.addAvailableSchema(fromFile("data/bugs/soapencSchema/two.xsd"));
		WSDL wsdl2 = parse(parser2);
		
		ChangeItem wd = WSDLDiff.diff(wsdl1, wsdl2);
		System.out.println(wd.toStringOnlyChanges());
		
		assertAllOtherNoChange(wd);
	}	
	
}
