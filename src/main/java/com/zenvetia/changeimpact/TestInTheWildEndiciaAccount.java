/*
 * Parses an old and a new account WSDL, diffs them with WSDLDiff and checks the resulting
 * ChangeItem tree. The endpoint location change must be non-breaking, a newly typed dateTime must
 * count as breaking, and nothing else may differ. Both parsed WSDLs are then passed to
 * assertSerialized.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestInTheWildEndiciaAccount extends Base
{
    public void testBasic() throws Exception
    {
        WSDLParser oldParser = parserFromFile("data/in-the-wild/EndiciaAccount/old/account_prod.wsdl");
        WSDL oldWsdl = parse(oldParser);

        WSDLParser newParser = parserFromFile("data/in-the-wild/EndiciaAccount/new/account.wsdl");
        WSDL newWsdl = parse(newParser);

        ChangeItem changeItem = WSDLDiff.diff(oldWsdl, newWsdl);

        System.out.println(changeItem.toStringOnlyChanges());

        // Only the endpoint address moves between environments, and a pure location change is
        // expected to be reported as NOT_BREAKING, with the old value first and the new value
        // second.
        assertDetectedChange(4, changeItem,
            "LOCATION",
            "https://svc01.dev.example/LabelService_prod/account.asmx",
            "https://svc01.dev.example/LabelService/account.asmx",
                ChangeType.NOT_BREAKING);

        assertDetectedChange(changeItem,
            "TYPE",
            null,
            "{http://www.w3.org/2001/XMLSchema}dateTime",
            ChangeType.breaking());

        assertAllOtherNoChange(changeItem);

        // just need to make sure it serialises without throwing a wobbly
        assertSerialized(oldWsdl);
        assertSerialized(newWsdl);
    }
}
