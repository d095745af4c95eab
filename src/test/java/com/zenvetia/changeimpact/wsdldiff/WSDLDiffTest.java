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
}
