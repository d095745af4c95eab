/*
 * Four tests each parse the old and new copy of one WSDL file and diff them with WSDLDiff.diff
 * into a root ChangeItem. Each then uses scanForOp to pick one operation's ChangeItem out of that
 * tree, prints its changes, and checks either its JSON rendering or its input and output
 * ImpactType. No state is shared: every test parses both files again, so the tests can run in any
 * order.
 */
package com.zenvetia.changeimpact.bugs;

import com.zenvetia.changeimpact.Base;
import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeItemUtils;
import com.zenvetia.changeimpact.changeitem.ImpactType;
import com.zenvetia.changeimpact.utils.FormatChangeItemToJSON;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

import net.minidev.json.JSONObject;

public class TestAmssGetSocInfoReferenceThatRefersNuffin extends Base {

	public void testRefToWhat() throws Exception {
		WSDLParser parser = parserFromFile("data/in-the-wild/amss/old/ImplWSInterface.wsdl");
		WSDL wsdl0 = parse(parser);
		
		parser = parserFromFile("data/in-the-wild/amss/new/ImplWSInterface.wsdl");
		WSDL wsdl1 = parse(parser);
		
		ChangeItem wd = WSDLDiff.diff(wsdl0, wsdl1);
		// The key is the operation's qualified name in {namespace}localName form.
		ChangeItem getSocInfo = scanForOp(wd, "{http://ws.ejb.websrv.impl.css.amdocs.com}getSocInfo");
		System.out.println(getSocInfo.toStringOnlyChanges());

		// The formatter is built over the whole diff but renders only getSocInfo, with input
		// turned on and short format off before format is called, so the assertion checks that the
		// full input rendering reaches the name offerIdNgcc.
		FormatChangeItemToJSON fmt = new FormatChangeItemToJSON(wd);
		fmt.setInput(true);
		fmt.setShortFormat(false);
		JSONObject json = fmt.format(getSocInfo);
		
		assertTrue(json.toJSONString().contains("offerIdNgcc"));
	}

	public void testGetBillsListFINEShouldBeOHOH() throws Exception {
		WSDLParser parser = parserFromFile("data/in-the-wild/amss/old/ImplWSInterface.wsdl");
		WSDL wsdl0 = parse(parser);
		
		parser = parserFromFile("data/in-the-wild/amss/new/ImplWSInterface.wsdl");
		WSDL wsdl1 = parse(parser);
		
		ChangeItem wd = WSDLDiff.diff(wsdl0, wsdl1);
		ChangeItem getBillsList = scanForOp(wd, "{http://ws.ejb.websrv.impl.css.amdocs.com}getBillsList");
		System.out.println(getBillsList.toStringOnlyChanges());
		// name() gives the bare constant name, so the expected strings are FINE and OK.
		ImpactType oton = getBillsList.getImpactForOutput();
		assertEquals("FINE", oton.name());
		oton = getBillsList.getImpactForInput();
		assertEquals("OK", oton.name());
	}
	
	public void testAddSOCMustBeOHOH() throws Exception {
		WSDLParser parser = parserFromFile("data/in-the-wild/amss/old/ImplWSInterface.wsdl");
		WSDL wsdl0 = parse(parser);
		
		parser = parserFromFile("data/in-the-wild/amss/new/ImplWSInterface.wsdl");
		WSDL wsdl1 = parse(parser);
		
		ChangeItem wd = WSDLDiff.diff(wsdl0, wsdl1);
		ChangeItem addSOC = scanForOp(wd, "{http://ws.ejb.websrv.impl.css.amdocs.com}addSOC");
		System.out.println(addSOC.toStringOnlyChanges());
		ImpactType oton = addSOC.getImpactForOutput();
		// toString() differs from name(): the expected text puts a number and a hyphen before the
		// constant, as in 2-FINE for output and 4-OHOH for input.
		assertEquals("2-FINE", oton.toString());
		oton = addSOC.getImpactForInput();
		assertEquals("4-OHOH", oton.toString());
	}	

	public void testGetUnbilledUsgDtlsMustBeOHOH() throws Exception {
		WSDLParser parser = parserFromFile("data/in-the-wild/amss/old/ImplWSInterface.wsdl");
		WSDL wsdl0 = parse(parser);
		
		parser = parserFromFile("data/in-the-wild/amss/new/ImplWSInterface.wsdl");
		WSDL wsdl1 = parse(parser);
		
		ChangeItem wd = WSDLDiff.diff(wsdl0, wsdl1);
		ChangeItem getUnbilledUsgDtls = scanForOp(wd, "{http://ws.ejb.websrv.impl.css.amdocs.com}getUnbilledUsgDtls");
		System.out.println(getUnbilledUsgDtls.toStringOnlyChanges());
		ImpactType oton = getUnbilledUsgDtls.getImpactForInput();
		System.out.println("getUnbilledUsgDtls input: " + oton.name());
		oton = getUnbilledUsgDtls.getImpactForOutput();
		System.out.println("getUnbilledUsgDtls output: " + oton.name());
		// The input and output impacts are combined with highestImpact, and the test passes only
		// if the combined impact is OHOH.
		assertEquals(ImpactType.OHOH, ChangeItemUtils.highestImpact(getUnbilledUsgDtls.getImpactForInput(), oton));
	}	
	
}
