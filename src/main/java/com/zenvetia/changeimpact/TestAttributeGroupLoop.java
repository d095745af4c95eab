/*
 * Diffs two versions of a WSDL whose attribute groups refer to one another in a loop. It expects
 * one removed attribute with OHOH impact, two added attributes with FINE impact, and no other
 * change.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.changeitem.ImpactType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestAttributeGroupLoop extends Base
{
	public void testAnyType() throws Exception
	{
		WSDLParser p1 = parserFromFile("data/changed-types/attributeGroupLoop/postoffice.wsdl");
		WSDL parsed1 = parse(p1);
		
		WSDLParser p2 = parserFromFile("data/changed-types/attributeGroupLoop/postoffice.v2.wsdl");
		WSDL parsed2 = parse(p2);
		
		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
        System.out.println(wd.toStringOnlyChanges());
        
        // A removal shows as an old value with a null new value, classed as OLD_TO_NEW_BREAKS.
        assertDetectedChange(1,wd,"ATTRIBUTE","{http://simpleTypes}someattribute20",null,ChangeType.OLD_TO_NEW_BREAKS,ImpactType.OHOH);
        assertDetectedChange(1,wd,"ATTRIBUTE",null,"{http://simpleTypes}someattribute21",ChangeType.NEW_TO_OLD_BREAKS,ImpactType.FINE);
        assertDetectedChange(1,wd,"ATTRIBUTE",null,"{http://simpleTypes}someattribute30",ChangeType.NEW_TO_OLD_BREAKS,ImpactType.FINE);
        
        // Passes only if the three attribute asserts above marked every breaking item.
        assertAllOtherNoChange(wd);
	}

}
