/*
 * Diffs a service description against an identical copy of itself. Both parsers read the same old
 * WSDL path and are given the same XSD through addAvailableSchema before parse is called. Only
 * assertAllOtherNoChange is checked, followed by assertSerialized on each model.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestInTheWildProffer extends Base {
	public void testNoChange() throws Exception {
		WSDLParser oldParser = parserFromFile("data/in-the-wild/Proffer/old/ServiceLayerAPI.wsdl");
		oldParser.addAvailableSchema(fromFile("data/in-the-wild/Proffer/old/ServiceLayerAPI.xsd"));
		WSDL oldWsdl = parse(oldParser);

		WSDLParser newParser = parserFromFile("data/in-the-wild/Proffer/old/ServiceLayerAPI.wsdl");
		newParser.addAvailableSchema(fromFile("data/in-the-wild/Proffer/old/ServiceLayerAPI.xsd"));
		WSDL newWsdl = parse(newParser);

		ChangeItem changeItem = WSDLDiff.diff(oldWsdl, newWsdl);

		System.out.println(changeItem.toStringOnlyChanges());

		assertAllOtherNoChange(changeItem);

		assertSerialized(oldWsdl);

		assertSerialized(newWsdl);
	}

}
