/*
 * Parses the "old" Orders fixture, or copies of it edited and written into a temporary folder, and
 * checks what the parser reports. The tests cover the top WSDL together with its imported
 * OrderTypes.xsd, an error record for a part that names a missing element, a union whose member
 * types must survive schema formatting, and a schema file that is not well-formed. The copies are
 * made by direct file writes or through parseOldWithTypes, then parsed from the folder with
 * OrderWsdls.parse. The last test drives CustomNamespaceContent directly to check that rebinding a
 * prefix hides its earlier namespaces.
 */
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
		// orElse(null) makes a missing types schema surface as a NullPointerException on the next
		// line rather than inside the stream.
		WSDLSchema types = w.getUsedSchemas().stream()
				.filter(s -> OrderWsdls.TYPES_NS.equals(s.getTargetNamespace())).findFirst().orElse(null);
		assertEquals("OrderTypes.xsd", types.getSource().getFileNameForUser());
		// The old fixture's binding has a single operation; the diff test shows the nue fixture
		// adding CancelOrder.
		assertEquals(1, w.getBindings().get(0).getOperations().size());
	}

	@Test
	public void partPointingToAMissingElementIsReported() throws Exception {
		File src = OrderWsdls.dir("old");
		String wsdl = Files.readString(new File(src, "Orders.wsdl").toPath());
		// Only the part's element reference changes, and OrderTypes.xsd is copied unchanged, so
		// the new name cannot resolve.
		Files.writeString(tmp.getRoot().toPath().resolve("Orders.wsdl"),
				wsdl.replace("element=\"t:GetOrder\"", "element=\"t:NoSuchElement\""));
		Files.copy(new File(src, "OrderTypes.xsd").toPath(), tmp.getRoot().toPath().resolve("OrderTypes.xsd"));

		WSDL w = OrderWsdls.parse(tmp.getRoot());

		// The record is matched by equality on its type, the file it was found in and the
		// {namespace}name of the missing element.
		ErrorRecord expected = new ErrorRecord(ErrorType.CANNOT_RESOLVE_ELEMENT, "Orders.wsdl",
				"{" + OrderWsdls.TYPES_NS + "}NoSuchElement");
		assertTrue(w.getErrorReporter().getErrors().toString(), w.getErrorReporter().getErrors().contains(expected));
		// The count must agree with the list, so no error is counted without also being recorded.
		assertEquals(w.getErrorReporter().getErrors().size(), w.getErrorReporter().getErrorCount());
	}

	@Test
	public void unionKeepsAllItsMemberTypesWhenItsSchemaIsFormatted() throws Exception {
		// A union of two existing types is appended just before the schema's closing tag.
		String types = Files.readString(new File(OrderWsdls.dir("old"), "OrderTypes.xsd").toPath()).replace("</xsd:schema>",
				"<xsd:simpleType name=\"Either\"><xsd:union memberTypes=\"t:Status t:OrderId\"/></xsd:simpleType></xsd:schema>");

		WSDL w = parseOldWithTypes(types);

		WSDLSchema schema = w.getUsedSchemas().stream()
				.filter(s -> OrderWsdls.TYPES_NS.equals(s.getTargetNamespace())).findFirst().get();
		// Formatting writes the types namespace with the tns prefix, and the memberTypes list must
		// keep both names in their order.
		assertTrue(schema.format(), schema.format().contains("memberTypes=\"tns:Status tns:OrderId\""));
	}

	@Test
	public void schemaFileThatDoesNotParseIsReportedAndTheWsdlStillParses() throws Exception {
		// The schema element is never closed, so OrderTypes.xsd is not well-formed XML.
		WSDL w = parseOldWithTypes("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");

		// Once by the import that cannot read it, once as an uploaded file that is neither WSDL nor schema.
		for (String path : new String[] {"Orders.wsdl", "OrderTypes.xsd"})
			assertTrue(path + " " + w.getErrorReporter().getErrors(), w.getErrorReporter().getErrors().stream()
					.anyMatch(e -> e.type == ErrorType.CANT_PARSE && path.equals(e.path)));
	}

	/** The old Orders.wsdl in a folder of its own beside an OrderTypes.xsd of the given text. */
	private WSDL parseOldWithTypes(String types) throws Exception {
		// A new folder on each call keeps the files of different tests apart.
		File dir = tmp.newFolder();
		Files.copy(new File(OrderWsdls.dir("old"), "Orders.wsdl").toPath(), dir.toPath().resolve("Orders.wsdl"));
		Files.writeString(dir.toPath().resolve("OrderTypes.xsd"), types);
		return OrderWsdls.parse(dir);
	}

	@Test
	public void aReboundPrefixNoLongerNamesItsOldOrItsParentsNamespace() {
		CustomNamespaceContent child = new CustomNamespaceContent(new CustomNamespaceContent("p", "urn:parent"));
		// p was bound to urn:parent in the parent; rebinding it in the child must hide the
		// parent's binding in both lookup directions.
		child.addNamespace("p", "urn:child");
		assertEquals("urn:child", child.getAllPrefixToNamespacePairs().get("p"));
		assertFalse(child.getPrefixes("urn:parent").hasNext());
		assertNull(child.getPrefix("urn:parent"));
		// A second rebinding must also drop the reverse lookup of the child's previous namespace.
		child.addNamespace("p", "urn:other");
		assertNull(child.getPrefix("urn:child"));
	}
}
