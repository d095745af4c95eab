/*
 * Runs two checks on one postal service WSDL. The first parses the file twice and diffs it against
 * itself, expecting no change at all. The second builds an example INPUT payload for the
 * SendLetter operation of the PostalWSSoap binding and prints it pretty-printed, asserting
 * nothing.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.utils.XMLUtils;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.WSDLNamespaceAndName;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdl.payloadgenerator.WSDLPayloadGenerator;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

import org.w3c.dom.Document;

public class TestInTheWildPostalMethods extends Base
{
	public void testSoapHeader() throws Exception
	{
		WSDLParser oldParser = parserFromFile("data/basic/PostalMethods.WSDL");
		WSDL oldWsdl = parse(oldParser);

		WSDLParser newParser = parserFromFile("data/basic/PostalMethods.WSDL");
		WSDL newWsdl = parse(newParser);

		ChangeItem changeItem = WSDLDiff.diff(oldWsdl, newWsdl);

		System.out.println(changeItem.toStringOnlyChanges());

        // A file compared with itself must produce no change, so any reported difference would be
        // a false positive in the diff.
        assertAllOtherNoChange(changeItem);
	}
	
	/**
	 * lets you examine the input payload
	 */
	public void ztestRequest() throws Exception
	{
		WSDLParser oldParser = parserFromFile("data/basic/PostalMethods.WSDL");
		WSDL oldWsdl = parse(oldParser);

        // {PostalMethods}PostalWSSoap
        oldWsdl.getBindings();
        WSDLPayloadGenerator gen = new WSDLPayloadGenerator(oldWsdl);
		// The binding and the operation are given as {namespace}name strings, and "INPUT" picks
		// which message of the operation the payload is built for.
		Document doc = gen.generatePayload(new WSDLNamespaceAndName("{PostalMethods}PostalWSSoap"), new WSDLNamespaceAndName("{PostalMethods}SendLetter"), "INPUT");
		String xml = XMLUtils.prettyPrint(doc);
		System.out.println(xml);
	}	
}
