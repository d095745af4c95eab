/*
 * Parses one WSDL from the importSchemaNoLocalTypes data folder and runs assertSerialized on the
 * result, with no diff taken.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;

public class TestImportSchemaNoLocalTypes extends Base {

	public void testBasic() throws Exception {
		final WSDLParser p1 = parserFromFile("data/changed-types/importSchemaNoLocalTypes/one.wsdl");
		WSDL parsed1 = parse(p1);

		assertSerialized(parsed1);
	}
}
