/*
 * Parses two revisions of an identity service description and runs the diff, discarding its
 * result. The test passes if parsing and diffing finish without throwing and both models pass
 * assertSerialized.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestInTheWild_SequenceVsComplex extends Base {

	public void testBasic() throws Exception {
		WSDLParser oldParser = parserFromFile("data/in-the-wild/SequenceVsComplexContent-IdentityService/old/identityservices.xml");
		WSDL oldWsdl = parse(oldParser);

		WSDLParser newParser = parserFromFile("data/in-the-wild/SequenceVsComplexContent-IdentityService/new/identityservices.xml");
		WSDL newWsdl = parse(newParser);

		WSDLDiff.diff(oldWsdl, newWsdl);

		assertSerialized(oldWsdl);

		assertSerialized(newWsdl);
	}

}
