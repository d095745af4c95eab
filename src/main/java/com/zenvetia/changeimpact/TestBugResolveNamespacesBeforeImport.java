/*
 * Diffs two WSDL layouts from each bugs data directory and requires that the diff contain nothing
 * beyond NO_CHANGE or JUST_FOR_YOUR_INFORMATION items. Each parsed WSDL must also survive a
 * serialization round trip.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestBugResolveNamespacesBeforeImport extends Base
{

	public void testParseGenerateValidate() throws Exception
	{
		// Here whole.wsdl is the old side; in testImportWsdl the order is reversed and one.wsdl is
		// the old side.
		WSDLParser p1 = parserFromFile("data/bugs/importSchemaConflictingNamespaces/whole.wsdl");
		WSDL parsed1 = parse(p1);
		
		WSDLParser p2 = parserFromFile("data/bugs/importSchemaConflictingNamespaces/one.wsdl");
		WSDL parsed2 = parse(p2);
		
		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
        System.out.println(wd.toStringOnlyChanges());
        assertAllOtherNoChange(wd);

        assertSerialized(parsed1);
        assertSerialized(parsed2);
	}

	public void testImportWsdl() throws Exception
	{
		WSDLParser p1 = parserFromFile("data/bugs/importWsdlConflictingNamespaces/one.wsdl");
		WSDL parsed1 = parse(p1);
		// Prints each parsed model so that a failing diff can be compared by eye.
		System.out.println(parsed1);
		WSDLParser p2 = parserFromFile("data/bugs/importWsdlConflictingNamespaces/whole.wsdl");
		WSDL parsed2 = parse(p2);
		System.out.println(parsed2);
		
		
		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
        System.out.println(wd.toStringOnlyChanges());
        assertAllOtherNoChange(wd);

        assertSerialized(parsed1);
        assertSerialized(parsed2);
	}

}
