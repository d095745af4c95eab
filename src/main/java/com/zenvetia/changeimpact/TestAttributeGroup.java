/*
 * Diffs two versions of a WSDL whose types use attribute groups. It expects exactly one
 * enumeration change and one added attribute, and no other change, then checks that both versions
 * survive a serialization round trip.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.changeitem.ImpactType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestAttributeGroup extends Base
{
	public void testAnyType() throws Exception
	{
		WSDLParser p1 = parserFromFile("data/changed-types/attributeGroup/postoffice.wsdl");
		WSDL parsed1 = parse(p1);
		
		WSDLParser p2 = parserFromFile("data/changed-types/attributeGroup/postoffice.v2.wsdl");
		WSDL parsed2 = parse(p2);
		
		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
        System.out.println(wd.toStringOnlyChanges());
        
        assertDetectedChange(wd,"ENUMERATION","[BB, BR]","[BC, BR]",ChangeType.breaking());
        // An attribute present only in v2: the old value is null, the type is NEW_TO_OLD_BREAKS,
        // and FINE must be the item's own input or output impact.
        assertDetectedChange(1,wd,"ATTRIBUTE",null,"{http://simpleTypes}someattribute12",ChangeType.NEW_TO_OLD_BREAKS,ImpactType.FINE);
        
        // This must follow the detection asserts, because it relies on the items they marked.
        assertAllOtherNoChange(wd);
        
        assertSerialized(parsed1);
        assertSerialized(parsed2);
	}

}
