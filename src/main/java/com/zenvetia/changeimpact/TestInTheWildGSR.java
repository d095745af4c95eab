/*
 * Diffs a WSDL that relies on a separate schema file against a single-file WSDL of the same
 * service, then inspects the OUTPUT of one operation in detail. Only the old parser is given the
 * schema file before parsing.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestInTheWildGSR extends Base
{
	public void testBasic() throws Exception
	{
		WSDLParser oldParser = parserFromFile("data/in-the-wild/GSR/old/gsrservice.wsdl");
        oldParser.addAvailableSchema(fromFile("data/in-the-wild/GSR/old/schema.xsd"));
		WSDL oldWsdl = parse(oldParser);

		WSDLParser newParser = parserFromFile("data/in-the-wild/GSR/new/singlewsdlGsrService-Fixed.wsdl");
		WSDL newWsdl = parse(newParser);

		ChangeItem changeItem = WSDLDiff.diff(oldWsdl, newWsdl);
        System.out.println(changeItem.toStringOnlyChanges());

        // findChange walks from the root to the operation node and then to its OUTPUT child, so
        // the assertions below look only inside that response subtree.
        ChangeItem op = findChange(changeItem, "OPERATION", "{http://gsr.entre.applicate.se/}GsrRegistreringFraga");
        
        ChangeItem resp = findChange(op, "OUTPUT");
        assertDetectedChange(resp, "MESSAGE", "{http://gsr.entre.applicate.se/}GsrRegistreringFragaResponse", "{http://gsr.entre.applicate.se/}IGsrService_GsrRegistreringFraga_OutputMessage", ChangeType.NOT_BREAKING);
        assertDetectedChange(resp, "TYPE-NAME", "{http://gsr.entre.applicate.se/}GsrRegistreringFragaResponse", "{embedded}", ChangeType.NOT_BREAKING);
        // The result element exists only in the new response and return exists only in the old
        // one, so each is reported as breaking in the direction where it is missing.
        assertDetectedChange(resp, "ELEMENT", null, "{http://gsr.entre.applicate.se/}GsrRegistreringFragaResult", ChangeType.NEW_TO_OLD_BREAKS);
        assertDetectedChange(resp, "ELEMENT", "{http://gsr.entre.applicate.se/}return", null, ChangeType.OLD_TO_NEW_BREAKS);
	}
}
