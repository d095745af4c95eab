/*
 * Diffs two revisions of a payment WSDL and pins down the expected changes in occurrence limits,
 * element presence and field types, then requires that nothing else differs.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestInTheWildH2HPayment extends Base
{
	public void testBasic() throws Exception
	{
		WSDLParser oldParser = parserFromFile("data/in-the-wild/H2H-Payment/old/H2H-Payment-old.wsdl");
		WSDL oldWsdl = parse(oldParser);

		WSDLParser newParser = parserFromFile("data/in-the-wild/H2H-Payment/new/H2H-Payment-new.wsdl");
		WSDL newWsdl = parse(newParser);

		ChangeItem changeItem = WSDLDiff.diff(oldWsdl, newWsdl);
		System.out.println(changeItem.toStringOnlyChanges());
		
        assertDetectedChange(changeItem, "MAX-OCCURS", "1", "2", ChangeType.NEW_TO_OLD_BREAKS);
        
        // The txid element is reported twice under the same qualified name, once as removed and
        // once as added, and each is breaking in the direction where it is absent.
        assertDetectedChange(changeItem, "ELEMENT", "{http://bcmc.bfi.owl.co/client/h2h/messages/}txid", null, ChangeType.OLD_TO_NEW_BREAKS);
        assertDetectedChange(changeItem, "ELEMENT", null, "{http://bcmc.bfi.owl.co/client/h2h/messages/}txid", ChangeType.NEW_TO_OLD_BREAKS);
        
        // Raising minOccurs from 0 to 1 turns an optional field into a required one, which is
        // checked as an old-to-new break.
        assertDetectedChange(14, changeItem, "MIN-OCCURS", "0", "1", ChangeType.OLD_TO_NEW_BREAKS);
        assertDetectedChange(2, changeItem, "TYPE-NAME", "{http://www.w3.org/2001/XMLSchema}string", "{http://www.w3.org/2001/XMLSchema}int", ChangeType.breaking());
        
        assertAllOtherNoChange(changeItem);
	}
}
