/*
 * Builds a javax.xml Validator from a parsed WSDL through ValidatorUtils and runs payloads against
 * it. A generated GetOrder request of the "nue" Orders fixture must pass, and must fail once its
 * orderId no longer fits the schema pattern. An rpc-style WSDL, written into a temporary folder,
 * with a single input-only operation and no types section must still yield a validator that
 * accepts a matching wrapper element.
 */
package com.zenvetia.changeimpact.utils;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenvetia.changeimpact.OrderWsdls;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.WSDLBinding;
import com.zenvetia.changeimpact.wsdl.WSDLNamespaceAndName;
import com.zenvetia.changeimpact.wsdl.payloadgenerator.WSDLPayloadGenerator;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchema;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Validator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class ValidatorUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void generatedPayloadIsAcceptedAndABrokenOneRejected() throws Exception {
		WSDL wsdl = OrderWsdls.parse("nue");
		// buildValidator and validatePayload write their work files into the working directory;
		// remove the ones this test creates
		List<File> created = new ArrayList<>();
		// payload-top-element.xml and RPCMessages.xsd have fixed names, while each schema file is
		// named from its target namespace through namespaceToUniqueFileName.
		for (String f : new String[] { "payload-top-element.xml", "RPCMessages.xsd" })
			created.add(new File(f));
		wsdl.getAvailableSchemas().forEach(s -> created.add(new File(WSDLSchema.namespaceToUniqueFileName(s.getTargetNamespace()))));
		// Dropping names that already exist keeps the finally block from deleting files that were
		// there before the test ran.
		created.removeIf(File::exists);
		try {
			Validator val = ValidatorUtils.buildValidator(wsdl);
			WSDLBinding binding = wsdl.getBindings().get(0);
			Document req = new WSDLPayloadGenerator(wsdl, true).generatePayload(binding,
					new WSDLNamespaceAndName("http://example.com/orders", "GetOrder"), "INPUT");
			File saved = tmp.newFile("GetOrder.req");

			// validatePayload also writes the payload into saved, which is why the file's text is
			// checked for the operation's element name.
			ValidatorUtils.validatePayload(val, req, saved);
			assertTrue(FileUtils.loadFileIntoString(saved).contains("GetOrder"));

			// "12AB" does not fit the two-letter, four-digit orderId pattern that the generator
			// test checks, so the same validator must now throw, with the bad value in its
			// message.
			req.getElementsByTagNameNS(OrderWsdls.TYPES_NS, "orderId").item(0).setTextContent("12AB");
			try {
				ValidatorUtils.validatePayload(val, req, saved);
				fail("an orderId off the pattern must be rejected");
			} catch (RuntimeException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("12AB"));
			}
		} finally {
			created.forEach(File::delete);
		}
	}

	@Test
	public void rpcBindingWithTheXsPrefixAndAOneWayOperationGetsAValidator() throws Exception {
		// The operation Notify has only an input, and its one part is typed xs:string instead of
		// naming an element; the schema namespace is bound to the xs prefix.
		Files.writeString(tmp.getRoot().toPath().resolve("Rpc.wsdl"), "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/'"
				+ " xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' xmlns:xs='http://www.w3.org/2001/XMLSchema'"
				+ " xmlns:tns='urn:rpc' targetNamespace='urn:rpc'><message name='Ping'><part name='text' type='xs:string'/></message>"
				+ "<portType name='P'><operation name='Notify'><input message='tns:Ping'/></operation></portType>"
				+ "<binding name='B' type='tns:P'><soap:binding style='rpc' transport='http://schemas.xmlsoap.org/soap/http'/>"
				+ "<operation name='Notify'><input><soap:body use='literal' namespace='urn:rpc'/></input></operation></binding></definitions>");
		WSDL wsdl = OrderWsdls.parse(tmp.getRoot());
		// RPCMessages.xsd and the file named for urn:rpc are listed up front, together with the
		// file of each available schema.
		List<File> created = new ArrayList<>(List.of(new File("RPCMessages.xsd"), new File(WSDLSchema.namespaceToUniqueFileName("urn:rpc"))));
		wsdl.getAvailableSchemas().forEach(s -> created.add(new File(WSDLSchema.namespaceToUniqueFileName(s.getTargetNamespace()))));
		created.removeIf(File::exists);
		try {
			// The wrapper Notify in urn:rpc holding a text child must validate; any rejection ends
			// the test as an exception from validate.
			ValidatorUtils.buildValidator(wsdl).validate(new StreamSource(new StringReader("<Notify xmlns='urn:rpc'><text>hi</text></Notify>")));
		} finally {
			created.forEach(File::delete);
		}
	}
}
