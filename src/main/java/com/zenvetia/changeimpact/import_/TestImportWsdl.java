/*
 * Runs the same checks as the schema import test, but on whole.wsdl and partial.wsdl from the
 * importWsdl fixtures. These are zero errors on both sides, no other changes in the diff, and
 * serializable results.
 */
package com.zenvetia.changeimpact.import_;

import com.zenvetia.changeimpact.Base;
import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestImportWsdl extends Base {

    public void testImportSchema() throws Exception {
        WSDLParser p1 = parserFromFile("data/imports/importWsdl/whole.wsdl");
        WSDL parsed1 = parse(p1);

        WSDLParser p2 = parserFromFile("data/imports/importWsdl/partial.wsdl");
        WSDL parsed2 = parse(p2);

        ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);

        System.out.println(wd.toStringOnlyChanges());

        assertEquals(0, parsed1.getErrorReporter().getErrorCount());
        assertEquals(0, parsed1.getErrorReporter().getErrors().size());
        assertEquals(0, parsed2.getErrorReporter().getErrorCount());
        assertEquals(0, parsed2.getErrorReporter().getErrors().size());
        // Comes after the error checks, so a parse error fails with its own assertion before any
        // diff mismatch.
        assertAllOtherNoChange(wd);

        assertSerialized(parsed1);
        assertSerialized(parsed2);
    }


}
