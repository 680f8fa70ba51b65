package kd.mmc.pdm.business.ecoplatform;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;

public class EcoChangeBillCreateBusiness extends EcoCommonBusiness {
    private static final Log log = LogFactory.getLog(EcoChangeBillCreateBusiness.class);

    private static Set<String> copEntryTypeValueSet = Sets.newHashSet(
            "10720",
            "10730");

    private String checkData_copEntryType(JSONObject bomCopEntryJsonObject, int rowIndex) {
        String filedNumber = "copentrytype";
        String chkMsg = "";
        Object obj = bomCopEntryJsonObject.get(filedNumber);
        if (obj != null) {
            // The value is compared as a string, so the number 10720 and the text "10720" both
            // pass. Any other value, or a missing one, falls through to the error message.
            if (copEntryTypeValueSet.contains(obj.toString())) {
                return "ok";
            }
        }
        chkMsg = String.format(ResManager.loadKDString("传入参数中，第[%1$s]行BOM联副产品分录的产品类型字段[%2$s]不符合数据要求：只允许传入[联产品10720、副产品10730]等两种类型数据。",
                "EcoChangeBillCreateBusiness_82", "mmc-pdm-business", new Object[0]),
                rowIndex, obj == null ? "" : obj.toString());
        // The material number is appended so that a failed row can be identified by its product as
        // well as its row index.
        return chkMsg + " " + this.getCopMaterialNumber(bomCopEntryJsonObject);
    }

    public String checkData_copEntrymaterial(JSONObject bomCopEntryJsonObject, int rowIndex) {
        String filedNumber = "copentrymaterial";
        String chkMsg = "";
        Object obj = bomCopEntryJsonObject.get(filedNumber);
        chkMsg = this.checkIsMustInput(obj, filedNumber);
        if (!"ok".equals(chkMsg)) {
            return chkMsg;
        }

        String baseEntityName = "bd_material";
        String fieldName = ResManager.loadKDString("联副产品编码", "EcoChangeBillCreateBusiness_83", "mmc-pdm-business",
                new Object[0]);
        chkMsg = this.checkBaseDataIsExists(obj.toString(), baseEntityName, fieldName);

        return chkMsg;
    }

    private String checkData_bomCopSeq(JSONObject bomCopEntryJsonObject, int rowIndex, DynamicObject bomHead) {
        // In add mode no BOM row exists yet, so there is no sequence to verify.
        if (this.isCopAddMode(bomCopEntryJsonObject)) {
            return "ok";
        }

        String filedNumber = "copentryseq";
        String chkMsg = "";
        Object obj = bomCopEntryJsonObject.get(filedNumber);
        chkMsg = this.checkIsMustInput(obj, filedNumber);
        if (!"ok".equals(chkMsg)) {
            return chkMsg;
        }
        DynamicObject bom = this.getFullBom(bomHead);
        // The sequence must parse as an int; a non-numeric value makes Integer.parseInt throw, not
        // return a message.
        DynamicObject bomCopEntry = this.getBomCopEntryIdBySeq(bom, Integer.parseInt(obj.toString()));
        if (bomCopEntry == null) {
            chkMsg = String.format(
                    ResManager.loadKDString("BOM编码[%1$s]的联副产品分录中不存在序号为[%2$s]的数据。",
                            "EcoChangeBillCreateBusiness_84", "mmc-pdm-business", new Object[0]),
                    bom.getString("number"), obj.toString());
            return chkMsg;
        }

        DynamicObject entryMaterial = this.getCopEntryMaterial(bomCopEntryJsonObject);
        Long entryMaterialId = entryMaterial.getLong("id");
        // The row at the given sequence must hold the same product as the input. This stops a
        // change row from silently targeting a different co-product.
        if (!entryMaterialId.equals(bomCopEntry.getDynamicObject("copentrymaterialid").getLong("id"))) {
            chkMsg = String.format(
                    ResManager.loadKDString("BOM编码[%1$s]中序号为[%2$s]的联副产品分录数据对应的产品ID与传入参数的产品ID不一致。",
                            "EcoChangeBillCreateBusiness_85", "mmc-pdm-business", new Object[0]),
                    bom.getString("number"), obj.toString());
            return chkMsg;
        }
        return "ok";
    }

    private String checkData_copEntryversion(JSONObject pentryJsonObject, JSONObject bomCopEntryJsonObject, int rowIndex) {
        String filedNumber = "copentryversion";
        String chkMsg = "";
        Object obj = bomCopEntryJsonObject.get(filedNumber);
        // The version is optional. An empty value returns an empty string, not "ok", so callers
        // must treat both as passing.
        if (isNullString(obj)) {
            return chkMsg;
        }
        DynamicObject bomType = this.getBomType(pentryJsonObject);
        boolean bomTypeIsVersion = this.bomTypeIsVersion(bomType);
        // The version is looked up only when the BOM type is version-controlled; otherwise any
        // supplied value is accepted without a check.
        if (bomTypeIsVersion) {
            DynamicObject material = this.getCopEntryMaterial(bomCopEntryJsonObject);
            DynamicObject version = this.getBomVersion(obj.toString(), material);
            if (version == null) {
                String pmaterialNumber = bomCopEntryJsonObject.getString("copentrymaterial");
                chkMsg = String.format(
                        ResManager.loadKDString("第[%1$s]行BOM联副产品分录中,依据联副产品编码[%2$s]及BOM版本号[%3$s]无法获取到对应的版本信息，请检查数据。",
                                "EcoChangeBillCreateBusiness_86", "mmc-pdm-business", new Object[0]),
                        rowIndex, pmaterialNumber, obj.toString());
                return chkMsg;
            }
        }
        return "ok";
    }

    private String checkData_copEntryQtyValidate(JSONObject bomCopEntryJsonObject, int rowIndex) {
        String chkMsg = "";
        BigDecimal qty = this.getCopEntryQty(bomCopEntryJsonObject);
        // Zero is allowed; only negative quantities are rejected.
        if (qty.compareTo(BigDecimal.ZERO) < 0) {
            chkMsg = String.format(
                    ResManager.loadKDString("传入参数中,第[%1$s]行BOM联副产品分录的数量[%2$s]不符合数据要求(必须大于等于0)。",
                            "EcoChangeBillCreateBusiness_87", "mmc-pdm-business", new Object[0]),
                    rowIndex, qty);
            return chkMsg + " " + this.getCopMaterialNumber(bomCopEntryJsonObject);
        }
        return "ok";
    }

    private String checkData_copActtime(JSONObject bomCopEntryJsonObject, int rowIndex) {
        String filedNumber = "copacttime";
        String chkMsg = "";
        Object obj = bomCopEntryJsonObject.get(filedNumber);
        chkMsg = this.checkIsMustInput(obj, filedNumber);
        if (!"ok".equals(chkMsg)) {
            return chkMsg;
        }
        chkMsg = this.checkLongDateFormat(obj);
        if (!"ok".equals(chkMsg)) {
            String fieldName = String.format(ResManager.loadKDString("第[%1$s]行BOM联副产品分录的实施时间:",
                    "EcoChangeBillCreateBusiness_88", "mmc-pdm-business", new Object[0]), rowIndex);
            return fieldName + chkMsg + " " + this.getCopMaterialNumber(bomCopEntryJsonObject);
        }
        return "ok";
    }

    private String checkData_copEntryvaliddate(JSONObject bomCopEntryJsonObject, int rowIndex) {
        String filedNumber = "copentryvaliddate";
        String chkMsg = "";
        Object obj = bomCopEntryJsonObject.get(filedNumber);
        chkMsg = this.checkIsMustInput(obj, filedNumber);
        if (!"ok".equals(chkMsg)) {
            return chkMsg;
        }
        chkMsg = this.checkLongDateFormat(obj);
        if (!"ok".equals(chkMsg)) {
            String fieldName = String.format(ResManager.loadKDString("第[%1$s]行BOM联副产品分录的生效时间:",
                    "EcoChangeBillCreateBusiness_89", "mmc-pdm-business", new Object[0]), rowIndex);
            return fieldName + chkMsg + " " + this.getCopMaterialNumber(bomCopEntryJsonObject);
        }
        return "ok";
    }

    private String checkData_copEntryinvaliddate(JSONObject bomCopEntryJsonObject, int rowIndex) {
        String filedNumber = "copentryinvaliddate";
        String chkMsg = "";
        Object obj = bomCopEntryJsonObject.get(filedNumber);
        chkMsg = this.checkIsMustInput(obj, filedNumber);
        if (!"ok".equals(chkMsg)) {
            return chkMsg;
        }
        chkMsg = this.checkLongDateFormat(obj);
        if (!"ok".equals(chkMsg)) {
            String fieldName = String.format(ResManager.loadKDString("第[%1$s]行BOM联副产品分录的失效时间:",
                    "EcoChangeBillCreateBusiness_90", "mmc-pdm-business", new Object[0]), rowIndex);
            return fieldName + chkMsg + " " + this.getCopMaterialNumber(bomCopEntryJsonObject);
        }

        return "ok";
    }

    private String checkData_copEntryDateValidate(JSONObject bomCopEntryJsonObject, int rowIndex) {
        String filedNumber = "copentryinvaliddate";
        Object obj = bomCopEntryJsonObject.get(filedNumber);
        Date entryinvaliddate = this.getCopEntryInvalidDate(bomCopEntryJsonObject);

        filedNumber = "copentryvaliddate";
        Object obj2 = bomCopEntryJsonObject.get(filedNumber);
        Date entryvaliddate = this.getCopEntryValidDate(bomCopEntryJsonObject);
        // An equal valid date and invalid date pass, because only a strictly later valid date is
        // rejected. The message echoes the raw input strings, not the parsed dates.
        if (entryvaliddate.after(entryinvaliddate)) {
            return String.format(
                    ResManager.loadKDString("第[%1$s]行BOM联副产品分录的生效时间[%2$s]不能大于失效时间[%3$s].",
                            "EcoChangeBillCreateBusiness_91", "mmc-pdm-business", new Object[0]),
                    rowIndex, obj2.toString(), obj.toString());
        }

        return "ok";
    }

    private String checkData_CopAddMaterial(JSONObject bomCopEntryJsonObject, int rowIndex, DynamicObject pbom) {
        // Without a parent BOM there is no header product to compare against, so the check passes.
        if (pbom == null) {
            return "ok";
        }
        if (this.isCopAddMode(bomCopEntryJsonObject)) {
            DynamicObject entryMaterial = this.getCopEntryMaterial(bomCopEntryJsonObject);
            DynamicObject bomMaterial = pbom.getDynamicObject("materialid");
            // A newly added co-product may not be the BOM's own header product.
            if (entryMaterial.getPkValue().equals(bomMaterial.getPkValue())) {
                return String.format(
                        ResManager.loadKDString("传入参数中,第[%1$s]行BOM联副产品分录的产品编码[%2$s]与BOM表头的产品一致，不允许.",
                                "EcoChangeBillCreateBusiness_92", "mmc-pdm-business", new Object[0]),
                        rowIndex, entryMaterial.getString("number"));
            }
        }
        return "ok";
    }

    public String checkData_copEntryOperation(JSONObject bomCopEntryJsonObject, int rowIndex) {
        String filedNumber = "copentryoperation";
        String chkMsg = "";
        Object obj = bomCopEntryJsonObject.get(filedNumber);
        // The operation is optional. When it is absent the result is an empty string, not "ok".
        if (!isNullString(obj)) {
            String baseEntityName = "mpdm_workprocedure";
            String fieldName = ResManager.loadKDString("联副产品产出工序编码", "EcoChangeBillCreateBusiness_95",
                    "mmc-pdm-business", new Object[0]);
            chkMsg = this.checkBaseDataIsExists(obj.toString(), baseEntityName, fieldName);
        }
        return chkMsg;
    }

    private DynamicObject addEcoBomCopEntry(ORM orm, DynamicObject ecoBom, DynamicObject ecoBomCopEntry, JSONObject paramsJson, JSONObject pentryJsonObject,
                                            JSONObject bomCopEntryJsonObject, DynamicObject parentBom, String entrymode) {
        boolean isAdd = "A".equals(entrymode);
        boolean isBefore = "B".equals(entrymode);
        boolean isAfter = "C".equals(entrymode);
        boolean isDisable = "E".equals(entrymode);

        // Runs for every mode, including "A" (add), so the input must carry copentryseq even when
        // the row is new; getInteger returns null when it is absent and the unboxing into int then
        // throws.
        int bomCopSeq = bomCopEntryJsonObject.getInteger("copentryseq");
        DynamicObject bomCopEntry = this.getBomCopEntryIdBySeq(parentBom, bomCopSeq);
        DynamicObject materialMasterId = null;
        DynamicObject materialMft = null;

        ecoBomCopEntry.set("copentrymode", entrymode);
        // For "B", "C" and "E" the row starts as a copy of the existing BOM co-product entry, and
        // its seq is taken from that entry, not from the input. Any other mode skips this step, so
        // bomCopEntry may be null there without failing.
        if (isBefore || isAfter || isDisable) {
            this.putBomCopEntryToEcoBom(bomCopEntry, ecoBomCopEntry);
            ecoBomCopEntry.set("copentryseq", bomCopEntry.get("seq"));
        }
        ecoBomCopEntry.set("newcopentryid", 0L);

        if (isBefore || isDisable) {
            ecoBomCopEntry.set("oldcopentryid", bomCopEntry.getPkValue());
        }

        // This overrides the oldcopentryid set for "B" and "E" just above, so the final value
        // depends only on whether the mode is "A". An added row gets a freshly generated id from
        // the pdm_ecobom.copentry sequence; every other mode takes the existing BOM entry's
        // primary key.
        if (isAdd) {
            Long pBomEntryPK = ORM.create().genLongId("pdm_ecobom.copentry");
            ecoBomCopEntry.set("oldcopentryid", pBomEntryPK);
        } else {
            ecoBomCopEntry.set("oldcopentryid", bomCopEntry.getPkValue());
        }

        ecoBomCopEntry.set("copacttime", this.getCopActTime(bomCopEntryJsonObject));
        ecoBomCopEntry.set("copestimatestatus", "A");
        //新增分录或变更后分录需要获取业务字段
        if (isAdd || isAfter) {
            materialMasterId = this.getCopEntryMaterial(bomCopEntryJsonObject);
            // The manufacturing material is resolved against the ECO's creating organization,
            // while copentrymaterialid keeps the master material from the input.
            materialMft = this.getMaterialMftByBom(null, materialMasterId, ecoBom.getDynamicObject("createorg"));
            BigDecimal qty = this.getCopEntryQty(bomCopEntryJsonObject);
            ecoBomCopEntry.set("copentrytype", bomCopEntryJsonObject.getString("copentrytype"));
            ecoBomCopEntry.set("copentrymaterial", materialMft);
            ecoBomCopEntry.set("copentrymaterialid", materialMasterId);
            ecoBomCopEntry.set("copentryqty", qty);
            // The unit is always the master material's base unit, never a value from the input.
            ecoBomCopEntry.set("copentryunit", materialMasterId == null ? 0L : materialMasterId.getDynamicObject("baseunit"));

            DynamicObject entryVersion = this.getCopEntryVersion(bomCopEntryJsonObject);
            // The version is set only when one resolves, so a row copied for "C" keeps the BOM's
            // existing version when the input gives none.
            if (entryVersion != null) {
                ecoBomCopEntry.set("copentryversion", entryVersion);
            }

            ecoBomCopEntry.set("copentryvaliddate", this.getCopEntryValidDate(bomCopEntryJsonObject));
            ecoBomCopEntry.set("copentryinvaliddate", this.getCopEntryInvalidDate(bomCopEntryJsonObject));
            ecoBomCopEntry.set("copentryprocessseq", bomCopEntryJsonObject.getString("copentryprocessseq"));
            ecoBomCopEntry.set("copentryoperationnum", bomCopEntryJsonObject.getString("copentryoperationnum"));
            ecoBomCopEntry.set("copentryoperation", this.getCopEntryOperation(bomCopEntryJsonObject));
            ecoBomCopEntry.set("copentryremark", bomCopEntryJsonObject.getString("copentryremark"));
        }
        // This runs last for every mode, so extension fields from the input override values set or
        // copied above.
        dealExtField(bomCopEntryJsonObject, ecoBomCopEntry);
        return ecoBomCopEntry;
    }

    // 将BOM联副产品分录中与变更单分录同名的字段(除id、seq及集合字段外)复制到变更单分录
    private void putBomCopEntryToEcoBom(DynamicObject bomCopEntry, DynamicObject ecoBomCopEntry) {
        Set<String> bomEntryFieldSet = getFieldSet(bomCopEntry);
        Set<String> ecoBomEntryFieldSet = getFieldSet(ecoBomCopEntry);
        Set<String> noFiledSet = Sets.newHashSet("id", "seq");
        // Only fields present on both entries are copied, and id and seq are excluded. Null values
        // and entry or multi-basedata collections are skipped, so the target keeps its own values
        // for those fields.
        for (String fieldNumber : bomEntryFieldSet) {
            if (ecoBomEntryFieldSet.contains(fieldNumber) && !noFiledSet.contains(fieldNumber)) {
                Object value = bomCopEntry.get(fieldNumber);
                if (value == null || value instanceof DynamicObjectCollection
                        || value instanceof MulBasedataDynamicObjectCollection) {
                    continue;
                }
                // A field named multilanguagetext is rebuilt through setLocaleString, not assigned
                // directly, so per-locale values are copied as a new collection.
                if ("multilanguagetext".equalsIgnoreCase(fieldNumber)) {
                    DynamicObjectCollection newLocCol = setLocaleString(bomCopEntry, fieldNumber);
                    log.info("multilanguagetext field:" + fieldNumber + ",value =" + value.toString() + ",newLocCol="
                            + newLocCol.toString());
                    ecoBomCopEntry.set(fieldNumber, newLocCol);
                    continue;
                }
                ecoBomCopEntry.set(fieldNumber, value);
            }
        }
    }
}
