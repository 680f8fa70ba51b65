/*
 * Applies a change bill to manufacturing BOMs (pdm_mftbom) by replaying the component and
 * co-product entries of its change BOMs (pdm_ecobom). execUpdate first validates every product
 * entry, then batch-loads the referenced change BOMs and existing BOMs into id maps. Each change
 * entry is handled by its mode: added or changed-after entries are copied into a BOM, disabled
 * entries get an invalid date, and other modes only copy the old entry id back onto the change
 * entry. BOMs edited in place are saved, while new versions and brand-new BOMs get fresh ids and
 * numbers and are submitted and audited. Extension plugin hooks run around both paths, and the
 * change BOMs and, when needed, the bill are saved last.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.business.bom.BomSyncCostUtils;
import kd.mmc.pdm.business.ecoplatform.ext.ECNUpdateBomExtPlugin;
import kd.mmc.pdm.business.ecoplatform.ext.IECNUpdateBomExt;
import kd.mmc.pdm.business.ecoplatform.service.AbstractECNUpdateService;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.bom.ecoroute.EcoCommonHelper;
import kd.mmc.pdm.common.util.BOMVersionUtil;

public class ECNUpdateBomBusiness extends AbstractECNUpdateService {

	private static final Log log = LogFactory.getLog(ECNUpdateRouteBusiness.class);

	/**
	 * Extension point number handed to PluginProxy.create in genExtPluginxy, so custom
	 * implementations of IECNUpdateBomExt registered under it can replace the default hooks.
	 */
	public static final String EXT_PLGUIN_NUMBER = "PDM_ECN_UPDATEBOM_EXT";

	private static ECNUpdateBomBusiness impl;

	/**
	 * Returns the shared instance held in impl, creating it on the first call.
	 */
	public static ECNUpdateBomBusiness getInstance() {
		if (null == impl) {
			impl = new ECNUpdateBomBusiness();
		}
		return impl;
	}

	@Override
	public String execUpdate(DynamicObject ecnBill) {
		// First pass only validates: a failing product entry throws before any BOM is loaded or
		// changed, so nothing is half applied by a bad row.
		DynamicObjectCollection pentryColl = ecnBill.getDynamicObjectCollection("pentry");
		int psize = pentryColl.size();
		Set<Long> ecoBomIdSet = new HashSet<Long>(16);
		Set<Long> bomIdSet = new HashSet<Long>(16);
		for (int i = 0; i < psize; i++) {
			DynamicObject pentry = pentryColl.get(i);
			String chkMsg = checkData(ecnBill, pentry);
			if (!StringUtils.isEmpty(chkMsg)) {
				throw new KDBizException(new ErrorCode("checkDataError", chkMsg));
			}
			Long ecnBomid = pentry.getLong("ecobomid");
			ecoBomIdSet.add(ecnBomid);
			DynamicObject pentryBom = pentry.getDynamicObject("pentrybom");
			// A product entry with no BOM yields 0L here, and PlatformUtils.isNullLong decides
			// whether that id is collected.
			Long bomId = pentryBom == null ? 0L : pentryBom.getLong("id");
			if (!PlatformUtils.isNullLong(bomId)) {
				bomIdSet.add(bomId);
			}
		}
		// Both sets are loaded in one query each, so the second pass reads change BOMs and BOMs
		// from memory by id.
		Map<Long, DynamicObject> ecoBomMap = queryDynamicObjectMap(ecoBomIdSet, "pdm_ecobom");
		Map<Long, DynamicObject> bomMap = queryDynamicObjectMap(bomIdSet, "pdm_mftbom");
		List<DynamicObject> updateBomList = new ArrayList<DynamicObject>(16);
		List<DynamicObject> addBomList = new ArrayList<DynamicObject>(16);
		// Second pass sorts each affected BOM into updateBomList (version control A, edited in
		// place) or addBomList (version control B, or a new BOM built from the change BOM head).
		for (int i = 0; i < psize; i++) {
			DynamicObject pentry = pentryColl.get(i);
			DynamicObject pentryBom = pentry.getDynamicObject("pentrybom");
			String entryversioncontrol = pentry.getString("entryversioncontrol");
			Long ecoBomId = pentry.getLong("ecobomid");
			DynamicObject newVersion = pentry.getDynamicObject("pentrynewversion");
			DynamicObject ecoBom = ecoBomMap.get(ecoBomId);
			if (ecoBom != null) {
				DynamicObjectCollection ecoBomEntryColl = ecoBom.getDynamicObjectCollection("entry");
				DynamicObjectCollection ecoBomCopEntryColl = ecoBom.getDynamicObjectCollection("copentry");
				// A change BOM with neither component nor co-product entries changes nothing and
				// is skipped.
				if (PlatformUtils.isNullCollection(ecoBomEntryColl) && PlatformUtils.isNullCollection(ecoBomCopEntryColl)) {
					continue;
				}
				for (DynamicObject ecoBomEntry : ecoBomEntryColl) {
					// 新增或更改后
					if (isAddMode(ecoBomEntry, "entrymode") || isChangeAfterMode(ecoBomEntry, "entrymode")) {
						// 当前已有BOM 维护方式A 或者 B
						if ("A".equals(entryversioncontrol) || "B".equals(entryversioncontrol)) {
							// checkData has already rejected version control A or B without a BOM,
							// so pentryBom is set on this path.
							DynamicObject bom = bomMap.get((Long) pentryBom.getPkValue());
							addMftBomEntry(bom, ecnBill, ecoBom, ecoBomEntry);
							if ("B".equals(entryversioncontrol)) {
								bom.set("version", newVersion);
								// The id is set to the change BOM key on purpose: the add loop
								// reads it back as ecoBomId to find the change BOM, and the real
								// new id is assigned there.
								bom.set("id", ecoBom.getPkValue());
								String rtNumber = bom.getString("number");
								// With a number always present, the add loop treats every
								// version-control-B BOM as derived from an existing BOM and clones
								// it instead of treating it as an initial version.
								if (StringUtils.isEmpty(rtNumber)) {
									bom.set("number", ecoBom.getPkValue() + "");
								}
								PlatformUtils.addList(addBomList, bom);
							} else {
								PlatformUtils.addList(updateBomList, bom);
							}

						} else if (isAddMode(ecoBomEntry, "entrymode")) {
							// 没有pentryBom同时新增时，需要找相同的ecoBom addList是否存在
							DynamicObject bom = findFromList(addBomList, (Long) ecoBom.getPkValue());
							if (bom == null) {
								bom = addBomHead(ecnBill, pentry, ecoBom);
							}
							addMftBomEntry(bom, ecnBill, ecoBom, ecoBomEntry);
							PlatformUtils.addList(addBomList, bom);
						}
					} else if (isDisableMode(ecoBomEntry, "entrymode")) {
						// 1.失效
						DynamicObject bom = bomMap.get((Long) pentryBom.getPkValue());
						disableBomEntry(bom, ecnBill, ecoBom, ecoBomEntry);
						if ("B".equals(entryversioncontrol)) {
							bom.set("version", newVersion);
							bom.set("id", ecoBom.getPkValue());
							String rtNumber = bom.getString("number");
							if (StringUtils.isEmpty(rtNumber)) {
								bom.set("number", ecoBom.getPkValue() + "");
							}
							PlatformUtils.addList(addBomList, bom);
						} else {
							PlatformUtils.addList(updateBomList, bom);
						}

					} else {
						// 2.修改
						ecoBomEntry.set("bomentry", ecoBomEntry.get("entrybomentryid"));
						continue;
					}
				}
				// Co-product entries follow the same rules as component entries, using
				// copentrymode, oldcopentryid and newcopentryid in place of entrymode,
				// entrybomentryid and bomentry.
				for (DynamicObject ecoBomCopEntry : ecoBomCopEntryColl) {
					// 新增或更改后
					if (isAddMode(ecoBomCopEntry, "copentrymode") || isChangeAfterMode(ecoBomCopEntry, "copentrymode")) {
						// 当前已有BOM 维护方式A 或者 B
						if ("A".equals(entryversioncontrol) || "B".equals(entryversioncontrol)) {
							DynamicObject bom = bomMap.get((Long) pentryBom.getPkValue());
							addMftBomCopEntry(bom, ecnBill, ecoBom, ecoBomCopEntry);

							if ("B".equals(entryversioncontrol)) {
								bom.set("version", newVersion);
								bom.set("id", ecoBom.getPkValue());
								String bomNumber = bom.getString("number");
								if (StringUtils.isEmpty(bomNumber)) {
									bom.set("number", ecoBom.getPkValue() + "");
								}
								PlatformUtils.addList(addBomList, bom);
							} else {
								PlatformUtils.addList(updateBomList, bom);
							}
						} else if (isAddMode(ecoBomCopEntry, "copentrymode")) {
							// 没有pentryBom同时新增时，需要找相同的ecoBom addList是否存在
							DynamicObject bom = findFromList(addBomList, (Long) ecoBom.getPkValue());
							if (bom == null) {
								bom = addBomHead(ecnBill, pentry, ecoBom);
							}
							addMftBomCopEntry(bom, ecnBill, ecoBom, ecoBomCopEntry);
							PlatformUtils.addList(addBomList, bom);
						}
					} else if (isDisableMode(ecoBomCopEntry, "copentrymode")) {
						// 1.失效
						DynamicObject bom = bomMap.get((Long) pentryBom.getPkValue());
						disableBomCopEntry(bom, ecnBill, ecoBom, ecoBomCopEntry);

						if ("B".equals(entryversioncontrol)) {
							bom.set("version", newVersion);
							bom.set("id", ecoBom.getPkValue());
							String bomNumber = bom.getString("number");
							if (StringUtils.isEmpty(bomNumber)) {
								bom.set("number", ecoBom.getPkValue() + "");
							}
							PlatformUtils.addList(addBomList, bom);
						} else {
							PlatformUtils.addList(updateBomList, bom);
						}
					} else {
						// 2.修改
						ecoBomCopEntry.set("newcopentryid", ecoBomCopEntry.get("oldcopentryid"));
						continue;
					}
				}
			}
		}
		// One plugin proxy serves all four hooks of the add and update paths.
		PluginProxy<IECNUpdateBomExt> extPlugin = genExtPluginxy();
		boolean isUpdateEcnBill = Boolean.FALSE;
		if (!PlatformUtils.isNullList(addBomList)) {
			int addSize = addBomList.size();
			// Ids and numbers are reserved in one batch, one per added BOM; index i pairs
			// addBomList[i] with addIds[i] and newNumbers[i], and the code rule is driven by the
			// first BOM and its createorg for all of them.
			long[] addIds = ORM.create().genLongIds("pdm_mftbom", addSize);

			DynamicObject bomA = addBomList.get(0);
			String orgId = String.valueOf(bomA.getDynamicObject("createorg").getPkValue());
			String[] newNumbers = CodeRuleServiceHelper.getBatchNumber("pdm_mftbom", bomA, orgId, addSize);
			List<DynamicObject> newAddBomList = new ArrayList<>(addSize);
			long userId = RequestContext.get().getCurrUserId();
			Date currentDate = new Date();
			for (int i = 0; i < addSize; i++) {
				DynamicObject addBom = addBomList.get(i);
				// Still the change BOM key set earlier, not a BOM id.
				Long ecoBomId = addBom.getLong("id");
				String oldNumber = addBom.getString("number");
				// BOM生成 是否是全新的BOM
				boolean isInitVersion = Boolean.TRUE;
				// A non-empty number means the BOM came from an existing BOM; a head from
				// addBomHead has an empty number and counts as an initial version.
				if (!StringUtils.isEmpty(oldNumber)) {
					// The entry-id map is taken from the original before cloning, then handed with
					// the change BOM to reSetNewEntryIdByRef once setPrimaryKey has run on the
					// clone.
					Map<String, Long> cacheOldEntryIdMap = cacheOldEntryIdMap(addBom);
					addBom = (DynamicObject) OrmUtils.clone(addBom, addBom.getDataEntityType(), false, true);
					isInitVersion = Boolean.FALSE;
					// 重置主键Id
					setPrimaryKey(addBom);
					DynamicObject ecoBom = ecoBomMap.get(ecoBomId);
					reSetNewEntryIdByRef(ecoBom, cacheOldEntryIdMap, addBom);
				}
				Long newBomid = addIds[i];
				// Number for slot i of the batch; newBomid and the "ECN_" prefix are passed in as
				// well.
				String newNumber = getNewNumber(newNumbers, i, newBomid, "ECN_");
				addBom.set("id", newBomid);
				addBom.set("masterid", newBomid);
				addBom.set("number", newNumber);
				// The BOM is stored enabled with status A and an auditor already filled in, since
				// it is submitted and audited straight after this loop.
				addBom.set("enable", "1");
				addBom.set("status", "A");
				addBom.set("creator", userId);
				addBom.set("modifier", userId);
				addBom.set("auditor", userId);
				addBom.set("createtime", currentDate);
				addBom.set("modifytime", currentDate);
				addBom.set("ctrlstrategy", getDefaultCt("pdm_mftbom", orgId));
				DynamicObjectCollection addColl = addBom.getDynamicObjectCollection("entry");
				for (DynamicObject addEntry : addColl) {
					addEntry.set("entryecnid", ecnBill.getPkValue());
					addEntry.set("entryecnno", ecnBill.getString("billno"));
				}
				DynamicObjectCollection addCopColl = addBom.getDynamicObjectCollection("copentry");
				for (DynamicObject addEntry : addCopColl) {
					addEntry.set("copentryecnno", ecnBill.getString("billno"));
				}
				// Replace groups are regenerated on the copy, so a new version does not reuse the
				// group keys of the BOM it was cloned from.
				reSetReplaceGroup(addBom);
				setIsCoprouct(addBom);
				newAddBomList.add(addBom);
				// 初始化BOM成功后 更新
				if (isInitVersion) {
					DynamicObject ecoBom = ecoBomMap.get(ecoBomId);
					ecoBom.set("bomid", newBomid);
					ecoBom.set("number", newNumber);
					for (int j = 0; j < psize; j++) {
						DynamicObject pentry = pentryColl.get(j);
						Long ecnBomid = pentry.getLong("ecobomid");
						if (ecnBomid.equals(ecoBom.getLong("id"))) {
							pentry.set("pentrybom", addBom);
							isUpdateEcnBill = Boolean.TRUE;
						}
					}

				}

				// 物料替换料组校验
				checkBomReplaceData(ecnBill, addBom);
			}
			beforeSubmitByAddBom(ecnBill, newAddBomList, extPlugin);
			submitAndAuditBom(newAddBomList, ecnBill.getString("billno"));
			// 回填编码
			for (DynamicObject newBom : newAddBomList) {
				Long newPkId = newBom.getLong("id");
				for (Map.Entry<Long, DynamicObject> entrys : ecoBomMap.entrySet()) {
					DynamicObject ecoBom = entrys.getValue();
					if (newPkId.equals(ecoBom.getLong("bomid"))) {
						ecoBom.set("number", newBom.getString("number"));
					}
				}
			}

			afterAuditByAddBom(ecnBill, newAddBomList, extPlugin);
		}

		// Edit path: BOMs keep their ids, are resequenced and stamped with the current user and
		// time, then saved between the two edit hooks.
		if (!PlatformUtils.isNullList(updateBomList)) {
			long userId = RequestContext.get().getCurrUserId();
			Date currentDate = new Date();
			for (DynamicObject bom : updateBomList) {
				// addMftBomEntry inserts cloned entries mid-list, so sequence numbers must be
				// rebuilt; e.g. entries 1,2,3 with a changed-after copy of entry 2 become 1,2,3,4
				// with the copy as 3.
				reSetSeq(bom);
				setIsCoprouct(bom);
				bom.set("modifier", userId);
				bom.set("modifytime", currentDate);
				checkBomReplaceData(ecnBill, bom);
			}
			DynamicObject[] updateDatas = updateBomList.toArray(new DynamicObject[updateBomList.size()]);
			beforeUpdateByEditBom(ecnBill, updateDatas, extPlugin);
			SaveServiceHelper.save(updateDatas);
			afterUpdateByEditBom(ecnBill, updateDatas, extPlugin);

			// 刷新缓存
			Long orgId = ecnBill.getDynamicObject("org").getLong("id");
			// Cache is refreshed for the bill's org, which is a different field from the createorg
			// used for numbering new BOMs.
			EcoUtils.refreshBaseDataCache("pdm_mftbom", orgId);

			// 标记需要同步
			BomSyncCostUtils.syncCost(updateDatas, ecnBill.getString("billno"));
		}
		// Change BOMs are saved on every run, keeping the bomentry, newcopentryid, bomid and
		// number values written during processing.
		saveEcoDynamicObject(ecoBomMap);
		if (isUpdateEcnBill) {
			SaveServiceHelper.update(ecnBill);
		}
		// Success is an empty string; every failure leaves by KDBizException instead.
		return "";
	}

	public void submitAndAuditBom(List<DynamicObject> addBomList, String ecnBillNo) {
		submitAndAuditData(addBomList, "pdm_mftbom", ecnBillNo);

	}

	/**
	 * Renumbers both entry collections from 1 in list order, keeping seq and the business sequence
	 * field (entryseq or copentryseq) equal.
	 */
	private void reSetSeq(DynamicObject obj) {
		DynamicObjectCollection objCol = obj.getDynamicObjectCollection("entry");
		for (int i = 0; i < objCol.size(); i++) {
			objCol.get(i).set("seq", i + 1);
			objCol.get(i).set("entryseq", i + 1);
		}

		DynamicObjectCollection objCopCol = obj.getDynamicObjectCollection("copentry");
		for (int i = 0; i < objCopCol.size(); i++) {
			objCopCol.get(i).set("seq", i + 1);
			objCopCol.get(i).set("copentryseq", i + 1);
		}

	}

	/**
	 * 新增BOM主项
	 * 
	 * @param ecnBill
	 * @param pentry
	 * @param ecoBom
	 * @return
	 */
	private DynamicObject addBomHead(DynamicObject ecnBill, DynamicObject pentry, DynamicObject ecoBom) {
		// Builds a BOM head from the change BOM, skipping the fields in set C; the change BOM key
		// stands in as id and the empty number marks it as an initial version for the add loop.
		DynamicObject newBom = BusinessDataServiceHelper.newDynamicObject("pdm_mftbom");
		EcoCommonHelper.putHeadProperties(ecoBom, newBom, getUnIncludeFieldSetC());
		newBom.set("id", ecoBom.getPkValue());
		newBom.set("number", "");
		// The product entry's new version is used only when the change BOM head did not supply
		// one.
		if (newBom.getDynamicObject("version") == null) {
			newBom.set("version", pentry.get("pentrynewversion"));
		}
		return newBom;
	}

	/**
	 * Linear scan by primary key; an entry without a key is compared as 0, and -1 means no match.
	 */
	private int findSeqIndex(DynamicObjectCollection coll, Long entryId) {
		int size = coll.size();
		for (int i = 0; i < size; i++) {
			DynamicObject entry = coll.get(i);
			Long currentId = 0L;
			if (entry.getPkValue() != null) {
				currentId = (Long) entry.getPkValue();
			}
			if (currentId.equals(entryId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Add mode appends a new entry. Changed-after mode finds the old entry by entrybomentryid
	 * (throwing if gone), clones it and inserts the clone right after it, so fields the change
	 * entry does not carry keep their old values. Change fields other than set B are then copied
	 * in, a new entry id is generated and stored on the change entry, and the old entry ends one
	 * second before the new one starts, e.g. acttime 10:00:00 gives the old entry an invalid date
	 * of 09:59:59.
	 */
	private void addMftBomEntry(DynamicObject bom, DynamicObject ecnBill, DynamicObject ecoBom,
			DynamicObject ecoBomEntry) {
		DynamicObjectCollection bomEntryColl = bom.getDynamicObjectCollection("entry");

		Set<String> unUpdateFieldSet = getUnIncludeFieldSetB();

		// 新增根据是否是更改后逻辑.如果是，需要将更改前数据失效
		boolean isChangeAfterMode = isChangeAfterMode(ecoBomEntry, "entrymode");
		DynamicObject changeBeforeEntry = null;
		DynamicObject addEntry = null;

		if (isChangeAfterMode) {
			Long oldBomEntryId = ecoBomEntry.getLong("entrybomentryid");
			changeBeforeEntry = getEntryById(bomEntryColl, oldBomEntryId);
			if (changeBeforeEntry == null) {
				String msg = String.format(
						ResManager.loadKDString("BOM“%1$s”：无法找到对应的组件分录ID“%2$s”，对应的组件编码为“%3$s”，可能已经被删除，请检查数据。",
								"ECNUpdateBomBusiness_8", "mmc-pdm-business", new Object[0]),
						bom.getString("number"), oldBomEntryId, getMaterialMsg(ecoBomEntry));
				throw new KDBizException(new ErrorCode("validateBomEntryData", msg));
			}
			int oldSeq = findSeqIndex(bomEntryColl, oldBomEntryId);
			// If no position is found the clone is not made and the entry is appended instead.
			if (oldSeq >= 0) {
				// 先复制 更改前的数据，防止第一个判空失败
				addEntry = (DynamicObject) OrmUtils.clone(changeBeforeEntry, changeBeforeEntry.getDataEntityType(),
						false, true);
				bomEntryColl.add(oldSeq + 1, addEntry);
			}
		}
		if (addEntry == null) {
			addEntry = bomEntryColl.addNew();
		}
		EcoCommonHelper.putAllProperties(ecoBomEntry, addEntry, unUpdateFieldSet);
		Long id = ORM.create().genLongId("pdm_mftbom.entry");
		addEntry.set("id", id);
		ecoBomEntry.set("bomentry", id);
		Date acttime = ecoBomEntry.getDate("acttime");
		// 生效日期
		addEntry.set("entryvaliddate", acttime);
		addEntry.set("entryecnid", ecnBill.getPkValue());
		addEntry.set("entryecnno", ecnBill.getString("billno"));
		// Checks the new entry: its valid date comes from acttime, and its invalid date is the
		// cloned old value or the new entry's default.
		validateBomEntryDate(bom, addEntry);
		if (isChangeAfterMode && changeBeforeEntry != null) {
			changeBeforeEntry.set("entryinvaliddate", PlatformUtils.addSecond(acttime, -1));
			changeBeforeEntry.set("entryecnid", ecnBill.getPkValue());
			changeBeforeEntry.set("entryecnno", ecnBill.getString("billno"));
			validateBomEntryDate(bom, changeBeforeEntry);
		}
	}

	/**
	 * Closes an existing component entry at acttime minus one second, stamps the bill id and
	 * number on it and records its id on the change entry; a missing entry aborts the whole run.
	 */
	private void disableBomEntry(DynamicObject bom, DynamicObject ecnBill, DynamicObject ecoBom,
			DynamicObject ecoBomEntry) {
		DynamicObjectCollection mftBomEntryColl = bom.getDynamicObjectCollection("entry");
		Long oldBomEntryId = ecoBomEntry.getLong("entrybomentryid");
		DynamicObject disableEntry = getEntryById(mftBomEntryColl, oldBomEntryId);

		if (disableEntry != null) {
			Date acttime = ecoBomEntry.getDate("acttime");
			disableEntry.set("entryinvaliddate", PlatformUtils.addSecond(acttime, -1));
			disableEntry.set("entryecnid", ecnBill.getPkValue());
			disableEntry.set("entryecnno", ecnBill.getString("billno"));
			ecoBomEntry.set("bomentry", disableEntry.getPkValue());
			validateBomEntryDate(bom, disableEntry);
		} else {
			String msg = String.format(
					ResManager.loadKDString("BOM“%1$s”：无法找到对应的组件分录ID“%2$s”，对应的组件编码为“%3$s”，可能已经被删除，请检查数据。",
							"ECNUpdateBomBusiness_8", "mmc-pdm-business", new Object[0]),
					bom.getString("number"), oldBomEntryId, getMaterialMsg(ecoBomEntry));
			throw new KDBizException(new ErrorCode("validateBomEntryData", msg));
		}

	}

	/**
	 * Identifies the component in error messages by material number, else feature type number,
	 * else an empty string.
	 */
	private String getMaterialMsg(DynamicObject ecoBomEntry) {
		DynamicObject material = ecoBomEntry.getDynamicObject("entrymaterialid");
		DynamicObject featureType = ecoBomEntry.getDynamicObject("featuretype");
		return material != null ? material.getString("number")
				: (featureType != null ? featureType.getString("number") : "");
	}

	private String getCopMaterialMsg(DynamicObject ecoBomCopEntry) {
		DynamicObject material = ecoBomCopEntry.getDynamicObject("copentrymaterialid");
		return material != null ? material.getString("number") : "";
	}

	/**
	 * Same steps as addMftBomEntry for co-product entries, with field set A and copacttime; only
	 * the bill number is stamped here, not the bill id.
	 */
	private void addMftBomCopEntry(DynamicObject bom, DynamicObject ecnBill, DynamicObject ecoBom,
			DynamicObject ecoBomCopEntry) {
		DynamicObjectCollection bomCopEntryColl = bom.getDynamicObjectCollection("copentry");
		Set<String> unUpdateFieldSet = getUnIncludeFieldSetA();
		// 新增根据是否是更改后逻辑.如果是，需要将更改前数据失效
		boolean isChangeAfterMode = isChangeAfterMode(ecoBomCopEntry, "copentrymode");
		DynamicObject changeBeforeEntry = null;
		DynamicObject addEntry = null;

		if (isChangeAfterMode) {
			Long oldBomCopEntryId = ecoBomCopEntry.getLong("oldcopentryid");
			changeBeforeEntry = getEntryById(bomCopEntryColl, oldBomCopEntryId);
			if (changeBeforeEntry == null) {
				String msg = String.format(
						ResManager.loadKDString("BOM“%1$s”：无法找到对应的联副产品分录ID“%2$s”，对应的联副产品编码为“%3$s”，可能已经被删除，请检查数据。",
								"ECNUpdateBomBusiness_9", "mmc-pdm-business", new Object[0]),
						bom.getString("number"), oldBomCopEntryId, getCopMaterialMsg(ecoBomCopEntry));
				throw new KDBizException(new ErrorCode("validateBomEntryData", msg));
			}
			int oldSeq = findSeqIndex(bomCopEntryColl, oldBomCopEntryId);
			if (oldSeq >= 0) {
				// 先复制 更改前的数据，防止第一个判空失败
				addEntry = (DynamicObject) OrmUtils.clone(changeBeforeEntry, changeBeforeEntry.getDataEntityType(),
						false, true);
				bomCopEntryColl.add(oldSeq + 1, addEntry);
			}
		}
		if (addEntry == null) {
			addEntry = bomCopEntryColl.addNew();
		}
		EcoCommonHelper.putAllProperties(ecoBomCopEntry, addEntry, unUpdateFieldSet);
		Long id = ORM.create().genLongId("pdm_mftbom.copentry");
		addEntry.set("id", id);
		ecoBomCopEntry.set("newcopentryid", id);
		Date acttime = ecoBomCopEntry.getDate("copacttime");
		// 生效日期
		addEntry.set("copentryvaliddate", acttime);
		addEntry.set("copentryecnno", ecnBill.getString("billno"));
		validateBomCopEntryDate(bom, addEntry);
		if (isChangeAfterMode && changeBeforeEntry != null) {
			changeBeforeEntry.set("copentryinvaliddate", PlatformUtils.addSecond(acttime, -1));
			changeBeforeEntry.set("copentryecnno", ecnBill.getString("billno"));
			validateBomCopEntryDate(bom, changeBeforeEntry);
		}
	}

	/**
	 * Closes an existing co-product entry at copacttime minus one second and records its id in
	 * newcopentryid; a missing entry throws.
	 */
	private void disableBomCopEntry(DynamicObject bom, DynamicObject ecnBill, DynamicObject ecoBom,
			DynamicObject ecoBomCopEntry) {
		DynamicObjectCollection mftBomCopEntryColl = bom.getDynamicObjectCollection("copentry");
		Long oldBomCopEntryId = ecoBomCopEntry.getLong("oldcopentryid");
		DynamicObject disableEntry = getEntryById(mftBomCopEntryColl, oldBomCopEntryId);

		if (disableEntry != null) {
			Date acttime = ecoBomCopEntry.getDate("copacttime");
			disableEntry.set("copentryinvaliddate", PlatformUtils.addSecond(acttime, -1));
			disableEntry.set("copentryecnno", ecnBill.getString("billno"));
			ecoBomCopEntry.set("newcopentryid", disableEntry.getPkValue());
			validateBomCopEntryDate(bom, disableEntry);
		} else {
			String msg = String.format(
					ResManager.loadKDString("BOM“%1$s”：无法找到对应的联副产品分录ID“%2$s”，对应的联副产品编码为“%3$s”，可能已经被删除，请检查数据。",
							"ECNUpdateBomBusiness_9", "mmc-pdm-business", new Object[0]),
					bom.getString("number"), oldBomCopEntryId, getCopMaterialMsg(ecoBomCopEntry));
			throw new KDBizException(new ErrorCode("validateBomEntryData", msg));
		}
	}

	/**
	 * Rejects an entry whose valid date is later than its invalid date; equal dates pass. The
	 * message shows the entry's seq and both dates as yyyy-MM-dd HH:mm:ss.
	 */
	private void validateBomEntryDate(DynamicObject bom, DynamicObject bomEntry) {
		Date valideDate = bomEntry.getDate("entryvaliddate");
		Date inValideDate = bomEntry.getDate("entryinvaliddate");
		if (valideDate.compareTo(inValideDate) > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String msg = String.format(ResManager.loadKDString(
					"BOM[%1$s]:第[%2$s]行组件分录的生效日期[%3$s]大于失效日期[%4$s]。", "ECNUpdateBomBusiness_5", "mmc-pdm-business",
					new Object[0]), bom.getString("number"), bomEntry.getString("seq"), sdf.format(valideDate),
					sdf.format(inValideDate));
			throw new KDBizException(new ErrorCode("validateBomEntryDate", msg));
		}

	}

	/**
	 * Co-product counterpart of validateBomEntryDate, reading the copentry date fields.
	 */
	private void validateBomCopEntryDate(DynamicObject bom, DynamicObject bomCopEntry) {
		Date valideDate = bomCopEntry.getDate("copentryvaliddate");
		Date inValideDate = bomCopEntry.getDate("copentryinvaliddate");
		if (valideDate.compareTo(inValideDate) > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String msg = String.format(ResManager.loadKDString(
					"BOM[%1$s]:第[%2$s]行联副产品分录的生效日期[%3$s]大于失效日期[%4$s]。", "ECNUpdateBomBusiness_6",
					"mmc-pdm-business", new Object[0]), bom.getString("number"), bomCopEntry.getString("seq"),
					sdf.format(valideDate), sdf.format(inValideDate));
			throw new KDBizException(new ErrorCode("validateBomEntryDate", msg));
		}
	}

	/**
	 * 组件分录不需要重置的字段
	 * 
	 * @return
	 */
	private Set<String> getUnIncludeFieldSetB() {
		// Fields of a change component entry that are not copied into the BOM entry: identity and
		// order (id, seq), the bill stamps set separately, and bookkeeping that exists only on the
		// change entry.
		Set<String> fieldSet = new HashSet<String>(16);
		fieldSet.add("id");
		fieldSet.add("seq");
		fieldSet.add("entryecnno");
		fieldSet.add("entryecnid");
		fieldSet.add("entrybomentryid");

		fieldSet.add("bomentry");
		fieldSet.add("entrymode");
		fieldSet.add("acttime");
		fieldSet.add("minacttime");
		fieldSet.add("estimatestatus");
		fieldSet.add("esremark");
		fieldSet.add("groupkey");
		fieldSet.add("refkey");
		fieldSet.add("usedqty");
		fieldSet.add("iscanestimate");
		fieldSet.add("continuouspoint");

		fieldSet.add("entrygroupno");
		fieldSet.add("entryrefno");
		fieldSet.add("hasbom");
		return fieldSet;
	}

	/**
	 * 联产品不需要重置的字段
	 * 
	 * @return
	 */
	private Set<String> getUnIncludeFieldSetA() {
		// Fields of a change co-product entry that are not copied into the BOM co-product entry.
		Set<String> fieldSet = new HashSet<String>(16);
		fieldSet.add("id");
		fieldSet.add("seq");
		fieldSet.add("copentryecnno");
		fieldSet.add("copentrymode");
		fieldSet.add("oldcopentryid");
		fieldSet.add("newcopentryid");
		fieldSet.add("copacttime");
		fieldSet.add("copestimatestatus");
		fieldSet.add("copesremark");
		return fieldSet;
	}

	/**
	 * 物料清单不需要重置的字段
	 * 
	 * @return
	 */
	private Set<String> getUnIncludeFieldSetC() {
		// Head fields of the change BOM that addBomHead does not copy; id and number are set by
		// addBomHead itself.
		Set<String> fieldSet = new HashSet<String>(16);
		fieldSet.add("id");
		fieldSet.add("masterid");
		fieldSet.add("number");
		fieldSet.add("pentryvaliddate");
		fieldSet.add("productno");
		fieldSet.add("bomid");
		fieldSet.add("sourcedata");
		fieldSet.add("bitindex");
		fieldSet.add("srcindex");
		return fieldSet;
	}

	/**
	 * 检查数据
	 * 
	 * @param ecnBill
	 * @param pentry
	 * @return
	 */
	private String checkData(DynamicObject ecnBill, DynamicObject pentry) {
		// Returns the message of the first failing rule, or "" when all pass: the bill's
		// changetype must be A; version control D needs a product material; A or B needs a BOM;
		// and a new version is required for B, or for D when BOMVersionUtil.isNeedVersion says so.
		DynamicObject pentryBom = pentry.getDynamicObject("pentrybom");
		String entryversioncontrol = pentry.getString("entryversioncontrol");
		DynamicObject materialMaster = pentry.getDynamicObject("proentrymaterialid");
		int seq = pentry.getInt("seq");
		String billno = ecnBill.getString("billno");
		if (!"A".equals(ecnBill.getString("changetype"))) {
			return String.format(
					ResManager.loadKDString("变更单%1$s的变更对象不为BOM，不允许执行变更操作。", "ECNUpdateBomBusiness_1",
							"mmc-pdm-business", new Object[0]),
					billno, seq + 1);
		} else if ("D".equals(entryversioncontrol) && materialMaster == null) {
			return String.format(
					ResManager.loadKDString("变更单%1$s的第%2$s行产品分录数据中，初始版本但未录入产品编码。", "ECNUpdateBomBusiness_2",
							"mmc-pdm-business", new Object[0]),
					billno, seq + 1);
		} else if (("A" .equals(entryversioncontrol) || "B".equals(entryversioncontrol)) && pentryBom == null) {
			return String.format(
					ResManager.loadKDString("变更单%1$s的第%2$s行产品分录数据中，未录入BOM。", "ECNUpdateBomBusiness_3",
							"mmc-pdm-business", new Object[0]),
					billno, seq + 1);
		} else if (pentry.getDynamicObject("pentrynewversion") == null
				&& ("D".equals(entryversioncontrol) ? BOMVersionUtil.isNeedVersion(true, ecnBill, pentry)
						: "B".equals(entryversioncontrol))) {
			return String.format(
					ResManager.loadKDString("变更单%1$s的第%2$s行产品分录数据中，未录入新BOM版本。", "ECNUpdateBomBusiness_4",
							"mmc-pdm-business", new Object[0]),
					billno, seq + 1);
		}
		return "";
	}

	/**
	 * Each hook is run through callReplace with a lambda that calls the matching IECNUpdateBomExt
	 * method, and is skipped when no proxy exists.
	 */
	private void beforeSubmitByAddBom(DynamicObject ecnBill, List<DynamicObject> addBomList,
			PluginProxy<IECNUpdateBomExt> pluginProxy) {
		if (pluginProxy != null) {
			pluginProxy.callReplace(extObj -> {
				((IECNUpdateBomExt) extObj).beforeSubmitByAddBom(ecnBill, addBomList);
				return null;
			});
		}
	}

	private void afterAuditByAddBom(DynamicObject ecnBill, List<DynamicObject> addBomList,
			PluginProxy<IECNUpdateBomExt> pluginProxy) {
		if (pluginProxy != null) {
			pluginProxy.callReplace(extObj -> {
				((IECNUpdateBomExt) extObj).afterAuditByAddBom(ecnBill, addBomList);
				return null;
			});
		}
	}

	private void beforeUpdateByEditBom(DynamicObject ecnBill, DynamicObject[] editBoms,
			PluginProxy<IECNUpdateBomExt> pluginProxy) {
		if (pluginProxy != null) {
			pluginProxy.callReplace(extObj -> {
				((IECNUpdateBomExt) extObj).beforeUpdateByEditBom(ecnBill, editBoms);
				return null;
			});
		}
	}

	private void afterUpdateByEditBom(DynamicObject ecnBill, DynamicObject[] editBoms,
			PluginProxy<IECNUpdateBomExt> pluginProxy) {
		if (pluginProxy != null) {
			pluginProxy.callReplace(extObj -> {
				((IECNUpdateBomExt) extObj).afterUpdateByEditBom(ecnBill, editBoms);
				return null;
			});
		}
	}

	/**
	 * Builds a group key from a fresh id and the entry's seq, e.g. id 123456 and seq 3 give
	 * "123456_3".
	 */
	private String genReplaceGroup(DynamicObject bomEntry) {
		String seq = bomEntry.getString("seq");
		return ORM.create().genLongId("mpdm_replaceplan") + "_" + seq;
	}

	/**
	 * 挨个组件分录替换新的替换组
	 * 
	 * @param bom
	 */
	private void reSetReplaceGroup(DynamicObject bom) {
		DynamicObjectCollection entrys = bom.getDynamicObjectCollection("entry");
		Map<String, String> replaceGroupMap = new HashMap<String, String>(16);
		for (DynamicObject entry : entrys) {
			String oldReplaceGroup = entry.getString("entryreplacegroup");
			if (StringUtils.isEmpty(oldReplaceGroup)) {
				continue;
			}
			DynamicObject replacePlan = entry.getDynamicObject("entryreplaceplan");
			if (replacePlan == null) {
				continue;
			}
			String newReplaceGroup = replaceGroupMap.get(oldReplaceGroup);
			if (StringUtils.isEmpty(newReplaceGroup)) {
				newReplaceGroup = genReplaceGroup(entry);
				replaceGroupMap.put(oldReplaceGroup, newReplaceGroup);
			}
			entry.set("entryreplacegroup", newReplaceGroup);
		}
	}

	/**
	 * Wraps the default ECNUpdateBomExtPlugin in a proxy keyed by EXT_PLGUIN_NUMBER.
	 */
	private PluginProxy<IECNUpdateBomExt> genExtPluginxy() {
		IECNUpdateBomExt extPluginClass = new ECNUpdateBomExtPlugin();
		return PluginProxy.create(extPluginClass, IECNUpdateBomExt.class, EXT_PLGUIN_NUMBER, null);
	}

	/**
	 * 同一替代料组中物料不同
	 * 
	 * @param ecnBill
	 * @param bom
	 */
	private void checkBomReplaceData(DynamicObject ecnBill, DynamicObject bom) {
		DynamicObjectCollection entrys = bom.getDynamicObjectCollection("entry");
		Map<String, Set<Long>> repMaterialMap = new HashMap<String, Set<Long>>(16);
		for (DynamicObject entry : entrys) {
			String replaceGroupNo = entry.getString("entryreplacegroup");
			if (StringUtils.isEmpty(replaceGroupNo)) {
				continue;
			}

			if (entry.get("entryreplaceplan") == null) {
				continue;
			}

			DynamicObject material = entry.getDynamicObject("entrymaterialid");
			if (material == null) {
				continue;
			}

			Set<Long> materialIdSet = repMaterialMap.get(replaceGroupNo);
			if (materialIdSet == null) {
				materialIdSet = new HashSet<>(16);
				repMaterialMap.put(replaceGroupNo, materialIdSet);
			}
			if (!materialIdSet.add(material.getLong("id"))) {
				String msg = String.format(
						ResManager.loadKDString(
								"工程变更单[%1$s]对应的BOM[%2$s]组件分录中:存在相同替代组号且组件编码[%3$s]一致的替代数据，不允许。", "ECNUpdateBomBusiness_7",
								"mmc-pdm-business", new Object[0]),
						ecnBill.getString("billno"), bom.getString("number"), material.getString("number"));
				throw new KDBizException(new ErrorCode("checkBomReplaceData", msg));
			}
		}

	}

	/**
	 * 设置是否联产品属性
	 * 
	 * @param bom
	 */
	private void setIsCoprouct(DynamicObject bom) {
		DynamicObjectCollection bomcopentry = bom.getDynamicObjectCollection("copentry");
		if (!bomcopentry.isEmpty()) {
			bom.set("iscoproduct", true);
		}
	}
}
