/*
 * Two tests parse an old and a new release of a web service description and diff each pair; one
 * test uses the full files and the other uses the SOAP-only variants. Neither test checks the
 * result, so each passes when parsing and diffing finish without an exception.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestInTheWildKayakWebService extends Base
{
	public void testKayak() throws Exception
	{
		WSDLParser oldParser = parserFromFile("data/in-the-wild/KayakWebService/old/3.5.10.4.wsdl");
		WSDL oldWsdl = parse(oldParser);

		WSDLParser newParser = parserFromFile("data/in-the-wild/KayakWebService/new/3.6.wsdl");
		WSDL newWsdl = parse(newParser);

		WSDLDiff.diff(oldWsdl, newWsdl);
	}
    
	public void testKayakSoapOnly() throws Exception
	{
		WSDLParser oldParser = parserFromFile("data/in-the-wild/KayakWebService-SOAPOnly/old/3.5.10.4.wsdl");
		WSDL oldWsdl = parse(oldParser);

		WSDLParser newParser = parserFromFile("data/in-the-wild/KayakWebService-SOAPOnly/new/3.6.wsdl");
		WSDL newWsdl = parse(newParser);

		WSDLDiff.diff(oldWsdl, newWsdl);
	}
}
