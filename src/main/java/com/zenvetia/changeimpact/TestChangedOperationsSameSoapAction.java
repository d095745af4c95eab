/*
 * Diffs two versions of a service whose operations share a SOAP action and expects no detected
 * change at all, since no assertDetectedChange call comes before assertAllOtherNoChange. Both
 * parsed models must also pass the serialization check.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestChangedOperationsSameSoapAction extends Base {
	
	public void testChangedOperations() throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/operationsSameSoapAction/postoffice.wsdl");
		WSDL parsed1 = parse(p1);
		WSDLParser p2 = parserFromFile("data/changed-types/operationsSameSoapAction/postoffice.v2.wsdl");
		WSDL parsed2 = parse(p2);
		
		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());
		
		assertAllOtherNoChange(wd);
		
		assertSerialized(parsed1);
		assertSerialized(parsed2);
	}
	
	
}
