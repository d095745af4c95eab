package com.zenvetia.changeimpact.wsdldiff;

import static org.junit.Assert.assertEquals;

import com.zenvetia.changeimpact.OrderWsdls;
import com.zenvetia.changeimpact.wsdl.WSDL;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class WSDLDiffTest {
	private static final String T = "{" + OrderWsdls.TYPES_NS + "}";
	private static final String XS = "{http://www.w3.org/2001/XMLSchema}";

	@Test
	public void oldVersusNewGivesEachChangeWithItsType() throws Exception {
		WSDL old = OrderWsdls.parse("old");
		WSDL nue = OrderWsdls.parse("nue");

		List<String> changes = OrderWsdls.changes(new WSDLDiff().makeDiff(old, nue));

		List<String> expected = Arrays.asList(
				T + "customer MIN-OCCURS 0 -> 1 [OLD_TO_NEW_BREAKS]",
				T + "quantity TYPE-NAME " + XS + "int -> " + XS + "decimal [BREAKING]",
				T + "status ENUMERATION [OPEN, SHIPPED] -> [CANCELLED, OPEN, SHIPPED] [NEW_TO_OLD_BREAKS]",
				"OPERATION null -> {http://example.com/orders}CancelOrder [NOT_BREAKING]");
		assertEquals(expected, changes);
	}

	@Test
	public void unchangedPairGivesNoChange() throws Exception {
		WSDL a = OrderWsdls.parse("old");
		WSDL b = OrderWsdls.parse("old");

		assertEquals(Collections.emptyList(), OrderWsdls.changes(new WSDLDiff().makeDiff(a, b)));
	}

	@org.junit.Rule
	public org.junit.rules.TemporaryFolder tmp19 = new org.junit.rules.TemporaryFolder();

	/** The change lines between two one-operation WSDLs whose schema (xs, t = urn:t) holds the snippets; the request is t:Req. */
	private List<String> diff19(String oldSchema, String newSchema) throws Exception {
		WSDL[] w = new WSDL[2];
		for (int i = 0; i < 2; i++) {
			java.io.File dir = tmp19.newFolder();
			java.nio.file.Files.writeString(new java.io.File(dir, "S.wsdl").toPath(), "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/'"
					+ " xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:t='urn:t'"
					+ " targetNamespace='urn:t'><types><xs:schema targetNamespace='urn:t' elementFormDefault='qualified'>"
					+ (i == 0 ? oldSchema : newSchema) + "</xs:schema></types><message name='M'><part name='p' element='t:Req'/></message>"
					+ "<portType name='P'><operation name='Op'><input message='t:M'/></operation></portType><binding name='B' type='t:P'>"
					+ "<soap:binding style='document' transport='http://schemas.xmlsoap.org/soap/http'/><operation name='Op'>"
					+ "<soap:operation soapAction='op'/><input><soap:body use='literal'/></input></operation></binding>"
					+ "<service name='S'><port name='X' binding='t:B'><soap:address location='http://localhost/x'/></port></service></definitions>");
			w[i] = OrderWsdls.parse(dir);
		}
		return OrderWsdls.changes(new WSDLDiff().makeDiff(w[0], w[1]));
	}

	/** t:Req as a complex type with the given content. */
	private static String req19(String content) {
		return "<xs:element name='Req'><xs:complexType>" + content + "</xs:complexType></xs:element>";
	}

	@Test
	public void elementReferringToItselfTwiceEnds() throws Exception {
		String self = req19("<xs:sequence><xs:element ref='t:Req' minOccurs='0'/><xs:element ref='t:Req' minOccurs='0'/></xs:sequence>");
		assertEquals(Collections.emptyList(), diff19(self, self));
	}

	@Test
	public void refElementKeptAfterARemovedSiblingStaysPaired() throws Exception {
		assertEquals(Arrays.asList("{urn:t}Req ELEMENT {urn:t}x -> null [BREAKING]"),
				diff19(req19("<xs:sequence><xs:element name='x' type='xs:string'/><xs:element ref='t:g'/></xs:sequence>")
						+ "<xs:element name='g' type='xs:string'/>",
						req19("<xs:sequence><xs:element ref='t:g'/></xs:sequence>") + "<xs:element name='g' type='xs:string'/>"));
	}

	@Test
	public void attributesOfNestedGroupsAndTheirUse() throws Exception {
		String h = "<xs:attributeGroup name='H'><xs:attribute name='a' type='xs:string'/></xs:attributeGroup>";
		String g = "<xs:attributeGroup name='G'><xs:attributeGroup ref='t:H'/></xs:attributeGroup>";
		assertEquals(Arrays.asList("{urn:t}Req ATTRIBUTE null -> {urn:t}b [BREAKING]"),
				diff19(req19("<xs:attributeGroup ref='t:G'/>") + g + h, req19("<xs:attributeGroup ref='t:G'/>") + g
						+ h.replace("</xs:attributeGroup>", "<xs:attribute name='b' type='xs:string' use='required'/></xs:attributeGroup>")));
		String ref = "<xs:attribute name='r' type='xs:string'/>";
		assertEquals(Arrays.asList("{urn:t}Req USE optional -> required [OLD_TO_NEW_BREAKS]"),
				diff19(req19("<xs:attribute name='a' type='xs:string'/><xs:attribute ref='t:r'/>") + ref,
						req19("<xs:attribute name='a' type='xs:string' use='optional'/><xs:attribute ref='t:r' use='required'/>") + ref));
	}

	@Test
	public void anyAttributeChangesGetTheirOwnDirection() throws Exception {
		assertEquals(Arrays.asList("{urn:t}Req ANY-ATTRIBUTE-PROCESSCONTENTS [namespace=##other,processContents=strict] -> [namespace=##other,processContents=lax] [NEW_TO_OLD_BREAKS]"),
				diff19(req19("<xs:anyAttribute namespace='##other'/>"), req19("<xs:anyAttribute namespace='##other' processContents='lax'/>")));
		assertEquals(Arrays.asList("{urn:t}Req ANY-ATTRIBUTE-NS ##any -> ##other [BREAKING]"),
				diff19(req19("<xs:anyAttribute/>"), req19("<xs:anyAttribute namespace='##other'/>")));
		String group = "<xs:attributeGroup name='G'><xs:anyAttribute/></xs:attributeGroup>";
		assertEquals(Collections.emptyList(), diff19(req19("<xs:anyAttribute/>") + group, req19("<xs:attributeGroup ref='t:G'/>") + group));
	}
}
