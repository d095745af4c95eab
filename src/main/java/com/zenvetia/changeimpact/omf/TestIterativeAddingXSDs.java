/*
 * Parses single WSDL files with the Base helpers parserFromFile and parse. It walks every
 * operation of every binding and prints the operation's name, its SOAP action and its top body
 * element. testLMS only prints, while testODS2 also asserts those three values for each operation.
 */
package com.zenvetia.changeimpact.omf;

import com.zenvetia.changeimpact.Base;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.WSDLBinding;
import com.zenvetia.changeimpact.wsdl.WSDLBindingOperation;
import com.zenvetia.changeimpact.wsdl.WSDLNamespaceAndName;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;

import java.util.List;

public class TestIterativeAddingXSDs extends Base {

	public void testLMS() throws Exception {
		WSDLParser parser = parserFromFile("data/in-the-wild/OMF/old/LocationManagementService.wsdl");
		WSDL w = parse(parser);
		List<WSDLBinding> bindings = w.getBindings();
		for (WSDLBinding b : bindings) {
			List<WSDLBindingOperation> operations = b.getOperations();
			for (WSDLBindingOperation op : operations) {
				String sa = op.getSoapAction();
				String nm = op.getName().getName();
				// topBodyElement is read as a field and printed with toString, which gives the
				// namespace-qualified form {namespace}name, as the assertion in testODS2 shows.
				WSDLNamespaceAndName tbe = op.topBodyElement;
				System.out.println(nm + " -> " + sa + " -> " + tbe.toString());
			}
		}
	}

	public void testODS2() throws Exception {
		WSDLParser parser = parserFromFile(
				"data/in-the-wild/ODS2/old/CILNBBCHCustomerOrderMod_BCHCustomerOrderServiceIFExport1_1.wsdl");
		WSDL w = parse(parser);
		List<WSDLBinding> bindings = w.getBindings();
		for (WSDLBinding b : bindings) {
			List<WSDLBindingOperation> operations = b.getOperations();
			for (WSDLBindingOperation op : operations) {
				String sa = op.getSoapAction();
				String nm = op.getName().getName();
				WSDLNamespaceAndName tbe = op.topBodyElement;
				System.out.println(nm + " -> " + sa + " -> " + tbe.toString());
				// Checked inside both loops, so every operation of every binding in this file must
				// be named recieveOrderRequest, with a null SOAP action.
				assertEquals("recieveOrderRequest", nm);
				assertNull(sa);
				assertEquals("{http://www.openuri.org/}recieveOrderRequest", tbe.toString());
			}
		}
	}
}
