/*
 * Only parses one WSDL from the imports data set, so success means parse completes without
 * throwing.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;

public class TestImportWsdlDifferentNamespaces extends Base {

	public void testBasic() throws Exception {
		final WSDLParser p1 = parserFromFile("data/imports/importWsdlDifferentNamespaces/one.wsdl");
		parse(p1);
	}
}
