/*
 * Compares a service WSDL with a variant file and diffs them in both directions; each parser first
 * gets the same two XSD files through addAvailableSchema before parse. The forward diff expects an
 * element to lose its namespace and a FORM change from qualified to unqualified. The reverse diff
 * swaps the old and new values and turns the FORM change into NEW_TO_OLD_BREAKS.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestInTheWildBenutzerdaten extends Base {

	public void testBasic() throws Exception {
		final WSDLParser p0 = parserFromFile("data/in-the-wild/getBenutzerdaten/old/BenutzerdatenService.wsdl");
		// Schemas are registered before parse is called on this parser. Each parser needs its own
		// registrations, which is why p2 repeats them.
		p0.addAvailableSchema(fromFile("data/in-the-wild/getBenutzerdaten/old/Benutzerdaten.xsd"));
		p0.addAvailableSchema(fromFile("data/in-the-wild/getBenutzerdaten/old/Exceptions.xsd"));
		WSDL parsed0 = parse(p0);

		final WSDLParser p2 = parserFromFile("data/in-the-wild/getBenutzerdaten/old/BenutzerdatenService.wsdl.type");
		p2.addAvailableSchema(fromFile("data/in-the-wild/getBenutzerdaten/old/Benutzerdaten.xsd"));
		p2.addAvailableSchema(fromFile("data/in-the-wild/getBenutzerdaten/old/Exceptions.xsd"));
		WSDL parsed2 = parse(p2);

		ChangeItem wd = WSDLDiff.diff(parsed0, parsed2);
		String changes = wd.toStringOnlyChanges();
		System.out.println(changes);

		assertDetectedChange(wd, "ELEMENT",
				"{http://ngua.bw.org/verbund/services/benutzerdaten}getBenutzerdatenRequest",
				"getBenutzerdatenRequest", ChangeType.BREAKING);
		// The move from qualified to unqualified is expected as OLD_TO_NEW_BREAKS, while the
		// element change above is plain BREAKING.
		assertDetectedChange(wd, "FORM", "qualified", "unqualified", ChangeType.OLD_TO_NEW_BREAKS);

		assertAllOtherNoChange(wd);

		assertSerialized(parsed0);
		assertSerialized(parsed2);
	}

	public void testReverse() throws Exception {
		final WSDLParser p0 = parserFromFile("data/in-the-wild/getBenutzerdaten/old/BenutzerdatenService.wsdl");
		p0.addAvailableSchema(fromFile("data/in-the-wild/getBenutzerdaten/old/Benutzerdaten.xsd"));
		p0.addAvailableSchema(fromFile("data/in-the-wild/getBenutzerdaten/old/Exceptions.xsd"));
		WSDL parsed0 = parse(p0);

		final WSDLParser p2 = parserFromFile("data/in-the-wild/getBenutzerdaten/old/BenutzerdatenService.wsdl.type");
		p2.addAvailableSchema(fromFile("data/in-the-wild/getBenutzerdaten/old/Benutzerdaten.xsd"));
		p2.addAvailableSchema(fromFile("data/in-the-wild/getBenutzerdaten/old/Exceptions.xsd"));
		WSDL parsed2 = parse(p2);

		// The arguments are swapped compared with testBasic, so the variant file is now the old
		// side.
		ChangeItem wd = WSDLDiff.diff(parsed2, parsed0);
		String changes = wd.toStringOnlyChanges();
		System.out.println(changes);

		assertDetectedChange(wd, "ELEMENT", "getBenutzerdatenRequest",
				"{http://ngua.bw.org/verbund/services/benutzerdaten}getBenutzerdatenRequest", ChangeType.BREAKING);
		// The direction follows argument order, so the same FORM difference becomes
		// NEW_TO_OLD_BREAKS.
		assertDetectedChange(wd, "FORM", "unqualified", "qualified", ChangeType.NEW_TO_OLD_BREAKS);

		assertAllOtherNoChange(wd);

		assertSerialized(parsed0);
		assertSerialized(parsed2);
	}
}
