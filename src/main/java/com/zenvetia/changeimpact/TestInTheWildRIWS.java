/*
 * Compares a production revision of a service description with a revision kept in a separate
 * folder and checks the expected entries in the diff tree. Each changed element or part shows up
 * as a pair of entries: one with only an old value and one with only a new value. The printed
 * change text is kept in a local before it is printed.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestInTheWildRIWS extends Base {
	public void testBasic() throws Exception {
		WSDLParser oldParser = parserFromFile("data/in-the-wild/RIWS/old/RIWS_Prod.wsdl");
		WSDL oldWsdl = parse(oldParser);

		WSDLParser newParser = parserFromFile("data/in-the-wild/RIWS/new/RIWS.wsdl");
		WSDL newWsdl = parse(newParser);

		ChangeItem changeItem = WSDLDiff.diff(oldWsdl, newWsdl);

		String changes = changeItem.toStringOnlyChanges();
		System.out.println(changes);

		// This first call passes an extra leading integer, 20, ahead of the usual arguments. The
		// calls after it use the shorter form.
		assertDetectedChange(20, changeItem, "ELEMENT", null, "{http://operations.riws.ffusion.sybase.ae}requestedFrom", ChangeType.BREAKING);
		assertDetectedChange(changeItem, "ELEMENT", "{http://eservices.request.beans.operations.riws.ffusion.sybase.ae}purpose", null, ChangeType.BREAKING);
		assertDetectedChange(changeItem, "ELEMENT", null, "{http://eservices.request.beans.operations.riws.ffusion.sybase.ae}purpose", ChangeType.BREAKING);
		// The amount pair expects the value returned by ChangeType.breaking(), while the purpose
		// pair above expects the BREAKING constant.
		assertDetectedChange(changeItem, "ELEMENT", "{http://eservices.request.beans.operations.riws.ffusion.sybase.ae}amount", null, ChangeType.breaking());
		assertDetectedChange(changeItem, "ELEMENT", null, "{http://eservices.request.beans.operations.riws.ffusion.sybase.ae}amount", ChangeType.breaking());
		// The message part named filter appears as both an old-only entry and a new-only entry,
		// each expected BREAKING.
		assertDetectedChange(changeItem, "PART", "filter", null, ChangeType.BREAKING);
		assertDetectedChange(changeItem, "PART", null, "filter", ChangeType.BREAKING);
		// An operation present only in the new revision is expected NOT_BREAKING.
		assertDetectedChange(changeItem, "OPERATION", null, "{http://riws.ffusion.sybase.ae}validateChequeBookEligibility", ChangeType.NOT_BREAKING);

		assertAllOtherNoChange(changeItem);
	}

}
