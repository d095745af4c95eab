/*
 * Uploads the old OMF WSDL and XSD files into the old side of a new workset, then the new versions
 * into its new side, cloning the workset after each stage. It runs the processor for the workset,
 * recomputing the old side and then the new side, and prints the JSON returned by the second call.
 * The test checks the impact fields of the first JSON match. It then reads the cached Matches for
 * the workset and asserts two enumeration changes on the first match's change item, followed by
 * the Base check for the remaining items.
 */
package com.zenvetia.changeimpact.omf;

import com.zenvetia.changeimpact.Base;
import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.utils.CacheWithAsyncDiskBacking;
import com.zenvetia.changeimpact.utils.FileUtils;
import com.zenvetia.changeimpact.utils.HashUtils;
import com.zenvetia.changeimpact.utils.RandomUtils;
import com.zenvetia.changeimpact.web.JSONUtils;
import com.zenvetia.changeimpact.wsdldiffweb.process.IWebProcessor;
import com.zenvetia.changeimpact.wsdldiffweb.process.Match;
import com.zenvetia.changeimpact.wsdldiffweb.process.Matches;
import com.zenvetia.changeimpact.wsdldiffweb.process.Side;
import com.zenvetia.changeimpact.wsdldiffweb.process.UploadedFile;
import com.zenvetia.changeimpact.wsdldiffweb.process.WhatToDo;
import com.zenvetia.changeimpact.wsdldiffweb.process.Workset;

import java.io.File;
import java.util.Iterator;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class TestUploadLeftThenUploadRight extends Base {

	public void testAll() throws Exception {
		// The id from RandomUtils.tsid() also keys the match cache read near the end, as the id
		// plus ".MATCHES".
		Workset ws = new Workset(RandomUtils.tsid());

		Side side = ws.getOldSide();

		// upload OMF wsdl and xsd
		side = addToSide(side, "data/in-the-wild/OMF/old/ServiceProviderService.wsdl");
		side = addToSide(side, "data/in-the-wild/OMF/old/OMSCommonRequest.xsd");
		side = addToSide(side, "data/in-the-wild/OMF/old/OMSCommonResponse.xsd");
		side = addToSide(side, "data/in-the-wild/OMF/old/OMSCommonTypes.xsd");
		side = addToSide(side, "data/in-the-wild/OMF/old/OMSFault.xsd");
		side = addToSide(side, "data/in-the-wild/OMF/old/OMSServiceProvider.xsd");
		// Side.add returns the Side to use next, so each addToSide result is reassigned and only
		// the last one is stored back.
		ws.setOldSide(side);

		// Later steps work on the clone, so its old side is fetched again before the new files are
		// added.
		ws = ws.clone();

		side = ws.getOldSide();
		Side side2 = ws.getNueSide();
		side2 = addToSide(side2, "data/in-the-wild/OMF/new/ServiceProviderService.wsdl");
		side2 = addToSide(side2, "data/in-the-wild/OMF/new/OMSCommonRequest.xsd");
		side2 = addToSide(side2, "data/in-the-wild/OMF/new/OMSCommonResponse.xsd");
		side2 = addToSide(side2, "data/in-the-wild/OMF/new/OMSCommonTypes.xsd");
		side2 = addToSide(side2, "data/in-the-wild/OMF/new/OMSFault.xsd");
		side2 = addToSide(side2, "data/in-the-wild/OMF/new/OMSServiceProvider.xsd");
		// The old side is set again together with the new side, and the workset is then cloned a
		// second time.
		ws.setOldSide(side);
		ws.setNueSide(side2);

		ws = ws.clone();

		// Only the JSON from the second process call, made after the old side has been recomputed,
		// is inspected.
		IWebProcessor p = IWebProcessor.getProcessorInstance(ws);
		// left to right
		p.process(ws, WhatToDo.NEEDS_TO_RECOMPUTE_OLD);
		JSONObject process2 = p.process(ws, WhatToDo.NEEDS_TO_RECOMPUTE_NUE);
		String nicelyFormatted = JSONUtils.reformatJson(process2.toJSONString());
		System.out.println("\n" + nicelyFormatted + "\n");

		// JSONArray is a List, so get(0) throws when no match was produced, and the test fails.
		JSONArray ma = (JSONArray) process2.get("matches");
		JSONObject m0 = (JSONObject) ma.get(0);

		String impact = (String) m0.get("impact");
		// The first match must have the old-to-new impact "2-FINE" and must carry no "impactNtoO"
		// entry.
		assertEquals("2-FINE", impact);

		String impactNtoO = (String) m0.get("impactNtoO");
		assertNull(impactNtoO);

		// The same matches are read back as objects from the cache. The cast fails if another type
		// is stored under the key.
		Matches matches = (Matches) CacheWithAsyncDiskBacking.get(ws.getId() + ".MATCHES");
		Iterator<Match> iterator = matches.matches.iterator();


		// This is an if, not a loop: only the first cached match is inspected, and the change
		// checks are skipped when there is none.
		if ( iterator.hasNext() ) {
			Match m = iterator.next();

			ChangeItem change;

			change = m.change;
			// The two lists differ only in "Blueprints", which appears in the second list alone.
			// The change is expected with type NEW_TO_OLD_BREAKS.
			assertDetectedChange(change, "ENUMERATION",
					"[BARRT, BBCorporate, BBDealer, BCRIS, BrandedRetail, BusinessPartner, COBI, COM, Competitor, ContactCentre, CustomerNotification, FieldServices, IVRSelfServe, Independent, IndirectRetail, KioskSelfServe, MobilityBrandedCorporate, MobilityBrandedDealer, NCSContactCentre, NationalRetailer, ODS, OEM, Other, Retail, RetailCE, RetailNR, RetailNonCEAR, RetailTheSource, ServiceAssurance, SympContactCentre, Tapestry, TheSourceCorporate, TheSourceDealer, VRetailCorporate, VRetailDealer, VRetailGlentel, VRetailSource, WebSelfServe, iQual]",
					"[BARRT, BBCorporate, BBDealer, BCRIS, Blueprints, BrandedRetail, BusinessPartner, COBI, COM, Competitor, ContactCentre, CustomerNotification, FieldServices, IVRSelfServe, Independent, IndirectRetail, KioskSelfServe, MobilityBrandedCorporate, MobilityBrandedDealer, NCSContactCentre, NationalRetailer, ODS, OEM, Other, Retail, RetailCE, RetailNR, RetailNonCEAR, RetailTheSource, ServiceAssurance, SympContactCentre, Tapestry, TheSourceCorporate, TheSourceDealer, VRetailCorporate, VRetailDealer, VRetailGlentel, VRetailSource, WebSelfServe, iQual]", ChangeType.NEW_TO_OLD_BREAKS);
			
			// In this pair only the second list holds "ESIDE". The leading 2 goes to the inherited
			// overload of assertDetectedChange.
			assertDetectedChange(2, change, "ENUMERATION",
					"[ACUT, BARRT, BCRIS, BISP, Bellca, Blueprints, COBI, COM, CPM, CSG, CSIDE, DOF, DSI, Digitek, EDE_LSR, EOM, Emily, Eshop, ExpressVuInteractiveKiosk, FEDWOS, Ischedule, MAXPLUS, MNQ, MOI, Multivu, MyBell, MyVirginMobile, ODS, OMC, OMFCVS, OMFCalendaring, OMFGetCustomerProfile, OMFOrderControl, OMFOrderRetrieve, OMFQualification, OMFResourceInventoryReservation, ONERT, ONEVU, OSP, Ordermax, Other, RFE, Rbot, SFUI, SIMPLe, SingleView, TNScrubber, Tapestry, TechDossier, VEshop, VirginMyAccount, VuCare, WPC, WirelessECare, bellcabbm, iQual, iQualCore]",
					"[ACUT, BARRT, BCRIS, BISP, Bellca, Blueprints, COBI, COM, CPM, CSG, CSIDE, DOF, DSI, Digitek, EDE_LSR, EOM, ESIDE, Emily, Eshop, ExpressVuInteractiveKiosk, FEDWOS, Ischedule, MAXPLUS, MNQ, MOI, Multivu, MyBell, MyVirginMobile, ODS, OMC, OMFCVS, OMFCalendaring, OMFGetCustomerProfile, OMFOrderControl, OMFOrderRetrieve, OMFQualification, OMFResourceInventoryReservation, ONERT, ONEVU, OSP, Ordermax, Other, RFE, Rbot, SFUI, SIMPLe, SingleView, TNScrubber, Tapestry, TechDossier, VEshop, VirginMyAccount, VuCare, WPC, WirelessECare, bellcabbm, iQual, iQualCore]", ChangeType.NEW_TO_OLD_BREAKS);

			assertAllOtherNoChange(change);

		}
	}

	/**
	 * Copies the file into the global temp directory under its MD5 hash and wraps the copy as an
	 * UploadedFile named after the source file. It returns the Side that add gives back.
	 */
	private Side addToSide(Side side, String fileName) throws Exception {
		File srcFile = new File(fileName);
		String md5 = HashUtils.md5(srcFile);
		File clonedFile = FileUtils.cloneFile(FileUtils.getGlobalTempDirectory(), md5, srcFile);
		UploadedFile uf = uploadedFileFromFile(clonedFile, srcFile.getName());
		return side.add(uf);
	}

}
