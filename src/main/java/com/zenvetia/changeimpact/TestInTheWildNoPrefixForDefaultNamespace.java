/*
 * Parses two WSDLs that use an unprefixed default namespace and checks, through each parser's
 * error reporter, that no errors were recorded.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.errors.IErrorReporter;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.WSDLDefaultErrorReporter;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestInTheWildNoPrefixForDefaultNamespace extends Base
{
	/**
	 * Parsing and diffing WSDLs that use a default namespace without a prefix must report no errors.
	 */
	public void testDefaultNamespaces() throws Exception
	{
		WSDLParser oldParser = parserFromFile("data/in-the-wild/AttachmentService-Receiver/old/AttachmentService-Receiver.wsdl");
		WSDL oldWsdl = parse(oldParser);

		IErrorReporter errorReporter = oldParser.getErrorReporter();
		// getErrorCount is called on the WSDLDefaultErrorReporter type, so the reporter is cast,
		// and a reporter of any other type would throw ClassCastException here.
		WSDLDefaultErrorReporter wsdlErrorReporter = (WSDLDefaultErrorReporter) errorReporter;
		assertEquals(0, wsdlErrorReporter.getErrorCount());

		WSDLParser newParser = parserFromFile("data/in-the-wild/AttachmentService-Receiver/new/AttachmentService-Receiver.wsdl");
		WSDL newWsdl = parse(newParser);

		errorReporter = newParser.getErrorReporter();
		wsdlErrorReporter = (WSDLDefaultErrorReporter) errorReporter; // TODO: include in Base


		WSDLDiff.diff(oldWsdl, newWsdl);

		// The new parser's count is read only after the diff has run, so it reflects that
		// reporter's state at that point rather than right after parsing.
		assertEquals(0, wsdlErrorReporter.getErrorCount());
	}
}
