/*
 * Checks the diff of two service versions where one operation is deleted, another keeps its name
 * but changes its SOAP action, and a new one is added. The removal and the addition are expected
 * as two separate changes, and nothing else may differ.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestChangedOperationsAddChangeDeleteSoapAction extends Base {
	
	public void testChangedOperations() throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/operationsSoapActionDeleteChangeAdd/postoffice.wsdl");
		WSDL parsed1 = parse(p1);
		WSDLParser p2 = parserFromFile("data/changed-types/operationsSoapActionDeleteChangeAdd/postoffice.v2.wsdl");
		WSDL parsed2 = parse(p2);
		
		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());
		
		//regrettably we are not smart enough to detect this kind of change
		assertDetectedChange(wd, "OPERATION","{http://simpleTypes}Location", null, ChangeType.OLD_TO_NEW_BREAKS);
		// A changed SOAP action on an operation that keeps its name is classified as breaking.
		assertDetectedChange(wd, "SOAPACTION","Vacation", "Vacation.V2", ChangeType.breaking());
		assertDetectedChange(wd, "OPERATION",null, "{http://simpleTypes}GetTotallyDifferentValue", ChangeType.NOT_BREAKING);
		
		assertAllOtherNoChange(wd);

		assertSerialized(parsed1);
		assertSerialized(parsed2);
	}
	
	
}
