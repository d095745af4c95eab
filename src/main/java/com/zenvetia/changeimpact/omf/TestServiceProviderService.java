/*
 * Compares one WSDL and its five XSDs between the OMF old and new folders. addToSide copies each
 * file into the global temp directory and adds it to its side, and the sides are then stored on
 * the workset. The processor recomputes the old side, then the new side. The first match in the
 * returned JSON must be rated 2-FINE with no impactNtoO. The first Match read back from the cache
 * must report two ENUMERATION changes of type NEW_TO_OLD_BREAKS and must pass
 * assertAllOtherNoChange.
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

public class TestServiceProviderService extends Base {

	public void testAll() throws Exception {

		Workset ws = new Workset(RandomUtils.tsid());
		Side side = ws.getOldSide();
		// Each call returns the Side to keep, so the result is reassigned; the new side below uses
		// the same six file names taken from the new folder.
		side = addToSide(side, "data/in-the-wild/OMF/old/ServiceProviderService.wsdl");
		side = addToSide(side, "data/in-the-wild/OMF/old/OMSCommonRequest.xsd");
		side = addToSide(side, "data/in-the-wild/OMF/old/OMSCommonResponse.xsd");
		side = addToSide(side, "data/in-the-wild/OMF/old/OMSCommonTypes.xsd");
		side = addToSide(side, "data/in-the-wild/OMF/old/OMSFault.xsd");
		side = addToSide(side, "data/in-the-wild/OMF/old/OMSServiceProvider.xsd");

		Side side2 = ws.getNueSide();
		side2 = addToSide(side2, "data/in-the-wild/OMF/new/ServiceProviderService.wsdl");
		side2 = addToSide(side2, "data/in-the-wild/OMF/new/OMSCommonRequest.xsd");
		side2 = addToSide(side2, "data/in-the-wild/OMF/new/OMSCommonResponse.xsd");
		side2 = addToSide(side2, "data/in-the-wild/OMF/new/OMSCommonTypes.xsd");
		side2 = addToSide(side2, "data/in-the-wild/OMF/new/OMSFault.xsd");
		side2 = addToSide(side2, "data/in-the-wild/OMF/new/OMSServiceProvider.xsd");

		// The sides built above exist only in local variables until they are written back here.
		ws.setOldSide(side);
		ws.setNueSide(side2);

		IWebProcessor p = IWebProcessor.getProcessorInstance(ws);
		p.process(ws, WhatToDo.NEEDS_TO_RECOMPUTE_OLD);
		JSONObject process2 = p.process(ws, WhatToDo.NEEDS_TO_RECOMPUTE_NUE);

		String nicelyFormatted = JSONUtils.reformatJson(process2.toJSONString());
		System.out.println("\n" + nicelyFormatted + "\n");

		// Only the entry at index 0 is inspected, and get(0) throws IndexOutOfBoundsException if
		// matches is empty.
		JSONArray ma = (JSONArray) process2.get("matches");
		JSONObject m0 = (JSONObject) ma.get(0);
		String impact = (String) m0.get("impact");
		assertEquals("2-FINE", impact);
		String impactNtoO = (String) m0.get("impactNtoO");
		// get returns null both for an absent key and for a key mapped to null, so either case
		// passes.
		assertNull(impactNtoO);

		// now the matches list has been updated/reprocessed; only the first match is checked
		Matches matches = (Matches) CacheWithAsyncDiskBacking.get(ws.getId() + ".MATCHES");
		// The cache key is the workset id followed by .MATCHES, so for an id X it is X.MATCHES. If
		// the iterator is empty, none of the change assertions below run.
		Iterator<Match> iterator = matches.matches.iterator();
		if (iterator.hasNext()) {
			Match match = iterator.next();
			ChangeItem change = match.change;
			// The old and new lists differ only by Blueprints, which appears between BCRIS and
			// BrandedRetail in the new list.
			assertDetectedChange(
					change,
					"ENUMERATION",
					"[BARRT, BBCorporate, BBDealer, BCRIS, BrandedRetail, BusinessPartner, COBI, COM, Competitor, ContactCentre, CustomerNotification, FieldServices, IVRSelfServe, Independent, IndirectRetail, KioskSelfServe, MobilityBrandedCorporate, MobilityBrandedDealer, NCSContactCentre, NationalRetailer, ODS, OEM, Other, Retail, RetailCE, RetailNR, RetailNonCEAR, RetailTheSource, ServiceAssurance, SympContactCentre, Tapestry, TheSourceCorporate, TheSourceDealer, VRetailCorporate, VRetailDealer, VRetailGlentel, VRetailSource, WebSelfServe, iQual]",
					"[BARRT, BBCorporate, BBDealer, BCRIS, Blueprints, BrandedRetail, BusinessPartner, COBI, COM, Competitor, ContactCentre, CustomerNotification, FieldServices, IVRSelfServe, Independent, IndirectRetail, KioskSelfServe, MobilityBrandedCorporate, MobilityBrandedDealer, NCSContactCentre, NationalRetailer, ODS, OEM, Other, Retail, RetailCE, RetailNR, RetailNonCEAR, RetailTheSource, ServiceAssurance, SympContactCentre, Tapestry, TheSourceCorporate, TheSourceDealer, VRetailCorporate, VRetailDealer, VRetailGlentel, VRetailSource, WebSelfServe, iQual]",
					ChangeType.NEW_TO_OLD_BREAKS);
			// Second expected change, made through the overload with a leading int, here 2: the
			// new list adds ESIDE between EOM and Emily.
			assertDetectedChange(
					2,
					change,
					"ENUMERATION",
					"[ACUT, BARRT, BCRIS, BISP, Bellca, Blueprints, COBI, COM, CPM, CSG, CSIDE, DOF, DSI, Digitek, EDE_LSR, EOM, Emily, Eshop, ExpressVuInteractiveKiosk, FEDWOS, Ischedule, MAXPLUS, MNQ, MOI, Multivu, MyBell, MyVirginMobile, ODS, OMC, OMFCVS, OMFCalendaring, OMFGetCustomerProfile, OMFOrderControl, OMFOrderRetrieve, OMFQualification, OMFResourceInventoryReservation, ONERT, ONEVU, OSP, Ordermax, Other, RFE, Rbot, SFUI, SIMPLe, SingleView, TNScrubber, Tapestry, TechDossier, VEshop, VirginMyAccount, VuCare, WPC, WirelessECare, bellcabbm, iQual, iQualCore]",
					"[ACUT, BARRT, BCRIS, BISP, Bellca, Blueprints, COBI, COM, CPM, CSG, CSIDE, DOF, DSI, Digitek, EDE_LSR, EOM, ESIDE, Emily, Eshop, ExpressVuInteractiveKiosk, FEDWOS, Ischedule, MAXPLUS, MNQ, MOI, Multivu, MyBell, MyVirginMobile, ODS, OMC, OMFCVS, OMFCalendaring, OMFGetCustomerProfile, OMFOrderControl, OMFOrderRetrieve, OMFQualification, OMFResourceInventoryReservation, ONERT, ONEVU, OSP, Ordermax, Other, RFE, Rbot, SFUI, SIMPLe, SingleView, TNScrubber, Tapestry, TechDossier, VEshop, VirginMyAccount, VuCare, WPC, WirelessECare, bellcabbm, iQual, iQualCore]",
					ChangeType.NEW_TO_OLD_BREAKS);

			// Runs only after both expected enumeration changes have been asserted on the same
			// change item.
			assertAllOtherNoChange(change);
		}
	}

	/**
	 * Copies the file into the global temp directory under its MD5 and adds
	 * the copy to the side under the original file name.
	 */
	private Side addToSide(Side side, String fileName) throws Exception {
		File srcFile = new File(fileName);
		// The digest is computed from srcFile and becomes the name argument for cloneFile, so the
		// copy's name depends on the file and not on its path.
		String md5 = HashUtils.md5(srcFile);
		File clonedFile = FileUtils.cloneFile(FileUtils.getGlobalTempDirectory(), md5, srcFile);
		// The upload is named after srcFile rather than the clone, so the side sees a name such as
		// OMSFault.xsd; the old and new entries therefore carry the same names.
		UploadedFile uf = uploadedFileFromFile(clonedFile, srcFile.getName());
		return side.add(uf);
	}

}
