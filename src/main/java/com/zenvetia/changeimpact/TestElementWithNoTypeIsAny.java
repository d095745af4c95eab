/*
 * Diffs two WSDL versions in which elements gain or lose a SCHEMA-TYPE of XML Schema anyType, and
 * checks how each of those changes is rated. Both parsed models are then checked for
 * serialization.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestElementWithNoTypeIsAny extends Base {

	
	public TestElementWithNoTypeIsAny(){

	}
	
	public void testAnyType()throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/elementWithNoTypeIsAny/postoffice.wsdl");
		WSDL parsed1 = parse(p1);
		
		WSDLParser p2 = parserFromFile("data/changed-types/elementWithNoTypeIsAny/postoffice.v2.wsdl");
		WSDL parsed2 = parse(p2);

		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());
		// The change from null to anyType is asserted here and again below with a different
		// rating. The diff is therefore expected to contain it both as JUST_FOR_YOUR_INFORMATION
		// and as NOT_BREAKING.
		assertDetectedChange(wd, "SCHEMA-TYPE", null, "{http://www.w3.org/2001/XMLSchema}anyType",
				ChangeType.JUST_FOR_YOUR_INFORMATION);
		
		assertDetectedChange(wd, "SCHEMA-TYPE", "{http://www.w3.org/2001/XMLSchema}anyType",
				null, ChangeType.NOT_BREAKING); 
		
		assertDetectedChange(wd, "SCHEMA-TYPE", null, 
				"{http://www.w3.org/2001/XMLSchema}anyType", ChangeType.NOT_BREAKING);
		assertAllOtherNoChange(wd);
		
		assertSerialized(parsed1);
		assertSerialized(parsed2);
	}
}
