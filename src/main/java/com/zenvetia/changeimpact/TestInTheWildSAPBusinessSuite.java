/*
 * Parses two revisions of a product replication service description and checks one expected entry:
 * a group reference present only on the old side, with leading integer 2 and the type from
 * ChangeType.breaking(). This test neither prints the changes nor calls assertAllOtherNoChange, so
 * no other entry of the tree is checked here. Both models still go through assertSerialized.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestInTheWildSAPBusinessSuite extends Base {

	public void testBasic() throws Exception {
		WSDLParser oldParser = parserFromFile("data/in-the-wild/SAPBusinessSuite/old/RegisteredProductReplicationInitiatedByExternalIn.wsdl");
		WSDL oldWsdl = parse(oldParser);

		WSDLParser newParser = parserFromFile("data/in-the-wild/SAPBusinessSuite/new/Replicate.Registered.Products.from.SAP.Business.Suite.2..wsdl");
		WSDL newWsdl = parse(newParser);

		ChangeItem changeItem = WSDLDiff.diff(oldWsdl, newWsdl);

		assertDetectedChange(2, changeItem, "GROUP-REF", "{http://0002040026-one-off.sap.com/YAK1XWJJY_}Ext00163E156D3E1ED7A1DA39500D664B37", null, ChangeType.breaking());

		assertSerialized(oldWsdl);

		assertSerialized(newWsdl);
	}

}
