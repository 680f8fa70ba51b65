package kd.mmc.pdm.business.ecoplatform;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.mmc.pdm.common.util.MMCUtils;

public class EcoChangeBillCreateBusiness extends EcoCommonBusiness {

	private static Set<String> entryModeValueSet = Sets.newHashSet("A", "C", "E");

	private static Set<String> entryTypeValueSet = Sets.newHashSet("A", "B");

	/**
	 * Validates every BOM entry of one change row and returns "ok" when nothing failed, otherwise
	 * all messages joined with ";". A missing or empty "bomentry" array counts as valid.
	 */
	private String checkData_BomEntry(JSONObject paramsJson, JSONObject pentryJsonObject, int rowIndex) {
		JSONArray bomEntryArray = pentryJsonObject.getJSONArray("bomentry");
		if (bomEntryArray == null || bomEntryArray.isEmpty()) {
			return "ok";
		}

		int bomSize = bomEntryArray.size();
		DynamicObject bomHead = getPBomByNumber(paramsJson, pentryJsonObject);
		StringBuilder sb = new StringBuilder();
		DynamicObject org = getOrg(paramsJson);
		String chkMsg = "";
		// Rows are numbered from 1 in messages (j = 0 gives row 1). The material-production
		// message below uses the outer rowIndex instead.
		for (int j = 0; j < bomSize; j++) {
			JSONObject bomentryJsonObject = bomEntryArray.getJSONObject(j);
			int rowIndex2 = j + 1;

			// 行标识，新增A，修改C，失效E
			String chkMsgEntryMode = checkData_entrymode(bomentryJsonObject, rowIndex2);
			if (!isNullString(chkMsgEntryMode) && !"ok".equals(chkMsgEntryMode)) {
				sb.append(chkMsgEntryMode).append(";");
			}

			// 组件类型
			String chkMsgEntryType = checkData_entrytype(bomentryJsonObject, rowIndex2);
			if (!isNullString(chkMsgEntryType) && !"ok".equals(chkMsgEntryType)) {
				sb.append(chkMsgEntryType).append(";");
			}

			// 组件编码
			String chkMsgEntryMaterial = checkData_entrymaterial(bomentryJsonObject, rowIndex2);
			if (!isNullString(chkMsgEntryMaterial) && !"ok".equals(chkMsgEntryMaterial)) {
				sb.append(chkMsgEntryMaterial).append(";");
			}
			// 取当前行组件的物料生产
			DynamicObject entryMaterial = getEntryMaterial(bomentryJsonObject);
			// Runs even when the component code check above failed, so one bad row can report both
			// a code error and a missing production record.
			DynamicObject materialMft = getMaterialMftByBom(null, entryMaterial, org);
			if (materialMft == null) {
				chkMsg = String.format(ResManager.loadKDString("第“%1$s”行变更单的组件编码“%2$s”在生产组织“%3$s”下无物料生产信息。",
						"EcoChangeBillCreateBusiness_75", "mmc-pdm-business", new Object[0]), rowIndex,
						entryMaterial == null ? "" : entryMaterial.getString("number"), org.getString("number"));
				sb.append(chkMsg).append(";");
			}

			// 自制件特征类型
			String chkMsgFeatureType = checkData_featuretype(bomentryJsonObject, rowIndex2);
			if (!isNullString(chkMsgFeatureType) && !"ok".equals(chkMsgFeatureType)) {
				sb.append(chkMsgFeatureType).append(";");
			}

			// 序号
			String chkMsgBomSeq = checkData_bomSeq(bomentryJsonObject, rowIndex2, bomHead);
			if (!isNullString(chkMsgBomSeq) && !"ok".equals(chkMsgBomSeq)) {
				sb.append(chkMsgBomSeq).append(";");
			}

			// 组件版本
			String chkMsgEntryVersion = checkData_entryversion(pentryJsonObject, bomentryJsonObject, rowIndex2);
			if (!isNullString(chkMsgEntryVersion) && !"ok".equals(chkMsgEntryVersion)) {
				sb.append(chkMsgEntryVersion).append(";");
			}

			// 构成配置码
			String chkMsgEntryConfigureCode = checkData_entryconfiguredcode(paramsJson, bomentryJsonObject, rowIndex2);
			if (!isNullString(chkMsgEntryConfigureCode) && !"ok".equals(chkMsgEntryConfigureCode)) {
				sb.append(chkMsgEntryConfigureCode).append(";");
			}

			// 数量类型
			String chkMsgEntryQtyType = checkData_entryqtytype(bomentryJsonObject, rowIndex2);
			if (!isNullString(chkMsgEntryQtyType) && !"ok".equals(chkMsgEntryQtyType)) {
				sb.append(chkMsgEntryQtyType).append(";");
			}

			// 用量分子值 校验
			String chkMsgQtyValidate = checkData_qtyValidate(bomentryJsonObject, rowIndex2);
			if (!isNullString(chkMsgQtyValidate) && !"ok".equals(chkMsgQtyValidate)) {
				sb.append(chkMsgQtyValidate).append(";");
			}

			// 基数转换 校验
			String chkMsgTransDate = checkData_transDate(bomentryJsonObject, rowIndex2);
			if (!isNullString(chkMsgTransDate) && !"ok".equals(chkMsgTransDate)) {
				sb.append(chkMsgTransDate).append(";");
			}

			// 正常来源 校验
			String chkMsgActTime = checkData_acttime(bomentryJsonObject, rowIndex2);
			if (!isNullString(chkMsgActTime) && !"ok".equals(chkMsgActTime)) {
				sb.append(chkMsgActTime).append(";");
			}

			// 生效日期 有效性
			String chkMsgEntryvaliddate = checkData_entryvaliddate(bomentryJsonObject, rowIndex2);
			if (!isNullString(chkMsgEntryvaliddate) && !"ok".equals(chkMsgEntryvaliddate)) {
				sb.append(chkMsgEntryvaliddate).append(";");
			} else {
				// 失效日期 有效性
				String chkMsgEntryinvaliddate = checkData_entryinvaliddate(bomentryJsonObject, rowIndex2);
				if (!isNullString(chkMsgEntryinvaliddate) && !"ok".equals(chkMsgEntryinvaliddate)) {
					sb.append(chkMsgEntryinvaliddate).append(";");
				} else {
					// 日期有效性
					String chkMsgEntryDateValidate = checkData_entryDateValidate(bomentryJsonObject, rowIndex2);
					if (!isNullString(chkMsgEntryDateValidate) && !"ok".equals(chkMsgEntryDateValidate)) {
						sb.append(chkMsgEntryDateValidate).append(";");
					} else {

						// 新增物料
						String chkMsgAddMaterial = checkData_AddMaterial(bomentryJsonObject, rowIndex2, bomHead);
						if (!isNullString(chkMsgAddMaterial) && !"ok".equals(chkMsgAddMaterial)) {
							sb.append(chkMsgAddMaterial).append(";");
						} else {

							// 工位清单分录行
							String chkMsgWoskStationEntry = checkData_WorkStationEntry(paramsJson, pentryJsonObject,
									bomentryJsonObject, rowIndex2);
							if (!isNullString(chkMsgWoskStationEntry) && !"ok".equals(chkMsgWoskStationEntry)) {
								sb.append(chkMsgWoskStationEntry).append(";");
								// break leaves the loop over BOM rows, not just this row. Any
								// later BOM rows are skipped after the first sub-entry failure,
								// while the independent checks above keep collecting for every row
								// before it.
								break;
							}

							// 替代料
							String chkMsgSubEntry = checkData_SubEntryEntity(paramsJson, pentryJsonObject,
									bomentryJsonObject, rowIndex2);
							if (!isNullString(chkMsgSubEntry) && !"ok".equals(chkMsgSubEntry)) {
								sb.append(chkMsgSubEntry).append(";");
								break;
							}

							// 配套品分录行
							String chkMsgsetupEntry = checkData_setupEntry(paramsJson, pentryJsonObject,
									bomentryJsonObject, rowIndex2);
							if (!isNullString(chkMsgsetupEntry) && !"ok".equals(chkMsgsetupEntry)) {
								sb.append(chkMsgsetupEntry).append(";");
								break;
							}

							// 分配交货分录行
							String chkMsgQtyEntry = checkData_qtyEntry(paramsJson, pentryJsonObject, bomentryJsonObject,
									rowIndex2);
							if (!isNullString(chkMsgQtyEntry) && !"ok".equals(chkMsgQtyEntry)) {
								sb.append(chkMsgQtyEntry).append(";");
								break;
							}
						}
					}
				}
			}

		}

		if (sb.length() > 0) {
			return sb.toString();
		}
		return "ok";

	}

	/**
	 * Same pattern as checkData_BomEntry for the "copentry" array, with two differences: the
	 * product must be flagged "isjointproduct", and no sub-entry failure stops the loop.
	 */
	private String checkData_BomCopEntry(JSONObject paramsJson, JSONObject pentryJsonObject, int rowIndex) {
		JSONArray bomCopEntryArray = pentryJsonObject.getJSONArray("copentry");
		if (bomCopEntryArray == null || bomCopEntryArray.isEmpty()) {
			return "ok";
		}

		int bomSize = bomCopEntryArray.size();
		DynamicObject bomHead = getPBomByNumber(paramsJson, pentryJsonObject);
		StringBuilder sb = new StringBuilder();
		DynamicObject org = getOrg(paramsJson);
		String chkMsg = "";
		for (int j = 0; j < bomSize; j++) {
			JSONObject bomCopEntryJsonObject = bomCopEntryArray.getJSONObject(j);
			int rowIndex2 = j + 1;

			// 行标识，新增A，修改C，失效E
			String chkMsgEntryMode = checkData_copEntrymode(bomCopEntryJsonObject, rowIndex2);
			if (!isNullString(chkMsgEntryMode) && !"ok".equals(chkMsgEntryMode)) {
				sb.append(chkMsgEntryMode).append(";");
			}

			// 组件类型
			String chkMsgEntryType = checkData_copEntryType(bomCopEntryJsonObject, rowIndex2);
			if (!isNullString(chkMsgEntryType) && !"ok".equals(chkMsgEntryType)) {
				sb.append(chkMsgEntryType).append(";");
			}

			// 组件编码
			String chkMsgEntryMaterial = checkData_copEntrymaterial(bomCopEntryJsonObject, rowIndex2);
			if (!isNullString(chkMsgEntryMaterial) && !"ok".equals(chkMsgEntryMaterial)) {
				sb.append(chkMsgEntryMaterial).append(";");
			}
			// 取当前行组件的物料生产
			DynamicObject entryMaterial = getCopEntryMaterial(bomCopEntryJsonObject);
			DynamicObject materialMft = getMaterialMftByBom(null, entryMaterial, org);
			if (materialMft == null) {
				chkMsg = String.format(
						ResManager.loadKDString("第[%1$s]行变更单的联副产品分录的产品编码[%2$s]在生产组织[%3$s]下无物料生产信息.",
								"EcoChangeBillCreateBusiness_93", "mmc-pdm-business", new Object[0]),
						rowIndex, entryMaterial == null ? "" : entryMaterial.getString("number"), org.getString("number"));
				sb.append(chkMsg).append(";");
			} else {
				// Only reached when a production record exists, so a product reports either "no
				// production info" or "not a joint product", never both.
				if (!materialMft.getBoolean("isjointproduct")) {
					chkMsg = String.format(
							ResManager.loadKDString("第[%1$s]行变更单的联副产品分录的产品编码[%2$s]的生产信息设置中未勾选【可联副产品】.",
									"EcoChangeBillCreateBusiness_94", "mmc-pdm-business", new Object[0]),
							rowIndex, entryMaterial == null ? "" : entryMaterial.getString("number"));
					sb.append(chkMsg).append(";");
				}
			}

			// 序号
			String chkMsgBomSeq = checkData_bomCopSeq(bomCopEntryJsonObject, rowIndex2, bomHead);
			if (!isNullString(chkMsgBomSeq) && !"ok".equals(chkMsgBomSeq)) {
				sb.append(chkMsgBomSeq).append(";");
			}

			// 产品版本
			String chkMsgEntryVersion = checkData_copEntryversion(pentryJsonObject, bomCopEntryJsonObject, rowIndex2);
			if (!isNullString(chkMsgEntryVersion) && !"ok".equals(chkMsgEntryVersion)) {
				sb.append(chkMsgEntryVersion).append(";");
			}

			// 用量分子
			String chkMsgQtyValidate = checkData_copEntryQtyValidate(bomCopEntryJsonObject, rowIndex2);
			if (!isNullString(chkMsgQtyValidate) && !"ok".equals(chkMsgQtyValidate)) {
				sb.append(chkMsgQtyValidate).append(";");
			}

			// 正常来源 校验
			String chkMsgActTime = checkData_copActtime(bomCopEntryJsonObject, rowIndex2);
			if (!isNullString(chkMsgActTime) && !"ok".equals(chkMsgActTime)) {
				sb.append(chkMsgActTime).append(";");
			}

			// 生效日期 有效性
			String chkMsgEntryvaliddate = checkData_copEntryvaliddate(bomCopEntryJsonObject, rowIndex2);
			if (!isNullString(chkMsgEntryvaliddate) && !"ok".equals(chkMsgEntryvaliddate)) {
				sb.append(chkMsgEntryvaliddate).append(";");
			} else {
				// 失效日期 有效性
				String chkMsgEntryinvaliddate = checkData_copEntryinvaliddate(bomCopEntryJsonObject, rowIndex2);
				if (!isNullString(chkMsgEntryinvaliddate) && !"ok".equals(chkMsgEntryinvaliddate)) {
					sb.append(chkMsgEntryinvaliddate).append(";");
				} else {
					// 日期有效性
					String chkMsgEntryDateValidate = checkData_copEntryDateValidate(bomCopEntryJsonObject, rowIndex2);
					if (!isNullString(chkMsgEntryDateValidate) && !"ok".equals(chkMsgEntryDateValidate)) {
						sb.append(chkMsgEntryDateValidate).append(";");
					} else {
						// 新增物料
						String chkMsgAddMaterial = checkData_CopAddMaterial(bomCopEntryJsonObject, rowIndex2, bomHead);
						if (!isNullString(chkMsgAddMaterial) && !"ok".equals(chkMsgAddMaterial)) {
							sb.append(chkMsgAddMaterial).append(";");
						} else {

							// 成本核算方式
							String chkMsgOperation = checkData_copEntryOperation(bomCopEntryJsonObject, rowIndex2);
							if (!isNullString(chkMsgOperation) && !"ok".equals(chkMsgOperation)) {
								sb.append(chkMsgOperation).append(";");
							}
						}
					}
				}
			}

		}

		if (sb.length() > 0) {
			return sb.toString();
		}
		return "ok";

	}

	/**
	 * 校验工位清单分录
	 */
	private String checkData_WorkStationEntry(JSONObject paramsJson, JSONObject pentryJsonObject,
			JSONObject bomentryJsonObject, int rowIndex) {

		String chkMsg = "";
		JSONArray workStationEntryArray = bomentryJsonObject.getJSONArray("workstationentry");

		if (workStationEntryArray == null || workStationEntryArray.isEmpty()) {
			return chkMsg;
		}

		int size = workStationEntryArray.size();
		StringBuilder sb = new StringBuilder();
		// Keys are "workCenterId_workStationId", so the same station may appear under different
		// work centers but not twice under one.
		Set<String> repeatSet = new HashSet<>(16);
		// Running quantity per work center id. Only sums that stay within bomQty are stored.
		Map<Long, BigDecimal> wcMap = new HashMap<>(16);
		// 当前组件的用量
		BigDecimal fz = getEntryQtyNumerator(bomentryJsonObject);
		BigDecimal fm = getEntryQtyDenominator(bomentryJsonObject);
		// Each work center's station quantities may add up to at most numerator / denominator. For
		// example, fz 2 and fm 1 give bomQty 2; station rows of 1.5 and 1 in one center sum to 2.5
		// and the second row is reported.
		BigDecimal bomQty = MMCUtils.divide(fz, fm);
		for (int j = 0; j < size; j++) {
			JSONObject workStationEntryJsonObject = workStationEntryArray.getJSONObject(j);
			int rowIndex2 = j + 1;
			// 校验工作中心称为必填项
			String chkMsgWorkCenter = checkData_workCenter(workStationEntryJsonObject, rowIndex2);
			if (!isNullString(chkMsgWorkCenter) && !"ok".equals(chkMsgWorkCenter)) {
				sb.append(chkMsgWorkCenter).append(";");
			} else {

				String chkMsgWorkStation = checkData_workStation(workStationEntryJsonObject, rowIndex2);
				if (!isNullString(chkMsgWorkStation) && !"ok".equals(chkMsgWorkStation)) {
					sb.append(chkMsgWorkStation).append(";");
				} else {
					String chkMsgWorkEntryQty = checkData_workEntryQty(workStationEntryJsonObject, rowIndex2);
					if (!isNullString(chkMsgWorkEntryQty) && !"ok".equals(chkMsgWorkEntryQty)) {
						sb.append(chkMsgWorkEntryQty).append(";");
					} else {
						// 判断工作中心、工位是否是重复的，如果重复则报错
						String workStationNumber = getStringValue(workStationEntryJsonObject.get("workstation"));
						DynamicObject workCenter = getWorkCenter(workStationEntryJsonObject);
						DynamicObject workStation = getWorkStation(workCenter, workStationNumber);
						// An unresolved station skips both the duplicate and the quantity checks
						// for this row.
						if (workStation == null) {
							// 如果不存在则不进行数量相关的校验

						} else {
							if (!repeatSet.add(workCenter.getLong("id") + "_" + workStation.getLong("id"))) {
								chkMsg = String.format(
										ResManager.loadKDString(
												"第“%1$s”行工位清单分录中，工作中心“%2$s”及工位编码“%3$s”存在重复项，请检查。",
												"EcoChangeBillCreateBusiness_51", "mmc-pdm-business", new Object[0]),
										rowIndex2, workCenter.getString("number"), workStation.getString("number"));
								sb.append(chkMsg).append(";");
							} else {
								BigDecimal workEntryQty = getWorkEntryQty(workStationEntryJsonObject);
								// 数量累加
								BigDecimal sumQty = wcMap.get(workCenter.getLong("id"));
								if (sumQty == null) {
									sumQty = BigDecimal.ZERO;
								}
								sumQty = sumQty.add(workEntryQty);
								// An over-limit sum is not stored. Later rows for the same center
								// are added to the last accepted total rather than the rejected
								// one.
								if (sumQty.compareTo(bomQty) > 0) {
									chkMsg = String.format(
											ResManager.loadKDString(
													"第“%1$s”行工位清单分录中，工作中心“%2$s”对应的工位数量“%3$s”超过了BOM分录的分子数量“%4$s”，请检查。",
													"EcoChangeBillCreateBusiness_52", "mmc-pdm-business", new Object[0]),
											rowIndex2, workCenter.getString("number"), sumQty, bomQty);
									sb.append(chkMsg).append(";");
								} else {
									wcMap.put(workCenter.getLong("id"), sumQty);
								}

							}
						}

					}
				}
			}
		}

		if (sb.length() > 0) {
			return sb.toString();
		}
		return "ok";

	}

	/**
	 * Accepts only "A", "C" or "E" as given; matching is case-sensitive on obj.toString(). Null or
	 * any other value yields a message with the material number appended.
	 */
	public String checkData_entrymode(JSONObject bomentryJsonObject, int rowIndex) {
		String filedNumber = "entrymode";

		String chkMsg = "";
		// 取值
		Object obj = bomentryJsonObject.get(filedNumber);
		if (obj != null) {
			if (entryModeValueSet.contains(obj.toString())) {
				return "ok";
			}
		}
		chkMsg = String.format(ResManager.loadKDString(
				"传入参数中，第“%1$s”行BOM分录的行标识字段“%2$s”不符合数据要求：只允许传入“新增A，修改C，失效E”等三种类型数据。",
				"EcoChangeBillCreateBusiness_27", "mmc-pdm-business", new Object[0]), rowIndex,
				obj == null ? "" : obj.toString());
		return chkMsg + " " + getMaterialNumber(bomentryJsonObject);
	}

	/**
	 * Accepts only "A" or "B", compared exactly. Null or other values yield a message with the
	 * material number appended.
	 */
	private String checkData_entrytype(JSONObject bomentryJsonObject, int rowIndex) {
		String filedNumber = "entrytype";

		String chkMsg = "";
		// 取值
		Object obj = bomentryJsonObject.get(filedNumber);
		if (obj != null) {
			if (entryTypeValueSet.contains(obj.toString())) {
				return "ok";
			}
		}
		chkMsg = String.format(ResManager.loadKDString(
				"传入参数中，第“%1$s”行BOM分录的组件类型字段“%2$s”不符合数据要求：只允许传入“库存A、选项类B”两种类型数据。",
				"EcoChangeBillCreateBusiness_28", "mmc-pdm-business", new Object[0]), rowIndex,
				obj == null ? "" : obj.toString());
		return chkMsg + " " + getMaterialNumber(bomentryJsonObject);

	}

	public String checkData_entrymaterial(JSONObject bomentryJsonObject, int rowIndex) {

		// 校验组件编码
		String filedNumber = "entrymaterial";

		String chkMsg = "";
		// 取值
		Object obj = bomentryJsonObject.get(filedNumber);

		// 校验取值是否必填
		chkMsg = checkIsMustInput(obj, filedNumber);
		if (!"ok".equals(chkMsg)) {
			return chkMsg;
		}

		// 校验取值是否存在
		String baseEntityName = "bd_material";
		String fieldName = ResManager.loadKDString("组件编码", "EcoChangeBillCreateBusiness_29",
				"mmc-pdm-business", new Object[0]);
		// The code must resolve to an existing bd_material record. The returned message comes from
		// checkBaseDataIsExists unchanged.
		chkMsg = checkBaseDataIsExists(obj.toString(), baseEntityName, fieldName);
		return chkMsg;
	}

}
