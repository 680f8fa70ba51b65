package kd.mmc.pdm.business.ecoplatform;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.mmc.pdm.common.util.MMCUtils;

public class EcoChangeBillCreateBusiness extends EcoCommonBusiness {
	/**
	 * The access to logging record class
	 */
	private final static Log log = LogFactory.getLog(EcoChangeBillCreateBusiness.class);
	/**
	 * The entry array of children
	 */
	private static final String[] childEntryArray = { "setupentry", "subentryentity", "workstationentry", "qtyentry" };
	/**
	 * Add an entry of ECO BOM
	 * 
	 * @param parentBom
	 *            The currently parent bill of material
	 * @param entrymode
	 *            Entry mode: "A" adds a new entry, "B" is the entry before the change,
	 *            "C" the entry after the change, "E" disables the entry
	 * @return the filled ECO BOM entry
	 */
	private DynamicObject addEcoBomEntry(ORM orm, DynamicObject ecoBom, DynamicObject ecoBomEntry, JSONObject paramsJson,
			JSONObject pentryJsonObject, JSONObject bomentryJsonObject, DynamicObject parentBom, String entrymode) {
		// The mode flags are mutually exclusive. Any value other than "A", "B", "C" or "E" leaves
		// all four false, so only the common fields below get set.
		boolean isAdd = "A".equals(entrymode);
		boolean isBefore = "B".equals(entrymode);
		boolean isAfter = "C".equals(entrymode);
		boolean isDisable = "E".equals(entrymode);
		// getInteger returns an Integer, so a missing "bomentryseq" fails on unboxing here, even
		// in mode "A", where the looked-up entry is never used.
		int bomSeq = bomentryJsonObject.getInteger("bomentryseq");
		DynamicObject bomentry = this.getBomEntryIdBySeq(parentBom, bomSeq);
		DynamicObject materialMasterId = null;
		DynamicObject materialMft = null;
		ecoBomEntry.set("entrymode", entrymode);
		// Modes B, C and E start from a copy of the existing BOM entry, so bomentry must be
		// non-null for them. Mode "A" builds the entry only from the JSON.
		if (isBefore || isAfter || isDisable) {
			// copy the fields and child entries of the existing BOM entry
			this.putBomEntryToEcoBom(bomentry, ecoBomEntry);
			ecoBomEntry.set("entryseq", bomentry.get("seq"));
		}
		// Cleared first so that only modes B and E keep a link to the source BOM entry. A new
		// entry (A) and the after-change image (C) never carry one.
		ecoBomEntry.set("bomentry", null);
		if (isBefore || isDisable) {
			ecoBomEntry.set("bomentry", bomentry.getPkValue());
		}
		// B, C and E share the source entry's primary key, which ties the before and after rows of
		// one change together. An added entry has no source row, so it takes a fresh id from the
		// "pdm_ecobom.entry" sequence.
		if (!isAdd) {
			ecoBomEntry.set("entrybomentryid", bomentry.getPkValue());
		} else {
			Long pBomEntryPK = ORM.create().genLongId("pdm_ecobom.entry");
			ecoBomEntry.set("entrybomentryid", pBomEntryPK);
		}
		ecoBomEntry.set("acttime", getActTime(bomentryJsonObject));
		ecoBomEntry.set("estimatestatus", "A");
		ecoBomEntry.set("entrygroupno", getEntryGroupNo(bomentryJsonObject));
		ecoBomEntry.set("entryrefno", getEntryRefNo(bomentryJsonObject));
		ecoBomEntry.set("continuouspoint", "A");
		ecoBomEntry.set("iscanestimate", Boolean.valueOf(true));
		// Only new and after-change entries take material, quantity and child data from the JSON.
		// B and E keep what was copied from the BOM.
		if (isAdd || isAfter) {
			materialMasterId = this.getEntryMaterial(bomentryJsonObject);
			materialMft = this.getMaterialMftByBom(null, materialMasterId, ecoBom.getDynamicObject("createorg"));
			BigDecimal fz = this.getEntryQtyNumerator(bomentryJsonObject);
			BigDecimal fm = this.getEntryQtyDenominator(bomentryJsonObject);
			ecoBomEntry.set("entrytype", bomentryJsonObject.getString("entrytype"));
			ecoBomEntry.set("entrymaterial", materialMft);
			ecoBomEntry.set("featuretype", this.getEntryFeatureType(bomentryJsonObject));
			ecoBomEntry.set("entrymaterialid", materialMasterId);
			// The entry quantity is the numerator over the denominator, for example 3 / 4 = 0.75.
			// The raw numerator and denominator are stored as well below.
			ecoBomEntry.set("entryqty", MMCUtils.divide(fz, fm));
			// With no material, the unit becomes 0 instead of a base-unit reference.
			ecoBomEntry.set("entryunit", materialMasterId == null ? Long.valueOf(0l) : materialMasterId.getDynamicObject("baseunit"));
			DynamicObject entryVersion = this.getEntryVersion(bomentryJsonObject);
			if (entryVersion != null) {
				ecoBomEntry.set("entryversion", entryVersion);
			}
			DynamicObject entryConfigureCode = this.getEntryConfigureCode(bomentryJsonObject);
			if (entryConfigureCode != null) {
				ecoBomEntry.set("entryconfiguredcode", entryConfigureCode);
			}
			String entryQtyType = bomentryJsonObject.getString("entryqtytype");
			// An empty or missing quantity type defaults to "A".
			if (isNullString(entryQtyType)) {
				entryQtyType = "A";
			}
			ecoBomEntry.set("entryqtytype", entryQtyType);
			ecoBomEntry.set("entryqtynumerator", fz);
			ecoBomEntry.set("entryqtydenominator", fm);
			ecoBomEntry.set("entryfixscrap", this.getEntryFixscrap(bomentryJsonObject));
			ecoBomEntry.set("entryscraprate", this.getEntryScraprate(bomentryJsonObject));
			ecoBomEntry.set("entryvaliddate", this.getEntryValidDate(bomentryJsonObject));
			ecoBomEntry.set("entryinvaliddate", this.getEntryInvalidDate(bomentryJsonObject));
			ecoBomEntry.set("entryisjumplevel", Boolean.valueOf(this.getEntryIsJumpLevel(bomentryJsonObject)));
			ecoBomEntry.set("entryremark", this.getEntryRemark(bomentryJsonObject));
			ecoBomEntry.set("entryprocessseq", this.getEntryProcessSeq(bomentryJsonObject));
			ecoBomEntry.set("entryoperationnumber", this.getEntryOperationNumber(bomentryJsonObject));
			ecoBomEntry.set("entrymaterialattr", this.getEntryMaterialAttr(bomentryJsonObject));
			ecoBomEntry.set("entryleadtime", Integer.valueOf(this.getEntryLeadTime(bomentryJsonObject)));
			ecoBomEntry.set("entrynumber", materialMasterId == null ? "" : materialMasterId.getString("number"));
			ecoBomEntry.set("continuouspoint", "A");
			ecoBomEntry.set("iscanestimate", Boolean.valueOf(true));
			// Manufacturing defaults are applied only to brand-new entries with a resolved
			// material. An after-change entry keeps the values copied from the existing BOM entry.
			if (isAdd && materialMft != null) {
				// fill the remaining settings from the material's manufacturing info
				ecoBomEntry.set("entryownertype", "bos_org");
				ecoBomEntry.set("entryissuemode", materialMft.get("issuemode"));
				ecoBomEntry.set("entryiskey", materialMft.get("iskeypart"));
				ecoBomEntry.set("entryisbulkmaterial", materialMft.get("isbulkmaterial"));
				ecoBomEntry.set("entryisstockalloc", materialMft.get("isstockallot"));

				ecoBomEntry.set("entryisbackflush", materialMft.get("isbackflush"));
				ecoBomEntry.set("entryoutorg", materialMft.get("outstorageunit"));
				ecoBomEntry.set("entryoutwarehouse", materialMft.get("outwarehouse"));
				ecoBomEntry.set("entrytimeunit", "D");
				ecoBomEntry.set("entryoutlocation", materialMft.get("outwarelocation"));
				ecoBomEntry.set("entrysupplytype", "10910");
				ecoBomEntry.set("entrysupplyorg", materialMft.get("supplyorgunitid"));
				ecoBomEntry.set("entrywarehouse", materialMft.get("warehouse"));
				ecoBomEntry.set("entrylocation", materialMft.get("location"));
				ecoBomEntry.set("configproperties", materialMasterId == null ? "1" : materialMasterId.get("configproperties"));
			}
			JSONArray setupEntryArray = bomentryJsonObject.getJSONArray("setupentry");
			JSONArray qtyEntryArray = bomentryJsonObject.getJSONArray("qtyentry");
			JSONArray subEntityEntryArray = bomentryJsonObject.getJSONArray("subentryentity");
			JSONArray workStationEntryArray = bomentryJsonObject.getJSONArray("workstationentry");
			// Setup rows are replaced only when the BOM type passes bomTypeIsInsloc. Otherwise, or
			// when the JSON array is empty, rows copied from the existing entry stay as they are.
			if (setupEntryArray != null && !setupEntryArray.isEmpty()) {
				DynamicObject bomType = this.getBomType(pentryJsonObject);
				if (this.bomTypeIsInsloc(bomType)) {
					// Clearing before adding makes the JSON rows replace, not extend, the child
					// rows copied by putBomEntryToEcoBom in mode "C".
					ecoBomEntry.getDynamicObjectCollection("setupentry").clear();
					for (int j = 0; j < setupEntryArray.size(); j++) {
						JSONObject childJs = setupEntryArray.getJSONObject(j);
						DynamicObject ecoBomChildEntry = ecoBomEntry.getDynamicObjectCollection("setupentry").addNew();
						ecoBomChildEntry.set("setupentryqty", getSetupEntryQty(childJs));
						ecoBomChildEntry.set("setupentrysetuplocation", getSetupEntrySetupLocation(childJs));
						ecoBomChildEntry.set("setupentryremark", getSetupEntryRemark(childJs));
						this.dealExtField(childJs, ecoBomChildEntry);
					}
				}
			}
			// Quantity rows are replaced only when isSetpQty holds for the entry. Otherwise the
			// copied rows are kept.
			if (qtyEntryArray != null && !qtyEntryArray.isEmpty() && isSetpQty(bomentryJsonObject)) {
				ecoBomEntry.getDynamicObjectCollection("qtyentry").clear();
				for (int j = 0; j < qtyEntryArray.size(); j++) {
					JSONObject childJs = qtyEntryArray.getJSONObject(j);
					DynamicObject ecoBomChildEntry = ecoBomEntry.getDynamicObjectCollection("qtyentry").addNew();
					ecoBomChildEntry.set("qtyentrybatchstartqty", this.getQtyEntryBatchStartQty(childJs));
					ecoBomChildEntry.set("qtyentrybatchendqty", this.getQtyEntryBatchEndQty(childJs));
					ecoBomChildEntry.set("qtyentryisstepfix", Boolean.valueOf(getQtyEntryIsStepFix(childJs)));
					ecoBomChildEntry.set("qtyentryqtynumerator", getQtyEntryQtyNumerator(childJs));
					ecoBomChildEntry.set("qtyentryqtydenominator", getQtyEntryQtyDenominator(childJs));
					ecoBomChildEntry.set("qtyentryfixscrap", getQtyEntryFixscrap(childJs));
					ecoBomChildEntry.set("qtyentryscraprate", this.getQtyEntryScrapRate(childJs));
					this.dealExtField(childJs, ecoBomChildEntry);
				}
			}
			// A missing or empty array leaves the copied substitute rows untouched. The same holds
			// for the workstation rows below.
			if (subEntityEntryArray != null && !subEntityEntryArray.isEmpty()) {
				ecoBomEntry.getDynamicObjectCollection("subentryentity").clear();
				for (int j = 0; j < subEntityEntryArray.size(); j++) {
					JSONObject childJs = subEntityEntryArray.getJSONObject(j);
					DynamicObject ecoBomChildEntry = ecoBomEntry.getDynamicObjectCollection("subentryentity").addNew();
					ecoBomChildEntry.set("chararuleno", this.getCharaRuleNo(childJs));
					this.dealExtField(childJs, ecoBomChildEntry);
				}
			}
			if (workStationEntryArray != null && !workStationEntryArray.isEmpty()) {
				ecoBomEntry.getDynamicObjectCollection("workstationentry").clear();
				for (int j = 0; j < workStationEntryArray.size(); j++) {
					JSONObject childJs = workStationEntryArray.getJSONObject(j);
					DynamicObject ecoBomChildEntry = ecoBomEntry.getDynamicObjectCollection("workstationentry").addNew();
					DynamicObject workCenter = getWorkCenter(childJs);
					String workStationNumber = childJs.getString("workstation");
					ecoBomChildEntry.set("workcenter", workCenter);
					// The workstation is resolved within the work center of the same row, so the
					// work center is read first.
					ecoBomChildEntry.set("workstation", getWorkStation(workCenter, workStationNumber));
					ecoBomChildEntry.set("workentryqty", getWorkEntryQty(childJs));
					this.dealExtField(childJs, ecoBomChildEntry);
				}
			}
		}
		// Extension fields are processed for every mode, after the standard fields above have been
		// set.
		this.dealExtField(bomentryJsonObject, ecoBomEntry);
		// Transition quantity and start date are set for A, B and E only. The after-change entry
		// (C) keeps whatever was copied.
		if (isAdd || isBefore || isDisable) {
			ecoBomEntry.set("tranqty", this.getTranqty(bomentryJsonObject));
			ecoBomEntry.set("transtartdate", this.getTranstartDate(bomentryJsonObject));
		}
		// This runs last, so an entry of type "B" loses its material fields whatever the mode or
		// copied values.
		if ("B".equals(ecoBomEntry.getString("entrytype"))) {
			ecoBomEntry.set("entrymaterial", null);
			ecoBomEntry.set("entrymaterialid", null);
			ecoBomEntry.set("entrymaterialattr", "");
			ecoBomEntry.set("configproperties", "");
		}
		return ecoBomEntry;
	}
	/**
	 * put Bom entry information to ECO Bom entry
	 * 
	 * @param bomEntry
	 * @param ecoBomEntry
	 */
	private void putBomEntryToEcoBom(DynamicObject bomEntry, DynamicObject ecoBomEntry) {
		// Copies only fields present on both entities, skipping identity, sequence and child-entry
		// fields. The child entries are copied separately below.
		Set<String> bomEntryFieldSet = this.getFieldSet(bomEntry);
		Set<String> ecoBomEntryFieldSet = this.getFieldSet(ecoBomEntry);
		Set<String> noFiledSet = Sets.newHashSet( new String[] { "id", "ecobomentryid", "number", "masterid", "sourcedata", "bitindex", "srcindex", "seq",
				"setupentry", "subentryentity", "workstationentry", "qtyentry" });
		for (String fieldNumber : bomEntryFieldSet) {
			// exclude some merge fields that are not needed
			if (ecoBomEntryFieldSet.contains(fieldNumber) && !noFiledSet.contains(fieldNumber)) {
				Object value = bomEntry.get(fieldNumber);
				// Null values and collection values are skipped, leaving the target field
				// unchanged.
				if ((value == null) || (value instanceof DynamicObjectCollection) 
						|| (value instanceof MulBasedataDynamicObjectCollection)) {
				} else if ("multilanguagetext".equalsIgnoreCase(fieldNumber)) {
					DynamicObjectCollection newLocCol = this.setLocaleString(bomEntry, fieldNumber);
					log.info("multilanguagetext field:" + fieldNumber + ",value =" + value.toString() + ",newLocCol=" + newLocCol.toString());
					ecoBomEntry.set(fieldNumber, newLocCol);
				} else {
					ecoBomEntry.set(fieldNumber, value);
				}
			}
		}
		// Child rows are appended with addNew and the target is not cleared, so calling this twice
		// on one ECO entry duplicates the rows.
		for (int i = 0; i < childEntryArray.length; i++) {
			String entryName = childEntryArray[i];
			DynamicObjectCollection bomChildEntryColl = bomEntry.getDynamicObjectCollection(entryName);
			DynamicObjectCollection ecoBomChildEntryColl = ecoBomEntry.getDynamicObjectCollection(entryName);
			if (bomChildEntryColl != null && !bomChildEntryColl.isEmpty()) {
				for (int j = 0; j < bomChildEntryColl.size(); j++) {
					DynamicObject bomChildEntry = (DynamicObject) bomChildEntryColl.get(j);
					DynamicObject ecoBomChildEntry = ecoBomChildEntryColl.addNew();
					this.putChildEntryToEcoBom(bomChildEntry,ecoBomChildEntry);
				}
			}
		}
	}
	@Override
	public  Set<String> getNotFieldSet() {
		// The exclusion set used by the shared copy logic. It lists fewer names than the set used
		// for BOM entry fields above, leaving out "ecobomentryid" and the child-entry names.
		return Sets.newHashSet(new String[] { "id", "number", "masterid", "sourcedata", "bitindex", "srcindex", "seq" });
	}
	/**
	 * Put child entry to ECO Bom entry
	 * 
	 * @param bomChildEntry
	 * @param ecoBomChildEntry
	 */
	private void putChildEntryToEcoBom(DynamicObject bomChildEntry, DynamicObject ecoBomChildEntry) {
		this.putDynaicObject(bomChildEntry, ecoBomChildEntry);
	}

	/**
	 * Runs the header checks and collects every failure, each followed by ";". A result of "ok" or
	 * an empty string counts as passed.
	 */
	private String checkData(JSONObject paramsJson) {
		StringBuilder sb = new StringBuilder();
		String chkOrgMsg = this.checkData_org(paramsJson);
		if (!isNullString(chkOrgMsg) && !"ok".equals(chkOrgMsg)) {
			sb.append(chkOrgMsg).append(";");
		}
		String chkBillNoMsg = this.checkData_billno(paramsJson);
		if (!isNullString(chkBillNoMsg) && !"ok".equals(chkBillNoMsg)) {
			sb.append(chkBillNoMsg).append(";");
		}
		String chkNameMsg = this.checkData_Name(paramsJson);
		if (!isNullString(chkNameMsg) && !"ok".equals(chkNameMsg)) {
			sb.append(chkNameMsg).append(";");
		}
		String chkCreator = this.checkData_Creator(paramsJson);
		if (!isNullString(chkCreator) && !"ok".equals(chkCreator)) {
			sb.append(chkCreator).append(";");
		}
		String chkCreatetime = this.checkData_Createtime(paramsJson);
		if (!isNullString(chkCreatetime) && !"ok".equals(chkCreatetime)) {
			sb.append(chkCreatetime).append(";");
		}
		// Product entries are checked only when all header checks pass, so header errors and entry
		// errors are never reported together.
		if (sb.length() > 0) {
			return sb.toString();
		}
		// Returns "ok" when everything passes, otherwise the collected messages.
		return this.checkData_PEntry(paramsJson);
	}
	/**
	 * Check the product information entries
	 * 
	 * @param paramsJson
	 */
	private String checkData_PEntry(JSONObject paramsJson) {
		String chkMsg = "";
		JSONArray pentryArray = paramsJson.getJSONArray("pentry");
		// A missing or empty "pentry" array is rejected at once.
		if (pentryArray == null || pentryArray.isEmpty()) {
			chkMsg = ResManager.loadKDString("变更单产品信息分录不允许为空。", "EcoChangeBillCreateBusiness_13", "mmc-pdm-business",
					new Object[0]);
			return chkMsg;
		}
		int size = pentryArray.size();
		StringBuilder sb = new StringBuilder();
		// check each product information row
		for (int i = 0; i < size; i++) {
			JSONObject pentryJsonObject = pentryArray.getJSONObject(i);
			// Row numbers in messages are 1-based, so the first row is reported as row 1.
			int rowIndex = i + 1;
			String chkMsgVersionControl = this.checkData_entryversioncontrol(pentryJsonObject, rowIndex);
			if (!isNullString(chkMsgVersionControl) && !"ok".equals(chkMsgVersionControl)) {
				sb.append(chkMsgVersionControl).append(";");
			}
			String chkMsgPMaterial = this.checkData_proentrymaterial(paramsJson, pentryJsonObject, rowIndex);
			if (!isNullString(chkMsgPMaterial) && !"ok".equals(chkMsgPMaterial)) {
				sb.append(chkMsgPMaterial).append(";");
			}
			String chkMsgBom = this.checkData_pentrybom(paramsJson, pentryJsonObject, rowIndex);
			if (!isNullString(chkMsgBom) && !"ok".equals(chkMsgBom)) {
				sb.append(chkMsgBom).append(";");
			}
			String chkMsgNewVersion = this.checkData_pentrynewversion(paramsJson, pentryJsonObject, rowIndex);
			if (!isNullString(chkMsgNewVersion) && !"ok".equals(chkMsgNewVersion)) {
				sb.append(chkMsgNewVersion).append(";");
			}
			String chkMsgValidDate = this.checkData_pentryvaliddate(paramsJson, pentryJsonObject, rowIndex);
			if (!isNullString(chkMsgValidDate) && !"ok".equals(chkMsgValidDate)) {
				sb.append(chkMsgValidDate).append(";");
			}
			String chkMsgEcoType = this.checkData_ecotype(pentryJsonObject, rowIndex);
			if (!isNullString(chkMsgEcoType) && !"ok".equals(chkMsgEcoType)) {
				sb.append(chkMsgEcoType).append(";");
			}
			String chkMsgEcnReason = this.checkData_ecnreason(pentryJsonObject, rowIndex);
			if (!isNullString(chkMsgEcnReason) && !"ok".equals(chkMsgEcnReason)) {
				sb.append(chkMsgEcnReason).append(";");
			}
			String chkMsgBomGroup = this.checkData_bomGroup(pentryJsonObject, rowIndex);
			if (!isNullString(chkMsgBomGroup) && !"ok".equals(chkMsgBomGroup)) {
				sb.append(chkMsgBomGroup).append(";");
			}
			JSONArray bomEntryArray = pentryJsonObject.getJSONArray("bomentry");
			JSONArray bomCopEntryArray = pentryJsonObject.getJSONArray("copentry");
			// A row fails only when both "bomentry" and "copentry" are missing or empty; either
			// one alone is enough. Checking continues for this row.
			if ((bomEntryArray == null || bomEntryArray.isEmpty()) && (bomCopEntryArray == null || bomCopEntryArray.isEmpty()) ) {
				chkMsg = String.format(
						ResManager.loadKDString("第“%1$s”行产品信息分录对应的ECO_BOM子分录不能为空。",
								"EcoChangeBillCreateBusiness_77", "mmc-pdm-business", new Object[0]),
						rowIndex);
				sb.append(chkMsg).append(";");
			}
			String chkMsgBomEntry = this.checkData_BomEntry(paramsJson,pentryJsonObject,rowIndex);
			if (!isNullString(chkMsgBomEntry) && !"ok".equals(chkMsgBomEntry)) {
				sb.append(chkMsgBomEntry).append(";");
				// Entry-level failures stop the scan, so later product rows go unchecked. Messages
				// already collected for earlier rows are kept.
				break;
			}
			String chkMsgBomCopEntry = this.checkData_BomCopEntry(paramsJson,pentryJsonObject,rowIndex);
			if (!isNullString(chkMsgBomCopEntry) && !"ok".equals(chkMsgBomCopEntry)) {
				sb.append(chkMsgBomCopEntry).append(";");
				break;
			}
		}
		if (sb.length() > 0) {
			return sb.toString();
		}
		// "ok" signals that every product row passed.
		return "ok";
	}
}
