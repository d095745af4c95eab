/*
 * Diffs two consecutive revisions of the same service description. It checks that each of three
 * ports, whose qualified names differ only in the version segment, is reported as a PORT change
 * that does not break clients. Nothing is asserted about other changes, so further differences
 * between the two files do not fail the test.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestInTheWildFederatedWithBearerKey extends Base
{
	public void testBasic() throws Exception
	{
		WSDLParser oldParser = parserFromFile("data/in-the-wild/Origination/old/OriginationServiceV530.svc.formatted.wsdl");
		WSDL oldWsdl = parse(oldParser);

		WSDLParser newParser = parserFromFile("data/in-the-wild/Origination/new/OriginationServiceV531.svc.wsdl");
		WSDL newWsdl = parse(newParser);

		ChangeItem changeItem = WSDLDiff.diff(oldWsdl, newWsdl);

		// The rendered string is discarded, but the call still runs, so an exception while
		// rendering the changes fails the test.
		changeItem.toStringOnlyChanges();

		assertDetectedChange(changeItem, "PORT",
				"{http://www.baiworld.com/componentBanker/external/originationservice}BasicHttpBinding_V530_IOriginationService",
				"{http://www.baiworld.com/componentBanker/external/originationservice}BasicHttpBinding_V531_IOriginationService",
				ChangeType.NOT_BREAKING);

		assertDetectedChange(changeItem, "PORT",
				"{http://www.baiworld.com/componentBanker/external/originationservice}OriginationService_V530_Federated",
				"{http://www.baiworld.com/componentBanker/external/originationservice}OriginationService_V531_Federated",
				ChangeType.NOT_BREAKING);

		assertDetectedChange(changeItem, "PORT",
				"{http://www.baiworld.com/componentBanker/external/originationservice}OriginationService_V530_FederatedWithBearerKey",
				"{http://www.baiworld.com/componentBanker/external/originationservice}OriginationService_V531_FederatedWithBearerKey",
				ChangeType.NOT_BREAKING);
	}
}
