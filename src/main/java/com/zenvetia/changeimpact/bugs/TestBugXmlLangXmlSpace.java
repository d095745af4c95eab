/*
 * Parses two WSDL/XSD pairs, diffs them and expects two attribute changes in the XML namespace,
 * with every other item unchanged.
 */
package com.zenvetia.changeimpact.bugs;

import com.zenvetia.changeimpact.Base;
import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.changeitem.ImpactType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestBugXmlLangXmlSpace extends Base {

	public void testXmlAttributes() throws Exception {
		
		WSDLParser parser1 = parserFromFile("data/bugs/xmlLangXmlSpace/one.wsdl");
		parser1.addAvailableSchema(fromFile("data/bugs/xmlLangXmlSpace/one.xsd"));
		WSDL wsdl1 = parse(parser1);	
		
		WSDLParser parser2 = parserFromFile("data/bugs/xmlLangXmlSpace/two.wsdl");
		parser2.addAvailableSchema(fromFile("data/bugs/xmlLangXmlSpace/two.xsd"));
		WSDL wsdl2 = parse(parser2);
		
		ChangeItem wd = WSDLDiff.diff(wsdl1, wsdl2);
		
		// xml:lang is given as an old name with no new name, so it exists only in the old schema;
		// dropping it must break old-to-new with OHOH impact.
		assertDetectedChange(2, wd, 
		  "ATTRIBUTE", "{http://www.w3.org/XML/1998/namespace}lang", null, ChangeType.OLD_TO_NEW_BREAKS, ImpactType.OHOH);  	
		// This is the mirror case: xml:space exists only in the new schema and must break only
		// new-to-old, with FINE impact.
		assertDetectedChange(2, wd, 
		  "ATTRIBUTE", null, "{http://www.w3.org/XML/1998/namespace}space", ChangeType.NEW_TO_OLD_BREAKS, ImpactType.FINE);  
		assertAllOtherNoChange(wd);
		
	}
	
}
