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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WSDLSerializerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void singleWsdlHoldsTheSchemaAndParsesBackWithoutDifference() throws Exception {
		WSDL original = OrderWsdls.parse("nue");

		String single = new WSDLSerializer(original).serialize();

		assertEquals("the imported schema is inlined", 0, XMLUtils.parseXML(single, null)
				.getElementsByTagNameNS("http://www.w3.org/2001/XMLSchema", "import").getLength());
		assertTrue(single.contains("targetNamespace=\"" + OrderWsdls.TYPES_NS + "\""));
		assertTrue("names stay plain NCNames", single.contains("<service name=\"OrderService\">"));
		File dir = tmp.newFolder("single");
		Files.writeString(dir.toPath().resolve("Single.wsdl"), single);
		WSDL reparsed = OrderWsdls.parse(dir);
		assertEquals(0, reparsed.getErrorReporter().getErrorCount());
		assertTrue(reparsed.getUsedSchemas().stream().anyMatch(s -> OrderWsdls.TYPES_NS.equals(s.getTargetNamespace())
				&& "Single.wsdl".equals(s.getSource().getFileNameForUser())));
		assertEquals(Collections.emptyList(), OrderWsdls.changes(new WSDLDiff().makeDiff(original, reparsed)));
	}

	@Test
	public void aPrefixNamesOnlyTheNamespaceItIsBoundTo() {
		NamespaceContentForSerialization ns = new NamespaceContentForSerialization();
		ns.addNamespace("ns1", "urn:taken");
		assertEquals("ns2:x", ns.replaceCurlyWithPrefix("{urn:new}x"));
		assertEquals("urn:taken", ns.getNamespaceURI("ns1"));
		ns.addNamespace("p", "urn:a");
		ns.addNamespace("p", "urn:b");
		assertEquals("urn:a", ns.getNamespaceURI(ns.getPrefix("urn:a")));
	}
}
