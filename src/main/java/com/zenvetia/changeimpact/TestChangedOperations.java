/*
 * Diffs two versions of a post-office service definition whose operations, bindings and ports
 * change, then walks the change tree to check each change at the level where it is reported.
 * findChange narrows the tree from the root to a port, a binding, one binding operation and then
 * its output or fault. assertDetectedChange runs on those subtrees instead of the root. Added
 * ports, locations, binding references and operations are checked on the root. The same two
 * unresolved-reference kinds are excluded from the final no-change check and from both
 * serialization checks.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.changeitem.ImpactType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestChangedOperations extends Base {
	
	public void testChangedOperations() throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-operations/postoffice/postoffice.wsdl");
		WSDL parsed1 = parse(p1);
		WSDLParser p2 = parserFromFile("data/changed-operations/postoffice/postoffice.v2.wsdl");
		WSDL parsed2 = parse(p2);
		
		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());
		
		// The service name differs only in letter case and still counts as a change, classified
		// NOT_BREAKING.
		assertDetectedChange(wd, "NAME", "{http://simpleTypes}postoffice", "{http://simpleTypes}PostOffice", ChangeType.NOT_BREAKING);
		// findChange returns the subtree for the named port, so the location assertion below is
		// checked there and not on the whole diff.
		ChangeItem port = findChange(wd,"PORT", "{http://simpleTypes}PostOfficePort");
		assertDetectedChange(port, "LOCATION", "https://ct.soa-gw.mailcarrier.example/rs/soap/postoffice/v1", "https://ct.soa-gw.mailcarrier.example/rs/soap/postoffice", ChangeType.NOT_BREAKING);
		ChangeItem binding = findChange(wd,"BINDING", "{http://simpleTypes}PostOffice");
		assertDetectedChange(binding, "STYLE", "document", "rpc", ChangeType.breaking());
		// Removing a binding operation is OLD_TO_NEW_BREAKS, while adding one (next line) is
		// NOT_BREAKING; null marks the side where the operation is absent.
		assertDetectedChange(binding, "OPERATION","{http://simpleTypes}ToRemove", null, ChangeType.OLD_TO_NEW_BREAKS);
		assertDetectedChange(binding, "OPERATION",null, "{http://simpleTypes}AddedOperation", ChangeType.NOT_BREAKING);
		
		ChangeItem getDetailOp = findChange(binding, "OPERATION", "{http://simpleTypes}GetPostOfficeDetail"); 
		// findChange is called with only a kind and no name to reach the operation's output.
		ChangeItem output = findChange(getDetailOp, "OUTPUT");
        // The encoding styles are compared as one whole list value, so dropping one of the three
        // entries is reported as a single breaking change.
        assertDetectedChange(output, "ENCODING_STYLE", "[http://dummy-encoding/, http://schemas.xmlsoap.org/soap/encoding/, http://some-encoding]", "[http://schemas.xmlsoap.org/soap/encoding/, http://some-encoding]", ChangeType.breaking());
        assertDetectedChange(output, "NS", "http://tempuri.org/", "http://hachapuri.org/", ChangeType.breaking());

		// The fault part removal is NOT_BREAKING, unlike the message part removal asserted as
		// breaking further down.
		ChangeItem fault = findChange(getDetailOp, "FAULT");		       
        assertDetectedChange(fault, "PARTS", "{http://simpleTypes}body", null, ChangeType.NOT_BREAKING);
		
        //some of the changes  of this element definition will be detected in getDetail
        assertDetectedChange(getDetailOp, "MESSAGE", "{http://simpleTypes}GetPostOfficeDetailRequest", null, ChangeType.NOT_BREAKING);
        // A leading count of 2 is given for the removed body part within this operation.
        assertDetectedChange(2, getDetailOp, "PART", "body", null, ChangeType.breaking());

        // The response message removal is checked on the same operation subtree as the request
        // message above.
        assertDetectedChange(getDetailOp, "MESSAGE", "{http://simpleTypes}GetPostOfficeDetailResponse", null, ChangeType.NOT_BREAKING);
        
        //do not detect inside getNearest since that one has been deleted
        
        assertDetectedChange(
                getDetailOp,
                "PORT_TYPE_OPERATION_NOT_FOUND",
                "{http://simpleTypes}GetPostOfficeDetail", null, ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO);
		
        // Ports that exist only in the new version are asserted on the root, each with a count of
        // 1 and ImpactType.FINE.
        assertDetectedChange(1, wd, "PORT", null, "{http://simpleTypes}PostOfficePortBackup", ChangeType.NOT_BREAKING, ImpactType.FINE);
        assertDetectedChange(1, wd, "PORT", null, "{http://simpleTypes}PostOfficePortEmail", ChangeType.NOT_BREAKING, ImpactType.FINE);

        assertDetectedChange(wd, "LOCATION", null, "https://backup.ct.soa-gw.mailcarrier.example/rs/soap/postoffice", ChangeType.NOT_BREAKING);
        assertDetectedChange(wd, "LOCATION", null, "smtp4.email.com", ChangeType.NOT_BREAKING);

        assertDetectedChange(wd, "BINDING_REF", null, "{http://simpleTypes}PostOffice", ChangeType.NOT_BREAKING);
        assertDetectedChange(wd, "BINDING_REF", null, "{http://simpleTypes}PostOfficeEmail", ChangeType.NOT_BREAKING);

        // GetNearestPostOffice shows up on both sides: as removed here and as added with a leading
        // count of 2 below.
        assertDetectedChange(wd, "OPERATION", "{http://simpleTypes}GetNearestPostOffice",null, ChangeType.OLD_TO_NEW_BREAKS);

        assertDetectedChange(2, wd, "OPERATION", null, "{http://simpleTypes}GetNearestPostOffice", ChangeType.NOT_BREAKING);
        
        assertDetectedChange(wd, "BINDING", null, "{http://simpleTypes}PostOfficeEmail", ChangeType.NOT_BREAKING);
        
		
		// The same two kinds are passed to both serialization checks, so all three calls exclude
		// the same set.
		assertAllOtherNoChange(wd, new String[]{"PORT_TYPE_NOT_RESOLVED","ELEMENT_NOT_FOUND"});

		assertSerialized(parsed1, new String[]{"PORT_TYPE_NOT_RESOLVED","ELEMENT_NOT_FOUND"});
		assertSerialized(parsed2, new String[]{"PORT_TYPE_NOT_RESOLVED","ELEMENT_NOT_FOUND"});
	}
	
	
}
