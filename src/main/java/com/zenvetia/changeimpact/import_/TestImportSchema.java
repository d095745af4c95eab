/*
 * Parses whole.wsdl and partial.wsdl from the importSchema fixtures and diffs them. It then
 * requires zero errors on both sides, by count and by list size, and no other changes in the diff.
 * Finally each parsed WSDL must pass assertSerialized.
 */
package com.zenvetia.changeimpact.import_;

import com.zenvetia.changeimpact.Base;
import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestImportSchema extends Base {

    public void testImportSchema() throws Exception {
        WSDLParser p1 = parserFromFile("data/imports/importSchema/whole.wsdl");
        WSDL parsed1 = parse(p1);

        WSDLParser p2 = parserFromFile("data/imports/importSchema/partial.wsdl");
        WSDL parsed2 = parse(p2);

        ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);

        System.out.println(wd.toStringOnlyChanges());

        // Both accessors are checked, so a reporter whose count and list disagree fails here.
        assertEquals(0, parsed1.getErrorReporter().getErrorCount());
        assertEquals(0, parsed1.getErrorReporter().getErrors().size());
        // The second side's errors are printed before its assertions, so a failure shows which
        // records were reported.
        System.out.println(parsed2.getErrorReporter().getErrorCount());
        System.out.println(parsed2.getErrorReporter().getErrors());
        assertEquals(0, parsed2.getErrorReporter().getErrorCount());
        assertEquals(0, parsed2.getErrorReporter().getErrors().size());
        assertAllOtherNoChange(wd);

        assertSerialized(parsed1);
        assertSerialized(parsed2);
    }
}
