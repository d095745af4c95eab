/*
 * Each test parses one real-world WSDL, either the top-level file or a nested Air.wsdl from the
 * same set, and runs assertSerialized on it without any diff.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;

public class TestInTheWildBeastie extends Base {

	public void testBasic() throws Exception {
		final WSDLParser p1 = parserFromFile("data/in-the-wild/uAPI.Beasties.Unpacked/old/TravelPort.wsdl");
		WSDL parsed1 = parse(p1);

		assertSerialized(parsed1);
	}

	public void testAir() throws Exception {
		final WSDLParser p1 = parserFromFile("data/in-the-wild/uAPI.Beasties.Unpacked/old/air_v31_0/Air.wsdl");
		WSDL parsed1 = parse(p1);

		assertSerialized(parsed1);
	}
}
