/*
 * Generates SOAP payloads for the "nue" Orders fixture and for a Put.wsdl classpath resource that
 * has a document and an rpc SOAP 1.2 binding, then inspects the DOM that comes back. Each payload
 * comes from a new WSDLPayloadGenerator given the WSDL and true. generatePayload takes the binding
 * name, the operation name and one of "INPUT", "OUTPUT" or "FAULT", and returns the envelope
 * document, or null for a fault the operation does not declare. The helpers pull out the element
 * under the SOAP 1.1 Body and the text of named children.
 */
package com.zenvetia.changeimpact.wsdl.payloadgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenvetia.changeimpact.OrderWsdls;
import com.zenvetia.changeimpact.utils.XMLUtils;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.WSDLBinding;
import com.zenvetia.changeimpact.wsdl.WSDLNamespaceAndName;

import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WSDLPayloadGeneratorTest {
	private static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";

	/** The top element inside soap:Body. */
	private static Element bodyChild(Document doc) {
		// Whitespace text nodes may come before the element, so siblings are skipped until one is
		// an element; a Body with no element child ends in a NullPointerException.
		Node n = doc.getElementsByTagNameNS(SOAP11, "Body").item(0).getFirstChild();
		while (n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}

	private static String text(Element parent, String name) {
		// Takes the first element of that name in the types namespace anywhere below parent, not
		// only among its direct children.
		return parent.getElementsByTagNameNS(OrderWsdls.TYPES_NS, name).item(0).getTextContent();
	}

	@Test
	public void requestResponseAndFaultMeetTheSchema() throws Exception {
		WSDL wsdl = OrderWsdls.parse("nue");
		WSDLBinding binding = wsdl.getBindings().get(0);
		WSDLNamespaceAndName getOrder = new WSDLNamespaceAndName("http://example.com/orders", "GetOrder");

		// the way AJAXUtils.generate drives it: element ids on, one generator per document
		Element req = bodyChild(new WSDLPayloadGenerator(wsdl, true).generatePayload(binding, getOrder, "INPUT"));
		assertEquals("GetOrder", req.getLocalName());
		assertEquals(OrderWsdls.TYPES_NS, req.getNamespaceURI());
		assertTrue(text(req, "orderId").matches("[A-Z]{2}[0-9]{4}"));
		assertEquals(1, req.getElementsByTagNameNS(OrderWsdls.TYPES_NS, "customer").getLength());

		Element resp = bodyChild(new WSDLPayloadGenerator(wsdl, true).generatePayload(binding, getOrder, "OUTPUT"));
		assertEquals("GetOrderResponse", resp.getLocalName());
		assertTrue(text(resp, "orderId").matches("[A-Z]{2}[0-9]{4}"));
		// The parse is the assertion: a value that is not a decimal throws NumberFormatException.
		new BigDecimal(text(resp, "quantity"));
		assertTrue(Arrays.asList("OPEN", "SHIPPED", "CANCELLED").contains(text(resp, "status")));

		Element fault = bodyChild(new WSDLPayloadGenerator(wsdl, true).generatePayload(binding, getOrder, "FAULT"));
		assertEquals(SOAP11, fault.getNamespaceURI());
		assertEquals("Fault", fault.getLocalName());
		// The fault payload sits in the types namespace, under a detail element of the SOAP 1.1
		// Fault.
		Element detail = (Element) fault.getElementsByTagNameNS(OrderWsdls.TYPES_NS, "OrderFault").item(0);
		assertEquals("detail", detail.getParentNode().getLocalName());
		assertTrue(text(detail, "reason").length() > 0);

		WSDLNamespaceAndName cancel = new WSDLNamespaceAndName("http://example.com/orders", "CancelOrder");
		// CancelOrder declares no fault, so its FAULT payload is null.
		assertNull("no fault declared", new WSDLPayloadGenerator(wsdl, true).generatePayload(binding, cancel, "FAULT"));
	}

	/** Put.wsdl: one operation on a document and an rpc SOAP 1.2 binding. */
	private static Document put(String binding, String iof) throws Exception {
		// The resource's folder is parsed, so any files beside Put.wsdl are read along with it.
		WSDL wsdl = OrderWsdls.parse(new File(WSDLPayloadGeneratorTest.class.getResource("/wsdl/put12/Put.wsdl").toURI()).getParentFile());
		return new WSDLPayloadGenerator(wsdl, true).generatePayload(new WSDLNamespaceAndName("urn:put", binding),
				new WSDLNamespaceAndName("urn:put", "Put"), iof);
	}

	private static String put(Document doc, String name) {
		// Text of the first element of that name in urn:put anywhere in the document.
		return doc.getElementsByTagNameNS("urn:put", name).item(0).getTextContent();
	}

	/**
	 * The timeout makes a generation that does not finish fail the test instead of hanging the
	 * run.
	 */
	@Test(timeout = 20000)
	public void valuesOfAnUnknownBaseADecimalUnderACommaLocaleAndAPatternedDateContent() throws Exception {
		Locale locale = Locale.getDefault();
		// The German locale writes decimals with a comma, so price must still come out with a dot
		// and two decimals; the finally block restores the default for later tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			Document req = put("PutBinding", "INPUT");
			assertFalse(put(req, "code").isEmpty());
			assertTrue(put(req, "price"), put(req, "price").matches("[0-9]+\\.[0-9]{2}"));
			assertEquals("2020-01-01", put(req, "day"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void soap12FaultsOfBothStylesAndAnUnresolvedSecondPart() throws Exception {
		String soap12 = "http://www.w3.org/2003/05/soap-envelope";
		Document fault = put("PutBinding", "FAULT");
		Element detail = (Element) fault.getElementsByTagNameNS(soap12, "Detail").item(0);
		assertEquals("Fault", detail.getParentNode().getLocalName());
		assertEquals(soap12, detail.getParentNode().getNamespaceURI());
		// The SOAP 1.2 fault code is written with the SOAP12 prefix and the Receiver value.
		assertEquals("SOAP12:Receiver", fault.getElementsByTagNameNS(soap12, "Value").item(0).getTextContent());
		assertEquals("Oops", XMLUtils.findTopPayloadElement(fault).getLocalName());
		// findTopPayloadElement must reach the fault payload Oops in the rpc binding as well as in
		// the document one.
		assertEquals("Oops", XMLUtils.findTopPayloadElement(put("PutRpc", "FAULT")).getLocalName());

		Document resp = put("PutBinding", "OUTPUT");
		assertEquals(1, resp.getElementsByTagNameNS("urn:put", "Ok").getLength());
		// The unresolved part Lost leaves a message in the output, while the resolved part Ok
		// still appears once.
		assertTrue(XMLUtils.formatXML(resp), XMLUtils.formatXML(resp).contains("Cannot resolve {urn:put}Lost"));
	}
}
