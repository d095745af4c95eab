/*
 * Compares the NS value seen by the diff across variants of one WSDL. Every test uses the same
 * postoffice.wsdl as the old side, where the NS value is the empty string. Each test diffs it
 * against one variant, asserts the NS and STYLE items and checks that both models serialize. Under
 * document style a namespace change is rated NOT_BREAKING. In the two rpc variants the same change
 * is rated breaking, alongside a breaking STYLE change from document to rpc.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestFaultNamespace extends Base {
	
	public void testEmptyNSNoNS()throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/bindingFaultNamespace/postoffice.wsdl");
		WSDL parsed1 = parse(p1);
		
		WSDLParser p2 = parserFromFile("data/changed-types/bindingFaultNamespace/postoffice-no-ns.wsdl");
		WSDL parsed2 = parse(p2);

		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());
		// A variant without the namespace reports NS going from the empty string to null. An empty
		// namespace and an absent one are therefore not treated as equal.
		assertDetectedChange(wd, "NS", "", null, ChangeType.NOT_BREAKING); 
		assertAllOtherNoChange(wd);
		
		assertSerialized(parsed1);
		assertSerialized(parsed2);
	}
	
	public void testEmptyNSNoNSNoDocument()throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/bindingFaultNamespace/postoffice.wsdl");
		WSDL parsed1 = parse(p1);
		
		WSDLParser p2 = parserFromFile("data/changed-types/bindingFaultNamespace/postoffice-no-ns-no-document.wsdl");
		WSDL parsed2 = parse(p2);

		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());
		// This variant's file name says it has no document setting, yet no STYLE item is asserted.
		// Both sides must therefore reach the diff with the same style.
		assertDetectedChange(wd, "NS", "", null, ChangeType.NOT_BREAKING); 
		assertAllOtherNoChange(wd);
		
		assertSerialized(parsed1);
		assertSerialized(parsed2);
	}
	
	public void testEmptyNSNoNSOperationDocument()throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/bindingFaultNamespace/postoffice.wsdl");
		WSDL parsed1 = parse(p1);
		
		WSDLParser p2 = parserFromFile("data/changed-types/bindingFaultNamespace/postoffice-no-ns-operation-document.wsdl");
		WSDL parsed2 = parse(p2);

		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());
		// The variant that sets document style on the operation gives the same single NS change,
		// so the operation-level setting leaves the style unchanged.
		assertDetectedChange(wd, "NS", "", null, ChangeType.NOT_BREAKING); 
		assertAllOtherNoChange(wd);
		
		assertSerialized(parsed1);
		assertSerialized(parsed2);
	}
	
	public void testEmptyNSNamedNS()throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/bindingFaultNamespace/postoffice.wsdl");
		WSDL parsed1 = parse(p1);
		
		WSDLParser p2 = parserFromFile("data/changed-types/bindingFaultNamespace/postoffice-named-ns.wsdl");
		WSDL parsed2 = parse(p2);

		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());
		assertDetectedChange(wd, "NS", "", "http://ns.com", ChangeType.NOT_BREAKING); 
		assertAllOtherNoChange(wd);
		
		assertSerialized(parsed1);
		assertSerialized(parsed2);
	}
	
	public void testEmptyNSRpcNamedNS()throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/bindingFaultNamespace/postoffice.wsdl");
		WSDL parsed1 = parse(p1);
		
		WSDLParser p2 = parserFromFile("data/changed-types/bindingFaultNamespace/postoffice-named-ns-rpc.wsdl");
		WSDL parsed2 = parse(p2);

		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());
		// The NS values here match testEmptyNSNamedNS, but the rating is breaking. That rating
		// comes together with the style switching from document to rpc.
		assertDetectedChange(wd, "STYLE", "document", "rpc", ChangeType.breaking()); 
		assertDetectedChange(wd, "NS", "", "http://ns.com", ChangeType.breaking()); 
		assertAllOtherNoChange(wd);
		
		assertSerialized(parsed1);
		assertSerialized(parsed2);
	}
	
	public void testEmptyNSRpcOperationNamedNS()throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/bindingFaultNamespace/postoffice.wsdl");
		WSDL parsed1 = parse(p1);
		
		WSDLParser p2 = parserFromFile("data/changed-types/bindingFaultNamespace/postoffice-named-ns-rpc-operation.wsdl");
		WSDL parsed2 = parse(p2);

		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());
		// The variant that sets rpc on the operation is expected to give the same two breaking
		// items as the previous test.
		assertDetectedChange(wd, "STYLE", "document", "rpc", ChangeType.breaking()); 
		assertDetectedChange(wd, "NS", "", "http://ns.com", ChangeType.breaking()); 
		assertAllOtherNoChange(wd);
		
		assertSerialized(parsed1);
		assertSerialized(parsed2);
	}
}
