/*
 * Diffs two releases of an administration data service whose types live in five external schema
 * files per side, then checks the full set of expected changes. These are a non-breaking endpoint
 * location change and eight operations that appear only in the new WSDL, and no other change may
 * appear anywhere in the tree.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestInTheWildGNOM extends Base
{
	public void testBasic() throws Exception
	{
		WSDLParser oldParser = parserFromFile("data/in-the-wild/GNOM-mismatched-port/old/GNOM-7.8.0-AdministrationDataSvc_wsdl.wsdl");
        // Each schema is registered on its parser before parse is called for that parser. Each
        // parser is given only the five files from its own release directory.
        oldParser.addAvailableSchema(fromFile("data/in-the-wild/GNOM-mismatched-port/old/GNOM-7.8.0-AdministrationDataSvc_xsd0.xsd"));
        oldParser.addAvailableSchema(fromFile("data/in-the-wild/GNOM-mismatched-port/old/GNOM-7.8.0-AdministrationDataSvc_xsd1.xsd"));
        oldParser.addAvailableSchema(fromFile("data/in-the-wild/GNOM-mismatched-port/old/GNOM-7.8.0-AdministrationDataSvc_xsd2.xsd"));
        oldParser.addAvailableSchema(fromFile("data/in-the-wild/GNOM-mismatched-port/old/GNOM-7.8.0-AdministrationDataSvc_xsd3.xsd"));
        oldParser.addAvailableSchema(fromFile("data/in-the-wild/GNOM-mismatched-port/old/GNOM-7.8.0-AdministrationDataSvc_xsd4.xsd"));
		WSDL oldWsdl = parse(oldParser);

		WSDLParser newParser = parserFromFile("data/in-the-wild/GNOM-mismatched-port/new/GNOM-Dev-AdministrationDataSvc_wsdl.wsdl");
        newParser.addAvailableSchema(fromFile("data/in-the-wild/GNOM-mismatched-port/new/GNOM-Dev-AdministrationDataSvc_xsd0.xsd"));
        newParser.addAvailableSchema(fromFile("data/in-the-wild/GNOM-mismatched-port/new/GNOM-Dev-AdministrationDataSvc_xsd1.xsd"));
        newParser.addAvailableSchema(fromFile("data/in-the-wild/GNOM-mismatched-port/new/GNOM-Dev-AdministrationDataSvc_xsd2.xsd"));
        newParser.addAvailableSchema(fromFile("data/in-the-wild/GNOM-mismatched-port/new/GNOM-Dev-AdministrationDataSvc_xsd3.xsd"));
        newParser.addAvailableSchema(fromFile("data/in-the-wild/GNOM-mismatched-port/new/GNOM-Dev-AdministrationDataSvc_xsd4.xsd"));
		WSDL newWsdl = parse(newParser);

		ChangeItem changeItem = WSDLDiff.diff(oldWsdl, newWsdl);
		// Only the changed entries are printed, which keeps the output short when one of the
		// assertions below fails.
		System.out.println(changeItem.toStringOnlyChanges());
        
        // Only the host part of the endpoint differs, so the change is expected as NOT_BREAKING,
        // with the old address first and the new one second.
        assertDetectedChange(changeItem, "LOCATION", "https://admin-svc.example/AdministrationData.svc", "https://dev01.admin-svc.example/AdministrationData.svc", ChangeType.NOT_BREAKING);
        
        // operations only present in new
        assertDetectedChange(changeItem, "OPERATION", null, "{http://tempuri.org/}GetTariffTypes", ChangeType.NOT_BREAKING);
        // Adding an operation is expected to be non-breaking, because callers of the existing
        // operations are unaffected. Each of the eight additions is checked separately, with null
        // as the old value.
        assertDetectedChange(changeItem, "OPERATION", null, "{http://tempuri.org/}GetContacts", ChangeType.NOT_BREAKING);
        assertDetectedChange(changeItem, "OPERATION", null, "{http://tempuri.org/}GetDemandGroupings", ChangeType.NOT_BREAKING);
        assertDetectedChange(changeItem, "OPERATION", null, "{http://tempuri.org/}AddMeter", ChangeType.NOT_BREAKING);
        assertDetectedChange(changeItem, "OPERATION", null, "{http://tempuri.org/}GetExitZones", ChangeType.NOT_BREAKING);
        assertDetectedChange(changeItem, "OPERATION", null, "{http://tempuri.org/}GetCounterpartiesWithSubcontractGroupingsOnDate", ChangeType.NOT_BREAKING);
        assertDetectedChange(changeItem, "OPERATION", null, "{http://tempuri.org/}EndMeter", ChangeType.NOT_BREAKING);
        assertDetectedChange(changeItem, "OPERATION", null, "{http://tempuri.org/}GetTransporterInfoForLocation", ChangeType.NOT_BREAKING);
        
        // avoid a false positive for changes
        assertAllOtherNoChange(changeItem);
	}
}
