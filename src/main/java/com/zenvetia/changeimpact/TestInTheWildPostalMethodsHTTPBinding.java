/*
 * Diffs two revisions of a postal WSDL in which the new one adds an HTTP PUT port and binding and
 * alters the HTTP details of existing bindings. The test then checks each expected change and
 * requires that nothing else differs.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestInTheWildPostalMethodsHTTPBinding extends Base
{
	public void testHTTP() throws Exception
	{
		WSDLParser oldParser = parserFromFile("data/in-the-wild/PostalMethods/old/PostalMethods.WSDL");
		WSDL oldWsdl = parse(oldParser);

		WSDLParser newParser = parserFromFile("data/in-the-wild/PostalMethods/new/PostalMethods.WSDL");
		WSDL newWsdl = parse(newParser);

		ChangeItem changeItem = WSDLDiff.diff(oldWsdl, newWsdl);

		System.out.println(changeItem.toStringOnlyChanges());
        
        // The added port, its address and its binding reference exist only in the new file, so
        // each has null on the old side and is NOT_BREAKING.
        assertDetectedChange(changeItem, "PORT", null, "{PostalMethods}PostalWSHttpPut", ChangeType.NOT_BREAKING);
        assertDetectedChange(changeItem, "LOCATION", null, "https://api.postalmethods.com/2009-02-26/Put", ChangeType.NOT_BREAKING);
        assertDetectedChange(changeItem, "BINDING_REF", null, "{PostalMethods}PostalWSHttpPut", ChangeType.NOT_BREAKING);
        
        // breaks
        assertDetectedChange(changeItem, "VERB", "POST", "PUT", ChangeType.breaking());
        // A changed relative path for the operation is expected to be breaking, unlike the changed
        // endpoint addresses checked in the other tests.
        assertDetectedChange(changeItem, "LOCATION", "/SendLetter", "/SendLetter/v2", ChangeType.breaking());
        assertDetectedChange(2, changeItem, "URL_ENCODED", "true", "false", ChangeType.BREAKING);
        // Unlike the new ports and operations, a content type with no old value is still expected
        // to count as breaking.
        assertDetectedChange(changeItem, "CONTENT_TYPE", null, "application/x-www-form-urlencoded", ChangeType.breaking());
        assertDetectedChange(changeItem, "CONTENT_TYPE", null, "application/json", ChangeType.breaking());
        
        assertDetectedChange(changeItem, "URL_REPLACEMENT", "false", "true", ChangeType.breaking());
        
        // A content type that exists on both sides but differs is reported as its own change,
        // separate from the new-only content types above.
        assertDetectedChange(changeItem, "CONTENT_TYPE", "application/x-www-form-urlencoded", "application/json", ChangeType.breaking());
        
        // should say bindings are not the same as above `CONTENT_TYPE` changes
        assertDetectedChange(changeItem, "BINDING", null, "{PostalMethods}PostalWSHttpPut", ChangeType.NOT_BREAKING);
        
        // old could not be found
        assertDetectedChange(changeItem, "PORT_TYPE_NOT_RESOLVED", null, "{PostalMethods}PostalWSHttpPut", ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO);
        
        // Like the other additions, a new-only operation is expected not to break clients.
        assertDetectedChange(changeItem, "OPERATION", null, "{PostalMethods}SendLetter", ChangeType.NOT_BREAKING);
        
        // avoid a false positive for changes
        assertAllOtherNoChange(changeItem);
	}
}
