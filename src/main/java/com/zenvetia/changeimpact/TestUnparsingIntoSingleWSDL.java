/*
 * Parses a WSDL from the importSchemaConflictingNamespaces data set and passes the result to the
 * inherited assertSerialized check.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;

public class TestUnparsingIntoSingleWSDL extends Base {
	
	public void testParseGenerateValidate() throws Exception {
		WSDLParser p1 = parserFromFile("data/bugs/importSchemaConflictingNamespaces/whole.wsdl");
		WSDL parsed1 = parse(p1);
					
		assertSerialized(parsed1);
	}

}
