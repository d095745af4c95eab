/*
 * Turns a parsed WSDL into a single document with WSDLSerializer and inspects the result. The
 * first test inlines the imported schema of the "nue" fixture, then writes the text to a folder,
 * parses it back and expects no errors and an empty diff against the original. The second switches
 * a copy to SOAP 1.2 and adds complex types with attributes, then checks the binding namespace and
 * the child order that XML Schema requires. The third checks how NamespaceContentForSerialization
 * hands out and rebinds prefixes.
 */
package com.zenvetia.changeimpact.wsdl.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvetia.changeimpact.OrderWsdls;
import com.zenvetia.changeimpact.utils.NamespaceContentForSerialization;
import com.zenvetia.changeimpact.utils.XMLUtils;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WSDLSerializerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void singleWsdlHoldsTheSchemaAndParsesBackWithoutDifference() throws Exception {
		WSDL original = OrderWsdls.parse("nue");

		String single = new WSDLSerializer(original).serialize();

		// No xsd:import may remain once the schema is written inside the document.
		assertEquals("the imported schema is inlined", 0, XMLUtils.parseXML(single, null)
				.getElementsByTagNameNS("http://www.w3.org/2001/XMLSchema", "import").getLength());
		assertTrue(single.contains("targetNamespace=\"" + OrderWsdls.TYPES_NS + "\""));
		// The service name is written as a bare name, with neither a {namespace} nor a prefix in
		// front of it.
		assertTrue("names stay plain NCNames", single.contains("<service name=\"OrderService\">"));
		File dir = tmp.newFolder("single");
		Files.writeString(dir.toPath().resolve("Single.wsdl"), single);
		WSDL reparsed = OrderWsdls.parse(dir);
		assertEquals(0, reparsed.getErrorReporter().getErrorCount());
		// After the round trip the types schema counts as coming from Single.wsdl itself.
		assertTrue(reparsed.getUsedSchemas().stream().anyMatch(s -> OrderWsdls.TYPES_NS.equals(s.getTargetNamespace())
				&& "Single.wsdl".equals(s.getSource().getFileNameForUser())));
		// The diff between the original and the reparsed WSDL must have no change lines at all.
		assertEquals(Collections.emptyList(), OrderWsdls.changes(new WSDLDiff().makeDiff(original, reparsed)));
	}

	@Test
	public void soap12BindingAndAttributedTypesAreWrittenAsValidWsdl() throws Exception {
		String soap12 = "http://schemas.xmlsoap.org/wsdl/soap12/", xsd = "http://www.w3.org/2001/XMLSchema";
		String seqAndAttr = "<xsd:sequence><xsd:element name=\"b\" type=\"xsd:string\"/></xsd:sequence><xsd:attribute name=\"c\" type=\"xsd:int\"/>";
		File src = OrderWsdls.dir("nue"), dir = tmp.newFolder("soap12");
		// Every SOAP 1.1 binding namespace in Orders.wsdl is swapped for the SOAP 1.2 one.
		Files.writeString(dir.toPath().resolve("Orders.wsdl"), Files.readString(new File(src, "Orders.wsdl").toPath())
				.replace("http://schemas.xmlsoap.org/wsdl/soap/", soap12));
		// Adds type A with a sequence and attribute c, and type E extending A with its own
		// sequence and attribute d.
		Files.writeString(dir.toPath().resolve("OrderTypes.xsd"), Files.readString(new File(src, "OrderTypes.xsd").toPath())
				.replace("</xsd:schema>", "<xsd:complexType name=\"A\">" + seqAndAttr + "</xsd:complexType><xsd:complexType name=\"E\">"
						+ "<xsd:complexContent><xsd:extension base=\"t:A\">" + seqAndAttr.replace("\"c\"", "\"d\"") + "</xsd:extension></xsd:complexContent>"
						+ "</xsd:complexType></xsd:schema>"));

		Document d = XMLUtils.parseXML(new WSDLSerializer(OrderWsdls.parse(dir)).serialize(), null);

		// The "*" local name matches any element, so this counts every element left in the SOAP
		// 1.1 namespace.
		assertEquals("no SOAP 1.1 element in a SOAP 1.2 binding", 0,
				d.getElementsByTagNameNS("http://schemas.xmlsoap.org/wsdl/soap/", "*").getLength());
		// The service port's address must come out as exactly one SOAP 1.2 address element.
		assertEquals(1, d.getElementsByTagNameNS(soap12, "address").getLength());
		NodeList attributes = d.getElementsByTagNameNS(xsd, "attribute");
		int checked = 0;
		for (int i = 0; i < attributes.getLength(); i++) {
			Element attribute = (Element) attributes.item(i);
			// Only the c and d attributes added above are checked; others in the output are
			// skipped.
			if (!attribute.getAttribute("name").matches("[cd]"))
				continue; // the built-in schema for schemas is written too
			List<Node> siblings = XMLUtils.getChildrenElements(attribute.getParentNode());
			// XML Schema puts attributes after the sequence, so each one must be the last child
			// element of its parent.
			assertEquals("attributes follow the sequence", attribute, siblings.get(siblings.size() - 1));
			checked++;
		}
		// Two means both c inside A and d inside E's extension were found and checked.
		assertEquals(2, checked);
	}

	@Test
	public void aPrefixNamesOnlyTheNamespaceItIsBoundTo() {
		NamespaceContentForSerialization ns = new NamespaceContentForSerialization();
		// ns1 is taken, so a new namespace gets the next number, ns2.
		ns.addNamespace("ns1", "urn:taken");
		assertEquals("ns2:x", ns.replaceCurlyWithPrefix("{urn:new}x"));
		assertEquals("urn:taken", ns.getNamespaceURI("ns1"));
		ns.addNamespace("p", "urn:a");
		ns.addNamespace("p", "urn:b");
		// After p is rebound to urn:b, the prefix returned for urn:a must still resolve back to
		// urn:a.
		assertEquals("urn:a", ns.getNamespaceURI(ns.getPrefix("urn:a")));
	}
}
