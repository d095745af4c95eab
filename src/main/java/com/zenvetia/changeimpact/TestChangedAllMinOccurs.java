/*
 * Diffs two WSDL versions whose types use an all group with minOccurs changes. It expects a
 * renamed element and minOccurs changes in both directions, and nothing else.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestChangedAllMinOccurs extends Base
{
	public void testBasicInAll() throws Exception
	{
		WSDLParser p1 = parserFromFile("data/changed-types/complexTypesAllMinOccurs0/postoffice.wsdl");
		WSDL parsed1 = parse(p1);

		WSDLParser p2 = parserFromFile("data/changed-types/complexTypesAllMinOccurs0/postoffice.v2.wsdl");
		WSDL parsed2 = parse(p2);

		
		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
        System.out.println(wd.toStringOnlyChanges());
  
        // A rename is reported as a NAME item with the old and new qualified names, classed
        // NOT_BREAKING.
        assertDetectedChange(wd,"NAME","{http://simpleTypes}postoffice-all-minoccurs-0","{http://simpleTypes}postoffice-all-minoccurs-0-2",ChangeType.NOT_BREAKING);

        // Lowering minOccurs (1 to 0) and raising it (0 to 1) appear as separate items, and each
        // breaks in a different direction.
        assertDetectedChange(wd,"MIN-OCCURS","1","0",ChangeType.NEW_TO_OLD_BREAKS);
        assertDetectedChange(wd,"MIN-OCCURS","0","1",ChangeType.OLD_TO_NEW_BREAKS);
        

        assertAllOtherNoChange(wd);
	}

}
