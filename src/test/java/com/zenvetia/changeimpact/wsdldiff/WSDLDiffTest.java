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

	/** A referenced type of over 50 change items is printed as one line, and the children after it still are. */
	@Test
	public void printsADeepReferenceAsOneLineAndTheChildrenAfterIt() throws Exception {
		String big = "";
		for (int i = 0; i < 6; i++)
			big += "<xs:element name='e" + i + "' type='xs:string'/>";
		java.io.File dir = java.nio.file.Files.createTempDirectory("deep").toFile();
		java.nio.file.Files.writeString(new java.io.File(dir, "S.wsdl").toPath(), "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/'"
				+ " xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:t='urn:t'"
				+ " targetNamespace='urn:t'><types><xs:schema targetNamespace='urn:t'><xs:complexType name='Big'><xs:sequence>" + big
				+ "</xs:sequence></xs:complexType><xs:element name='Req'><xs:complexType><xs:sequence><xs:element name='a' type='t:Big'/>"
				+ "<xs:element name='b' type='t:Big'/></xs:sequence></xs:complexType></xs:element></xs:schema></types>"
				+ "<message name='M'><part name='p' element='t:Req'/></message><portType name='P'><operation name='Op'>"
				+ "<input message='t:M'/></operation></portType><binding name='B' type='t:P'><soap:binding style='document'"
				+ " transport='http://schemas.xmlsoap.org/soap/http'/><operation name='Op'><input><soap:body use='literal'/></input>"
				+ "</operation></binding><service name='S'><port name='X' binding='t:B'><soap:address location='http://h/x'/></port></service></definitions>");
		String text = new WSDLDiff().makeDiff(OrderWsdls.parse(dir), OrderWsdls.parse(dir)).toString();
		org.junit.Assert.assertTrue(text, text.contains("(ALREADY COMPARED SOMEWHERE ABOVE)"));

		com.zenvetia.changeimpact.changeitem.ChangeItem deep = com.zenvetia.changeimpact.changeitem.ChangeItemUtils.check("DEEP", "d", "d");
		for (int i = 0; i < 51; i++)
			deep.add(com.zenvetia.changeimpact.changeitem.ChangeItemUtils.check("LEAF", "l", "l"));
		com.zenvetia.changeimpact.changeitem.ChangeItem top = com.zenvetia.changeimpact.changeitem.ChangeItemUtils.check("TOP", "t", "t");
		top.add(new com.zenvetia.changeimpact.changeitem.ChangeItem(deep));
		top.add(com.zenvetia.changeimpact.changeitem.ChangeItemUtils.check("AFTER", "1", "2", "plain words",
				com.zenvetia.changeimpact.changeitem.ChangeType.NOT_BREAKING));
		text = top.toString();
		org.junit.Assert.assertTrue(text, text.contains("(ALREADY COMPARED SOMEWHERE ABOVE)") && text.contains("AFTER 1 -> 2 plain words"));
	}
}
