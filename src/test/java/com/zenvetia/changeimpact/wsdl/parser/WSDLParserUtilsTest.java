package com.zenvetia.changeimpact.wsdl.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenvetia.changeimpact.OrderWsdls;
import com.zenvetia.changeimpact.errors.ErrorRecord;
import com.zenvetia.changeimpact.errors.ErrorType;
import com.zenvetia.changeimpact.utils.CustomNamespaceContent;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchema;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WSDLParserUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void topWsdlComesBackWithTheImportedSchemaAsUsed() throws Exception {
		WSDL w = OrderWsdls.parse("old");

		assertEquals("Orders.wsdl", w.getSource().getFileNameForUser());
		assertEquals("http://example.com/orders", w.getTargetNamespace());
		assertEquals(0, w.getErrorReporter().getErrorCount());
		WSDLSchema types = w.getUsedSchemas().stream()
				.filter(s -> OrderWsdls.TYPES_NS.equals(s.getTargetNamespace())).findFirst().orElse(null);
		assertEquals("OrderTypes.xsd", types.getSource().getFileNameForUser());
		assertEquals(1, w.getBindings().get(0).getOperations().size());
	}

	@Test
	public void partPointingToAMissingElementIsReported() throws Exception {
		File src = OrderWsdls.dir("old");
		String wsdl = Files.readString(new File(src, "Orders.wsdl").toPath());
		Files.writeString(tmp.getRoot().toPath().resolve("Orders.wsdl"),
				wsdl.replace("element=\"t:GetOrder\"", "element=\"t:NoSuchElement\""));
		Files.copy(new File(src, "OrderTypes.xsd").toPath(), tmp.getRoot().toPath().resolve("OrderTypes.xsd"));

		WSDL w = OrderWsdls.parse(tmp.getRoot());

		ErrorRecord expected = new ErrorRecord(ErrorType.CANNOT_RESOLVE_ELEMENT, "Orders.wsdl",
				"{" + OrderWsdls.TYPES_NS + "}NoSuchElement");
		assertTrue(w.getErrorReporter().getErrors().toString(), w.getErrorReporter().getErrors().contains(expected));
		assertEquals(w.getErrorReporter().getErrors().size(), w.getErrorReporter().getErrorCount());
	}

	@Test
	public void aReboundPrefixNoLongerNamesItsOldOrItsParentsNamespace() {
		CustomNamespaceContent child = new CustomNamespaceContent(new CustomNamespaceContent("p", "urn:parent"));
		child.addNamespace("p", "urn:child");
		assertEquals("urn:child", child.getAllPrefixToNamespacePairs().get("p"));
		assertFalse(child.getPrefixes("urn:parent").hasNext());
		assertNull(child.getPrefix("urn:parent"));
		child.addNamespace("p", "urn:other");
		assertNull(child.getPrefix("urn:child"));
	}
}
