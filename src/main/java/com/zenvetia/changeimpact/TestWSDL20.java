package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;

public class TestWSDL20 extends Base {
 
	/**
	 * We are expecting an exception we cannot parse it.
	 * Hack - write the test this way
	 */
	public void testBasic() throws Exception {
		WSDLParser p = parserFromFile("data/basic/Basic20.wsdl");
		try { 
			p.parse();
			fail("A WSDL 2.0 file must not parse");
		}
		catch (Exception ex) {
			// When parsing fails, the exception message must name WSDL 2.0.
			assertTrue(ex.getMessage().contains("WSDL 2.0"));
		}
	}
}
