/*
 * Diffs pairs of parsed WSDLs with WSDLDiff.makeDiff and compares the change lines that
 * OrderWsdls.changes builds from the result, each holding a kind, the old and new value and the
 * change type in brackets. The WSDLs come from the old and nue Orders folders, or are built by
 * side, which gives two operations sharing one message, and by wsdl19, which wraps a schema
 * snippet around one operation whose request is usually made by req19. Each built WSDL is written
 * into its own folder and parsed from there. Other tests check how ChangeItem prints a large
 * subtree and the text Explanation gives for two cases.
 */
package com.zenvetia.changeimpact.wsdldiff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvetia.changeimpact.OrderWsdls;
import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeItemUtils;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.changeitem.ImpactType;
import com.zenvetia.changeimpact.wsdl.WSDL;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WSDLDiffTest {
	/**
	 * Expected lines name elements in {namespace}name form, so T and XS hold the types and XML
	 * Schema prefixes.
	 */
	private static final String T = "{" + OrderWsdls.TYPES_NS + "}";
	private static final String XS = "{http://www.w3.org/2001/XMLSchema}";

	@Test
	public void oldVersusNewGivesEachChangeWithItsType() throws Exception {
		WSDL old = OrderWsdls.parse("old");
		WSDL nue = OrderWsdls.parse("nue");

		List<String> changes = OrderWsdls.changes(new WSDLDiff().makeDiff(old, nue));

		// The lines come in this order: three type changes, then the operation added in the new
		// version, each with its own change type.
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

		// Two separate parses of the same folder must give no change lines.
		assertEquals(Collections.emptyList(), OrderWsdls.changes(new WSDLDiff().makeDiff(a, b)));
	}

	/** A referenced type of over 50 change items is printed as one line, and the children after it still are. */
	@Test
	public void printsADeepReferenceAsOneLineAndTheChildrenAfterIt() throws Exception {
		// Six string elements make the type Big, which Req then refers to twice, through a and
		// through b.
		String big = "";
		for (int i = 0; i < 6; i++)
			big += "<xs:element name='e" + i + "' type='xs:string'/>";
		WSDL w = wsdl19("<xs:complexType name='Big'><xs:sequence>" + big + "</xs:sequence></xs:complexType>"
				+ req19("<xs:sequence><xs:element name='a' type='t:Big'/><xs:element name='b' type='t:Big'/></xs:sequence>"));
		// Diffing w with itself still walks both references, and the repeated one is printed as
		// already compared.
		String text = new WSDLDiff().makeDiff(w, w).toString();
		assertTrue(text, text.contains("(ALREADY COMPARED SOMEWHERE ABOVE)"));

		ChangeItem deep = ChangeItemUtils.check("DEEP", "d", "d");
		// 51 children put deep over the limit in the method's comment.
		for (int i = 0; i < 51; i++)
			deep.add(ChangeItemUtils.check("LEAF", "l", "l"));
		ChangeItem top = ChangeItemUtils.check("TOP", "t", "t");
		top.add(new ChangeItem(deep));
		// AFTER is a real change that follows the collapsed item, so its line must still be
		// printed.
		top.add(ChangeItemUtils.check("AFTER", "1", "2", "plain words",
				ChangeType.NOT_BREAKING));
		text = top.toString();
		assertTrue(text, text.contains("(ALREADY COMPARED SOMEWHERE ABOVE)") && text.contains("AFTER 1 -> 2 plain words"));
	}

	/**
	 * A WSDL of the operations Get and Put, both with the input message M: one part per name in
	 * parts, each of the element of its name, and one xs:string element per name in elements. The
	 * binding is SOAP with the two given actions, or HTTP when actions is null.
	 */
	private static WSDL side(String elements, String parts, String actions) throws Exception {
		// Builds the WSDL as text: schema, message, port type, then a binding of the chosen kind.
		StringBuilder sb = new StringBuilder("<definitions xmlns='http://schemas.xmlsoap.org/wsdl/'"
				+ " xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' xmlns:http='http://schemas.xmlsoap.org/wsdl/http/'"
				+ " xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:t='urn:t' targetNamespace='urn:t'>"
				+ "<types><xs:schema targetNamespace='urn:t'>");
		// Each space-separated name becomes one element declaration; parts below refer to these by
		// the same names.
		for (String e : elements.split(" "))
			sb.append("<xs:element name='" + e + "' type='xs:string'/>");
		sb.append("</xs:schema></types><message name='M'>");
		for (String p : parts.split(" "))
			sb.append("<part name='" + p + "' element='t:" + p + "'/>");
		sb.append("</message><portType name='P'><operation name='Get'><input message='t:M'/></operation>"
				+ "<operation name='Put'><input message='t:M'/></operation></portType><binding name='B' type='t:P'>");
		// With actions null the binding is HTTP POST; otherwise it is SOAP.
		sb.append(actions == null ? "<http:binding verb='POST'/>" : "<soap:binding transport='http://schemas.xmlsoap.org/soap/http'/>");
		// The loop reads exactly a[0] for Get and a[1] for Put, so actions must hold two words;
		// HTTP bindings use the locations /Get and /Put.
		String[] a = actions == null ? new String[] {"/Get", "/Put"} : actions.split(" ");
		for (int i = 0; i < 2; i++)
			sb.append("<operation name='" + (i == 0 ? "Get" : "Put") + "'>" + (actions == null ? "<http:operation location='"
					: "<soap:operation soapAction='") + a[i] + "'/><input>" + (actions == null ? "" : "<soap:body use='literal'/>")
					+ "</input></operation>");
		// Each call writes into a new temporary directory, so the two sides of a diff never share
		// files.
		File dir = Files.createTempDirectory("wsdl18").toFile();
		Files.writeString(new File(dir, "s.wsdl").toPath(), sb + "</binding></definitions>");
		return OrderWsdls.parse(dir);
	}

	private static List<String> diff(WSDL old, WSDL nue) {
		return OrderWsdls.changes(new WSDLDiff().makeDiff(old, nue));
	}

	@Test
	public void explanationsOfOptionalChoiceAndAddedFaultTellWhatHappens() {
		assertEquals("Client can generate CHOICE section. Server doesn't expect it.",
				Explanation.formatExplanation("INPUT", Explanation.CHOICE_MISMATCH_MINOCCURS0, ImpactType.OHOH));
		assertTrue(Explanation.formatExplanation("INPUT", Explanation.FAULT_ADDED, ImpactType.OHOH).startsWith("Fault message added."));
	}

	@Test
	public void actionThatIsAnotherActionsLeadingSegmentIsDiffed() throws Exception {
		// urn:orders is the leading segment of urn:orders:get, and the pair must still diff to
		// nothing against itself.
		WSDL w = side("a", "a", "urn:orders:get urn:orders");
		assertEquals(Collections.emptyList(), diff(w, w));
	}

	@Test
	public void soapBindingReplacedByHttpBindingIsBreaking() throws Exception {
		// Its operations are still compared, the first from its location on.
		assertEquals(Arrays.asList("BINDING WSDLBindingSoapBinding -> WSDLBindingHttpBinding [BREAKING]", "LOCATION null -> /Get [BREAKING]"),
				diff(side("a", "a", "urn:Get urn:Put"), side("a", "a", null)).subList(0, 2));
	}

	@Test
	public void messagePartsPairUpAndAreComparedByTheirElements() throws Exception {
		// The first of three parts is replaced, so the two after it still pair up (in Get and in Put).
		String a = "urn:Get urn:Put", gone = "PART a -> null [BREAKING]", added = "PART null -> x [BREAKING]";
		// Parts a, b, c against x, b, c: a is gone and x added, in Get and then in Put, while b
		// and c pair and match.
		assertEquals(Arrays.asList(gone, added, gone, added), diff(side("a b c", "a b c", a), side("x b c", "x b c", a)));
		// The new side lacks the one part's element; the old side's element is still compared.
		assertTrue(diff(side("a", "a", a), side("b", "a", a)).contains("ELEMENT-TYPE {urn:t}a -> null [MAYBE_BREAKING_NOT_ENOUGH_INFO]"));
	}

	@Rule
	public TemporaryFolder tmp19 = new TemporaryFolder();

	/** A one-operation WSDL whose schema (xs, t = urn:t) holds the snippet; the request is t:Req. */
	private WSDL wsdl19(String schema) throws Exception {
		// Each call takes a new folder under the rule, which removes it after the test.
		File dir = tmp19.newFolder();
		Files.writeString(new File(dir, "S.wsdl").toPath(), "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/'"
				+ " xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:t='urn:t'"
				+ " targetNamespace='urn:t'><types><xs:schema targetNamespace='urn:t' elementFormDefault='qualified'>"
				+ schema + "</xs:schema></types><message name='M'><part name='p' element='t:Req'/></message>"
				+ "<portType name='P'><operation name='Op'><input message='t:M'/></operation></portType><binding name='B' type='t:P'>"
				+ "<soap:binding style='document' transport='http://schemas.xmlsoap.org/soap/http'/><operation name='Op'>"
				+ "<soap:operation soapAction='op'/><input><soap:body use='literal'/></input></operation></binding>"
				+ "<service name='S'><port name='X' binding='t:B'><soap:address location='http://localhost/x'/></port></service></definitions>");
		return OrderWsdls.parse(dir);
	}

	/** The change lines between the WSDLs of wsdl19 for the two snippets. */
	private List<String> diff19(String oldSchema, String newSchema) throws Exception {
		return diff(wsdl19(oldSchema), wsdl19(newSchema));
	}

	/** t:Req as a complex type with the given content. */
	private static String req19(String content) {
		return "<xs:element name='Req'><xs:complexType>" + content + "</xs:complexType></xs:element>";
	}

	@Test
	public void elementReferringToItselfTwiceEnds() throws Exception {
		// Req holds two optional references to itself, and the diff must stop with no change
		// lines.
		String self = req19("<xs:sequence><xs:element ref='t:Req' minOccurs='0'/><xs:element ref='t:Req' minOccurs='0'/></xs:sequence>");
		assertEquals(Collections.emptyList(), diff19(self, self));
	}

	@Test
	public void refElementKeptAfterARemovedSiblingStaysPaired() throws Exception {
		// x is removed, and the reference to g that followed it must stay paired, so the removal
		// is the only line.
		assertEquals(Arrays.asList("{urn:t}Req ELEMENT {urn:t}x -> null [BREAKING]"),
				diff19(req19("<xs:sequence><xs:element name='x' type='xs:string'/><xs:element ref='t:g'/></xs:sequence>")
						+ "<xs:element name='g' type='xs:string'/>",
						req19("<xs:sequence><xs:element ref='t:g'/></xs:sequence>") + "<xs:element name='g' type='xs:string'/>"));
	}

	@Test
	public void attributesOfNestedGroupsAndTheirUse() throws Exception {
		String h = "<xs:attributeGroup name='H'><xs:attribute name='a' type='xs:string'/></xs:attributeGroup>";
		String g = "<xs:attributeGroup name='G'><xs:attributeGroup ref='t:H'/></xs:attributeGroup>";
		// G only refers to H, so the required attribute b added to H is reported as an attribute
		// of Req.
		assertEquals(Arrays.asList("{urn:t}Req ATTRIBUTE null -> {urn:t}b [BREAKING]"),
				diff19(req19("<xs:attributeGroup ref='t:G'/>") + g + h, req19("<xs:attributeGroup ref='t:G'/>") + g
						+ h.replace("</xs:attributeGroup>", "<xs:attribute name='b' type='xs:string' use='required'/></xs:attributeGroup>")));
		String ref = "<xs:attribute name='r' type='xs:string'/>";
		// a moves from the default use to an explicit optional and gives no line; only the
		// reference r moving to required does.
		assertEquals(Arrays.asList("{urn:t}Req USE optional -> required [OLD_TO_NEW_BREAKS]"),
				diff19(req19("<xs:attribute name='a' type='xs:string'/><xs:attribute ref='t:r'/>") + ref,
						req19("<xs:attribute name='a' type='xs:string' use='optional'/><xs:attribute ref='t:r' use='required'/>") + ref));
	}

	@Test
	public void anyAttributeChangesGetTheirOwnDirection() throws Exception {
		// processContents defaults to strict, so adding lax is a change of that kind alone.
		assertEquals(Arrays.asList("{urn:t}Req ANY-ATTRIBUTE-PROCESSCONTENTS [namespace=##other,processContents=strict] -> [namespace=##other,processContents=lax] [NEW_TO_OLD_BREAKS]"),
				diff19(req19("<xs:anyAttribute namespace='##other'/>"), req19("<xs:anyAttribute namespace='##other' processContents='lax'/>")));
		// namespace defaults to ##any, so setting ##other changes the namespace and is breaking.
		assertEquals(Arrays.asList("{urn:t}Req ANY-ATTRIBUTE-NS ##any -> ##other [BREAKING]"),
				diff19(req19("<xs:anyAttribute/>"), req19("<xs:anyAttribute namespace='##other'/>")));
		String group = "<xs:attributeGroup name='G'><xs:anyAttribute/></xs:attributeGroup>";
		// The same anyAttribute given inline or through an attribute group must compare as equal.
		assertEquals(Collections.emptyList(), diff19(req19("<xs:anyAttribute/>") + group, req19("<xs:attributeGroup ref='t:G'/>") + group));
	}
}
