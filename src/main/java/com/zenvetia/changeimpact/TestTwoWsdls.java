/*
 * Diffs WSDLs that describe the same postoffice service under a different target namespace and
 * fixes which renames of qualified names count as breaking. Names are written as {namespace}local,
 * so a namespace change alone alters every port, binding, port type, operation and message name.
 * testBasic also renames the binding and the port type and checks items across the whole diff
 * tree. testNsOnly changes only the namespace and checks each operation's items inside the item
 * returned for that operation. Both tests end by requiring that all unlisted items show no change.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestTwoWsdls extends Base {
	
	/**
	 * This compares one.wsdl with two.wsdl. Besides the namespace, the binding becomes TheBinding1
	 * and the port type becomes ThePortType1.
	 */
	public void testBasic() throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/twoWsdls/one.wsdl");
		WSDL parsed1 = parse(p1);
		
		WSDLParser p2 = parserFromFile("data/changed-types/twoWsdls/two.wsdl");
		WSDL parsed2 = parse(p2);

		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());
	 
		
		// The service name and the target namespace are reported as separate items: NAME carries
		// the qualified form and TARGET_NAMESPACE the bare URI.
		assertDetectedChange(wd,"NAME","{http://simpleTypes}postoffice","{http://differentTypes}postoffice",ChangeType.NOT_BREAKING);
		assertDetectedChange(wd,"TARGET_NAMESPACE","http://simpleTypes","http://differentTypes",ChangeType.NOT_BREAKING);
		assertDetectedChange(wd,"PORT","{http://simpleTypes}Port1","{http://differentTypes}Port1",ChangeType.NOT_BREAKING);
		// The port's reference to its binding and the binding itself each report the same rename,
		// so both must be listed.
		assertDetectedChange(wd,"BINDING_REF","{http://simpleTypes}Binding1","{http://differentTypes}TheBinding1",ChangeType.NOT_BREAKING);
		assertDetectedChange(wd,"BINDING","{http://simpleTypes}Binding1","{http://differentTypes}TheBinding1",ChangeType.NOT_BREAKING);
		assertDetectedChange(wd,"PORT_TYPE","{http://simpleTypes}PortType1","{http://differentTypes}ThePortType1",ChangeType.NOT_BREAKING);
		// Each operation appears twice, once as an OPERATION item and once as a NAME item with the
		// same qualified values.
		assertDetectedChange(wd,"OPERATION","{http://simpleTypes}Location","{http://differentTypes}Location",ChangeType.NOT_BREAKING);
		assertDetectedChange(wd,"NAME","{http://simpleTypes}Location","{http://differentTypes}Location",ChangeType.NOT_BREAKING);
		// Location and Vocation share the request message just as they share the response message,
		// so this item is also expected with a count of 2.
		assertDetectedChange(2, wd,"MESSAGE","{http://simpleTypes}LocationRequest","{http://differentTypes}LocationRequest",ChangeType.NOT_BREAKING);
		assertDetectedChange(wd,"OPERATION","{http://simpleTypes}Vocation","{http://differentTypes}Vocation",ChangeType.NOT_BREAKING);
		assertDetectedChange(wd,"NAME","{http://simpleTypes}Vocation","{http://differentTypes}Vocation",ChangeType.NOT_BREAKING);
		assertDetectedChange(2, wd,"MESSAGE","{http://simpleTypes}LocationRequest","{http://differentTypes}LocationRequest",ChangeType.NOT_BREAKING);
		assertDetectedChange(2, wd,"MESSAGE","{http://simpleTypes}LocationResponse","{http://differentTypes}LocationResponse",ChangeType.NOT_BREAKING);  // 2 because it is in two operations
		
		assertAllOtherNoChange(wd);
	}
	
	
	/**
	 * Same exact WSDL except for namespace {http://simpleTypes} changed to {http://simpleTypes.v2}
	 */
	public void testNsOnly() throws Exception {
		// Unlike testBasic, this test checks each operation's items beneath the item returned for
		// that operation. A change reported under the wrong operation therefore fails the check.
		WSDLParser p1 = parserFromFile("data/changed-types/twoWsdls/one.wsdl");
		WSDL parsed1 = parse(p1);
		
		WSDLParser p2 = parserFromFile("data/changed-types/twoWsdls/one-namespace.wsdl");
		WSDL parsed2 = parse(p2);

		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());
	 
		
		assertDetectedChange(wd,"NAME","{http://simpleTypes}postoffice","{http://simpleTypes.v2}postoffice",ChangeType.NOT_BREAKING);
		assertDetectedChange(wd,"TARGET_NAMESPACE","http://simpleTypes","http://simpleTypes.v2",ChangeType.NOT_BREAKING);
		assertDetectedChange(wd,"PORT","{http://simpleTypes}Port1","{http://simpleTypes.v2}Port1",ChangeType.NOT_BREAKING);
		assertDetectedChange(wd,"BINDING_REF","{http://simpleTypes}Binding1","{http://simpleTypes.v2}Binding1",ChangeType.NOT_BREAKING);
		assertDetectedChange(wd,"BINDING","{http://simpleTypes}Binding1","{http://simpleTypes.v2}Binding1",ChangeType.NOT_BREAKING);
		assertDetectedChange(wd,"PORT_TYPE","{http://simpleTypes}PortType1","{http://simpleTypes.v2}PortType1",ChangeType.NOT_BREAKING);
		// The returned OPERATION item is kept so that the following checks look only beneath the
		// Location operation.
		ChangeItem op= assertDetectedChange(wd,"OPERATION","{http://simpleTypes}Location","{http://simpleTypes.v2}Location",ChangeType.NOT_BREAKING);
		assertDetectedChange(op,"NAME","{http://simpleTypes}Location","{http://simpleTypes.v2}Location",ChangeType.NOT_BREAKING);
		// Top-level elements renamed by namespace alone are expected as breaking. Their types,
		// reported as TYPE-NAME, and the nested element b1 are expected as not breaking.
		assertDetectedChange(op,"ELEMENT","{http://simpleTypes}Location","{http://simpleTypes.v2}Location",ChangeType.breaking());
		assertDetectedChange(op,"TYPE-NAME","{http://simpleTypes}LocationType","{http://simpleTypes.v2}LocationType",ChangeType.NOT_BREAKING);
		// The count of 2 applies per operation, so b1 is expected twice beneath each operation
		// rather than twice across the whole diff.
		assertDetectedChange(2, op,"ELEMENT","{http://simpleTypes}b1","{http://simpleTypes.v2}b1",ChangeType.NOT_BREAKING);
		assertDetectedChange(op,"ELEMENT","{http://simpleTypes}LocationResponse","{http://simpleTypes.v2}LocationResponse",ChangeType.breaking());
		assertDetectedChange(op,"TYPE-NAME","{http://simpleTypes}LocationResponseType","{http://simpleTypes.v2}LocationResponseType",ChangeType.NOT_BREAKING);
		assertDetectedChange(op,"MESSAGE","{http://simpleTypes}LocationRequest","{http://simpleTypes.v2}LocationRequest",ChangeType.NOT_BREAKING);
		assertDetectedChange(op,"MESSAGE","{http://simpleTypes}LocationResponse","{http://simpleTypes.v2}LocationResponse",ChangeType.NOT_BREAKING);
		
		// The op variable is reused for Vocation. Vocation is expected to carry the same element,
		// type and message changes as Location, because both use the same request and response
		// messages.
		op = assertDetectedChange(wd,"OPERATION","{http://simpleTypes}Vocation","{http://simpleTypes.v2}Vocation",ChangeType.NOT_BREAKING);
		assertDetectedChange(op, "NAME", "{http://simpleTypes}Vocation", "{http://simpleTypes.v2}Vocation",ChangeType.NOT_BREAKING);
		assertDetectedChange(op, "ELEMENT", "{http://simpleTypes}Location", "{http://simpleTypes.v2}Location",ChangeType.breaking());
		assertDetectedChange(op, "TYPE-NAME", "{http://simpleTypes}LocationType", "{http://simpleTypes.v2}LocationType",ChangeType.NOT_BREAKING);
		assertDetectedChange(2, op, "ELEMENT", "{http://simpleTypes}b1", "{http://simpleTypes.v2}b1",ChangeType.NOT_BREAKING);
		assertDetectedChange(op, "ELEMENT", "{http://simpleTypes}LocationResponse", "{http://simpleTypes.v2}LocationResponse",ChangeType.breaking());
		assertDetectedChange(op, "TYPE-NAME", "{http://simpleTypes}LocationResponseType", "{http://simpleTypes.v2}LocationResponseType",ChangeType.NOT_BREAKING);
		assertDetectedChange(2, op, "ELEMENT", "{http://simpleTypes}b1", "{http://simpleTypes.v2}b1",ChangeType.NOT_BREAKING);
		assertDetectedChange(op, "MESSAGE", "{http://simpleTypes}LocationRequest", "{http://simpleTypes.v2}LocationRequest",ChangeType.NOT_BREAKING);
		assertDetectedChange(op, "MESSAGE", "{http://simpleTypes}LocationResponse", "{http://simpleTypes.v2}LocationResponse",ChangeType.NOT_BREAKING);
		
		
		assertAllOtherNoChange(wd);
	}
	
}
