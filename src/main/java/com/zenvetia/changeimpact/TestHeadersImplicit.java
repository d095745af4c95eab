/*
 * Diffs a headers WSDL against a variant in which header h5 belongs to a message named Implicit,
 * and asserts the header and message renames as non-breaking. After the serialization checks, it
 * builds an INPUT payload from the first WSDL alone and prints it.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.utils.XMLUtils;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.WSDLNamespaceAndName;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdl.payloadgenerator.WSDLPayloadGenerator;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

import org.w3c.dom.Document;

public class TestHeadersImplicit extends Base {

	public void testHeadersImplicit() throws Exception {
		final WSDLParser p1 = parserFromFile("data/changed-types/partsHeadersImplicit/headers.wsdl");
		WSDL parsed1 = parse(p1);

		final WSDLParser p2 = parserFromFile("data/changed-types/partsHeadersImplicit/headers.implicit.wsdl");
		WSDL parsed2 = parse(p2);

		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());

		// Header h5 moved to the implicit message
		assertDetectedChange(wd, "HEADER", "{http://simpleTypes}LocationRequest h5",
				"{http://simpleTypes}Implicit h5", ChangeType.NOT_BREAKING);
		assertDetectedChange(wd, "MESSAGE", "{http://simpleTypes}LocationRequest",
				"{http://simpleTypes}Implicit", ChangeType.NOT_BREAKING);

		assertAllOtherNoChange(wd);

		assertSerialized(parsed1);
		assertSerialized(parsed2);

		// Both names are passed as strings in {namespace}local form, and the third argument is the
		// string INPUT. The returned DOM Document is only pretty-printed, and no assertion checks
		// its content.
		WSDLPayloadGenerator gen = new WSDLPayloadGenerator(parsed1);
		Document req = gen.generatePayload(new WSDLNamespaceAndName("{http://simpleTypes}Binding1"),
				new WSDLNamespaceAndName("{http://simpleTypes}Location"), "INPUT");
		System.out.println(XMLUtils.prettyPrint(req));
	}
}
