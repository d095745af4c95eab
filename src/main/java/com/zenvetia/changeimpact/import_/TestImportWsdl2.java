/*
 * Tests WSDL imports in two ways. Three tests parse fixture files with the parser, diff one.wsdl
 * against whole.wsdl (plain and recursive import fixtures) or print reported errors, and check
 * serialization. Two more go through the upload path: a Side gets one.wsdl and one-abstract.wsdl
 * as uploaded files and parses them. The result must be a single WSDL with fixed counts of
 * schemas, bindings, port types, services and messages.
 */
package com.zenvetia.changeimpact.import_;

import com.zenvetia.changeimpact.Base;
import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.errors.IErrorReporter;
import com.zenvetia.changeimpact.utils.RandomUtils;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;
import com.zenvetia.changeimpact.wsdldiffweb.process.Side;
import com.zenvetia.changeimpact.wsdldiffweb.process.UploadedFile;

import java.io.File;
import java.util.List;

public class TestImportWsdl2 extends Base {

    public void testBasic() throws Exception {
        WSDLParser p1 = parserFromFile("data/imports/importWsdl2/one.wsdl");
        WSDL parsed1 = parse(p1);
        System.out.println(parsed1);

        WSDLParser p2 = parserFromFile("data/imports/importWsdl2/whole.wsdl");
        WSDL parsed2 = parse(p2);

        ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);

        System.out.println(wd.toStringOnlyChanges());

        assertAllOtherNoChange(wd);

        assertSerialized(parsed1);
        assertSerialized(parsed2);
    }

    public void testRecursive() throws Exception {
        WSDLParser p1 = parserFromFile("data/imports/importWsdlRecursive/one.wsdl");
        WSDL parsed1 = parse(p1);
        // There is no assertion on these errors; they are only printed, so this test needs only
        // parse and serialization to succeed.
        IErrorReporter er = parsed1.getErrorReporter();
        er.getErrors().stream().forEach(e -> System.out.println(e));
        assertSerialized(parsed1);
    }

    public void testRecursiveDiff() throws Exception {
        WSDLParser p1 = parserFromFile("data/imports/importWsdlRecursive/one.wsdl");
        WSDL parsed1 = parse(p1);

        WSDLParser p2 = parserFromFile("data/imports/importWsdlRecursive/whole.wsdl");
        WSDL parsed2 = parse(p2);

        ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);

        System.out.println(wd.toStringOnlyChanges());

        assertAllOtherNoChange(wd);

        assertSerialized(parsed1);
        assertSerialized(parsed2);
    }

    public void testWholeBunch() throws Exception {
        Side side = new Side(RandomUtils.randomId());
        File file = new File("data/imports/importWsdl2/one.wsdl");

        UploadedFile uf = new UploadedFile(file, file.getName());

        // add returns a Side and the result is reassigned each time, so the test works whether
        // Side is changed in place or copied.
        side = side.add(uf);

        file = new File("data/imports/importWsdl2/one-abstract.wsdl");
        uf = new UploadedFile(file, file.getName());
        side = side.add(uf);

        // parse also returns a Side, and the parsed WSDLs are read from that returned one.
        side = side.parse();

        List<WSDL> pw = side.getParsedWsdls();
        // Two uploads yield exactly one parsed WSDL, so one of the files must not appear as a
        // separate WSDL.
        assertEquals(1, pw.size());
        WSDL wsdl = pw.get(0);
        // Expected counts: two used schemas, two messages, and one each of binding, port type and
        // service.
        assertEquals(2, wsdl.getUsedSchemas().size());
        assertEquals(1, wsdl.getBindings().size());
        assertEquals(1, wsdl.getPortTypes().size());
        assertEquals(1, wsdl.getServices().size());
        assertEquals(2, wsdl.getMessages().size());

        System.out.println(wsdl);
    }

    /**
     * Same upload flow and same expected counts as testWholeBunch, run on the recursive import
     * fixtures.
     */
    public void testRecursiveWholeBunch() throws Exception {
        Side side = new Side(RandomUtils.randomId());
        File file = new File("data/imports/importWsdlRecursive/one.wsdl");

        UploadedFile uf = new UploadedFile(file, file.getName());

        side = side.add(uf);

        file = new File("data/imports/importWsdlRecursive/one-abstract.wsdl");
        uf = new UploadedFile(file, file.getName());
        side = side.add(uf);

        side = side.parse();

        List<WSDL> pw = side.getParsedWsdls();
        assertEquals(1, pw.size());
        WSDL wsdl = pw.get(0);
        assertEquals(2, wsdl.getUsedSchemas().size());
        assertEquals(1, wsdl.getBindings().size());
        assertEquals(1, wsdl.getPortTypes().size());
        assertEquals(1, wsdl.getServices().size());
        assertEquals(2, wsdl.getMessages().size());

        System.out.println(wsdl);
    }
}
