package kd.mmc.pdm.business.mftbom.batch;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.common.util.CheckBOMUtils;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.MaterialUtil;

public class BatchBomEditBusiness {

  private static final Log logger = LogFactory.getLog(BatchBomEditBusiness.class);
  private static final String MASTERID = "masterid";
  private static final String CONFIG_CODE = "entryconfiguredcode";
  private static final String CHANGETYPE = "changetype";
  private static final String NEW_ENTRYMATERIAL = "new_entrymaterial";
  private static final String NEW_ENTRYMATERIAL_ID = "new_entrymaterialid";
  private static final String NEW_ENTRYVERSION = "new_entryversion";
  private static final String NEW_ENTRYAUXPROPERTY = "new_entryauxproperty";
  private Map<String, List<DynamicObject>> bomEntryRepalceMap = new HashMap<>(32);
  public static final String PROP_ENTRYCONFIGPROPERTIES = "configproperties";

  public Map<String, List<DynamicObject>> getBomEntryRepalceMap() {
    return bomEntryRepalceMap;
  }

  /**
   * Shows the workstation tab page.
   */
  public static void showTabPageWS(IFormView fv, IDataModel dm, int entryRowIndex) {
    // Suffix
    String suffix = "_ws";
    DynamicObject entryObj = dm.getEntryRowEntity("entry", entryRowIndex);
    if (entryObj == null) {
      fv.showErrorNotification(ResManager.loadKDString("请选择一行组件。",
          "BatchBomEditBusiness_21", "mmc-pdm-business", new Object[0]));
      fv.setVisible(false, new String[]{"flex_workstation"});
      return;
    }
    // Values are written inside an init block so they do not fire the change events of the tab
    // fields.
    dm.beginInit();
    // Set default data.
    dm.setValue("entrymaterial" + suffix, entryObj.get("entrymaterial"));
    dm.setValue("entryunit" + suffix, entryObj.get("entryunit"));
    dm.endInit();
    fv.updateView("workstationtab");
    fv.updateView("fsp_workstation");
    fv.setVisible(true, new String[]{"flex_workstation"});
    return;
  }

  public static void showTabPage(IFormView fv, IDataModel dm, int entryRowIndex, String tabPageKey) {
    String suffix = "";
    if ("tabpage_matchctlentry".equals(tabPageKey)) {
      suffix = "_optctl";
    }
    if ("tabpage_chararule".equals(tabPageKey)) {
      suffix = "_rulctl";
    }
    // entryObj is checked for null here, as in showTabPageWS, so nothing is set without a row.
    DynamicObject entryObj = dm.getEntryRowEntity("entry", entryRowIndex);
    if (entryObj == null) {
      fv.showErrorNotification(ResManager.loadKDString("请选择一行组件。",
          "BatchBomEditBusiness_21", "mmc-pdm-business", new Object[0]));
      return;
    }
    dm.beginInit();
    // entryseq is one-based; row index 0 is shown as 1.
    dm.setValue("entryseq" + suffix, Integer.valueOf(entryRowIndex + 1));
    dm.setValue("entrymaterial" + suffix,
        entryObj.get("entrymaterialid"));
    dm.setValue("entryunit" + suffix, entryObj.get("entryunit"));
    dm.endInit();
    if ("_optctl".equals(suffix)) {
      showMatchCtlEntry(fv, dm, suffix, entryObj, entryRowIndex);
    }
    if ("_rulctl".equals(suffix)) {
      dm.setValue(CHANGETYPE + suffix, entryObj.get(CHANGETYPE));
    }
    fv.updateView("tabpage_matchctlentry");
    fv.updateView("fsp_chararule");
  }

  /**
   * set optctl data.
   */
  private static void showMatchCtlEntry(IFormView fv, IDataModel dm, String suffix,
      DynamicObject entryObj, int entryRowIndex) {
    dm.beginInit();
    dm.setValue("opt" + suffix, entryObj.get("opt"));
    dm.setValue("preferopt" + suffix,
        entryObj.get("preferopt"));
    dm.setValue("mutuexcopt" + suffix,
        entryObj.get("mutuexcopt"));
    dm.setValue("qtyopt" + suffix, entryObj.get("qtyopt"));
    dm.setValue("maxqtyopt" + suffix,
        entryObj.get("maxqtyopt"));
    dm.setValue("minqtyopt" + suffix,
        entryObj.get("minqtyopt"));
    // Set the control.
    dm.endInit();
    // Reads the material from the main entry's row, not from the tab's suffixed field set above,
    // so the check still needs the component code on the entry.
    DynamicObject entryMatoBJ =
        (DynamicObject) dm.getValue("entrymaterialid", entryRowIndex);
    if (entryMatoBJ == null) {
      fv.showErrorNotification(ResManager.loadKDString("请先填写组件编码。",
          "BatchBomEditBusiness_22", "mmc-pdm-business", new Object[0]));
      return;
    }

    String configProperties = entryMatoBJ.getString(PROP_ENTRYCONFIGPROPERTIES);
    // For config properties "2" and "3", opt and preferopt are locked; every other value, null
    // included, unlocks them.
    if ("2".equals(configProperties)
        || "3".equals(configProperties)) {
      fv.setEnable(Boolean.FALSE, new String[]{"opt_optctl"});
      fv.setEnable(Boolean.FALSE, new String[]{"preferopt_optctl"});
    } else {
      fv.setEnable(Boolean.TRUE, new String[]{"opt_optctl"});
      fv.setEnable(Boolean.TRUE, new String[]{"preferopt_optctl"});
    }
  }

  /**
   * According to different orgs, get different material production information.
   */
  public void setEntryMaterialInfoByMaterial(IFormView fv, IDataModel dm, Long changeOrg,
      ChangeData changeData, String propertyName, String bomMFTInfoFiled) {
    Object newValue = changeData.getNewValue();
    int rowIndex = changeData.getRowIndex();
    // Nothing happens without a positive change org or a selected material; in those cases even
    // the old version and auxiliary values are kept.
    if (changeOrg <= 0 || newValue == null) {
      return;
    }

    // Changing the material clears the dependent version and auxiliary fields of the side being
    // edited, the replacement fields or the main ones.
    if (NEW_ENTRYMATERIAL.equals(bomMFTInfoFiled)) {
      dm.setValue(NEW_ENTRYVERSION, null, rowIndex);
      dm.setValue(NEW_ENTRYAUXPROPERTY, null, rowIndex);
    } else {
      dm.setValue("entryversion", null, rowIndex);
      dm.setValue("entryauxproperty", null, rowIndex);
    }

    // Set material properties entry
    DynamicObject matObj = (DynamicObject) newValue;
    String changeType = MMCUtils.getDataModelStringData(dm, CHANGETYPE, changeData.getRowIndex());
    long matId = matObj.getLong("id");
    QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", changeOrg);
    QFilter matFilter = new QFilter(MASTERID, "=", matId);
    DynamicObject matInfo = BusinessDataServiceHelper.loadSingle("bd_materialmftinfo",
        new QFilter[]{orgFilter, matFilter});

    // Set the auxiliary property field of the entry.
    setEntryAuxPropertyMult(fv, dm, changeType, matObj, propertyName, rowIndex, changeOrg);

    // Defaults are reset on every material change except the original material of a replacement
    // (C) row, which keeps its unit and flags.
    if (!"C".equals(changeType)
        || !"entrymaterialid".equals(propertyName)) {
      // Set the default values of the entry.
      DynamicObject baiscObj = matObj.getDynamicObject("baseunit");
      String configproperties = matObj.getString(PROP_ENTRYCONFIGPROPERTIES);
      dm.setValue("entryunit", baiscObj, rowIndex);
      dm.setValue("entryisjumplevel", Boolean.valueOf(false), rowIndex);
      dm.setValue("entryisbackflush", "A", rowIndex);
      dm.setValue("entryissuemode", "11010",
          rowIndex);
      dm.setValue(PROP_ENTRYCONFIGPROPERTIES, configproperties, rowIndex);
      // Set the material attribute
      if (matInfo != null) {
        String materialattr = matInfo.getString("materialattr");
        dm.setValue("entrymaterialattr",
            matInfo.getString("materialattr"), rowIndex);
        // Material attribute 10020 sets the jump-level flag; this call passes no row index, unlike
        // the other setValue calls here.
        if ("10020".equals(materialattr)) {
          dm.setValue("entryisjumplevel", "1");
        }
      }
    }
    // The loaded production info is stored even when null, which clears the field when the org has
    // none for this material.
    dm.setValue(bomMFTInfoFiled, matInfo, rowIndex);
  }

  /**
   * Set the auxiliary property field of the entry.
   */
  private void setEntryAuxPropertyMult(IFormView fv, IDataModel dm, String changeType,
      DynamicObject matObj, String propertyName, int rowIndex, Long changeOrg) {
    String auxFieldName = "entryauxproperty";
    // Obtains object values of organizations
    DynamicObject createOrgObj = BusinessDataServiceHelper.loadSingle(changeOrg, "bos_org");
    boolean isAuxpMustInput =
        CheckBOMUtils.isAuxpMustInput(matObj, null, createOrgObj);
    boolean isEnableAux = MaterialUtil.isUseAuxpty(matObj);
    // Replacement component
    if (StringUtils.equals(changeType, "C")) {
      switch (propertyName) {
        case "entrymaterialid":
          auxFieldName = "entryauxproperty";
          break;
        case NEW_ENTRYMATERIAL_ID:
          auxFieldName = "new_entryauxproperty";
          break;
        default:
          break;
      }
      setEntryAuxProperty(fv, dm, auxFieldName, isEnableAux, isAuxpMustInput, rowIndex);
    } else {
      setEntryAuxProperty(fv, dm, auxFieldName, isEnableAux, isAuxpMustInput, rowIndex);
    }
  }

  private static void setEntryAuxProperty(IFormView fv, IDataModel dm, String auxFieldName,
                                          boolean isEnableAux, boolean isAUXPTY, int rowIndex) {
    if (fv == null || dm == null || rowIndex < 0) {
      return;
    }
    // The auxiliary value is cleared before the enable and must-input state is applied, so a value
    // left over from the previous material cannot remain.
    dm.setValue(auxFieldName, null, rowIndex);
    fv.setEnable(Boolean.valueOf(isEnableAux), rowIndex, new String[]{auxFieldName});
    setControlMustInput(fv, auxFieldName, "", isAUXPTY, rowIndex);
    fv.updateView(auxFieldName, rowIndex);
  }

  /**
   * Set the control to be filled.
   */
  public static void setControlMustInput(IFormView fv, String controlName, String tip,
      boolean isMustInput, int index) {
    FieldEdit fieldEdit = (FieldEdit) fv.getFlexControl(controlName, index);
    if (fieldEdit != null) {
      IDataEntityProperty dp = fieldEdit.getProperty();
      FieldProp fieldProp = null;
      BasedataProp prop = null;
      if (dp instanceof FieldProp) {
        fieldProp = (FieldProp) dp;
      }
      if (dp instanceof BasedataProp) {
        prop = (BasedataProp) dp;
      }
      Map<String, Object> itemMap = new HashMap<>(1);
      Map<String, Object> ctlMap = new HashMap<>(1);
      // The must-input flag and an empty-value tip are both pushed, through control metadata, so
      // the client shows the new requirement.
      fieldEdit.setMustInput(isMustInput);
      itemMap.put("emptytip", tip);
      ctlMap.put("item", itemMap);
      fv.updateControlMetadata(controlName, ctlMap);
    }
  }

  public void initRuleAndWorkControlV(IFormView fv, String changType) {
    if (fv == null) {
      return;
    }
    // A null changType throws here, because switch on a null String raises NullPointerException.
    // Unknown codes leave visibility unchanged.
    switch (changType) {
      case "A":
      case "B":
      case "F":
      case "H":
        fv.setVisible(true, new String[]{"tabpage_chararule"});
        fv.setVisible(true, new String[]{"workstationtab"});
        break;
      case "C":
      case "D":
      case "E":
      case "G":
        fv.setVisible(false, new String[]{"tabpage_chararule"});
        fv.setVisible(false, new String[]{"workstationtab"});
        break;
      default:
        break;
    }
  }

  /**
   * Delete components from the BOM.
   *
   * @return whether the component was handled.
   */
  public boolean handleDelEntry(DynamicObject bomInfo, DynamicObject delEntry,
      StringBuilder logEntryErrorMsg, List<String> modifyField, String opType,
      DynamicObject changeOrgDO) {
    if (bomInfo == null || delEntry == null) {
      return false;
    }
    // Get the material to delete.
    DynamicObject modifyMateril =
        MMCUtils.getDynamicObjectDynamicObjectData(delEntry, "entrymaterialid");
    String modifyMaterilNumber =
        MMCUtils.getDynamicObjectStringData(modifyMateril, "number");
    // Gets the components of the BOM.
    DynamicObjectCollection entryDOC =
        bomInfo.getDynamicObjectCollection("entry");
    // Components to be deleted/replaced
    DynamicObjectCollection modifyBomEntryDOC = new DynamicObjectCollection();
    String bomNumber = bomInfo.getString("number");
    if (entryDOC == null) {
      logEntryErrorMsg.append(getOpTypeMsg(opType));
      logEntryErrorMsg.append(String
          .format(ResManager.loadKDString("失败，%1$s不存在分录。",
              "BatchBomEditBusiness_23", "mmc-pdm-business",
              new Object[0]), bomNumber));
      return false;
    }
    // Check whether the BOM component exists.
    boolean existEntry = checkBomExistEntry(entryDOC, delEntry, modifyBomEntryDOC, opType);
    if (existEntry) {
      logEntryErrorMsg.append(getOpTypeMsg(opType));
      logEntryErrorMsg.append(String
          .format(ResManager.loadKDString("失败，%1$s在BOM中不存在。",
              "BatchBomEditBusiness_24", "mmc-pdm-business",
              new Object[0]), modifyMaterilNumber));
      return false;
    }
    // Check whether BOM and modify configuration exist
    boolean confCode = checkBomEntryConfCode(delEntry, modifyBomEntryDOC);
    if (confCode) {
      logEntryErrorMsg.append(getOpTypeMsg(opType));
      logEntryErrorMsg.append(String
          .format(ResManager.loadKDString("失败，%1$s对应配置在BOM中不存在。",
              "BatchBomEditBusiness_25", "mmc-pdm-business",
              new Object[0]), modifyMaterilNumber));
      return false;
    }
    // Check the validity period of the data.
    DynamicObject bomTypeDO = bomInfo.getDynamicObject("type");
    boolean isVersion = bomTypeDO.getBoolean("isversion");
    for (DynamicObject modifyBomEntryDO : modifyBomEntryDOC) {
      int seq = MMCUtils.getDynamicObjectIntegerData(modifyBomEntryDO, "seq");
      // Check the valid date.
      String checkValidDate = CheckBOMUtils.checkValidDate(modifyBomEntryDO, seq);
      if (!StringUtils.isEmpty(checkValidDate)) {
        logEntryErrorMsg.append(getOpTypeMsg(opType));
        logEntryErrorMsg.append(ResManager.loadKDString("失败，变更后", "BatchBomEditBusiness_11",
            "mmc-pdm-business", new Object[0])).append(checkValidDate);
        return false;
      }
      // Check the component.
      String entryInfo = CheckBOMUtils.checkEntry(modifyBomEntryDO, isVersion, seq, changeOrgDO);
      if (!StringUtils.isBlank(entryInfo)) {
        logEntryErrorMsg.append(getOpTypeMsg(opType));
        logEntryErrorMsg.append(ResManager.loadKDString("后，BOM", "BatchBomEditBusiness_12",
            "mmc-pdm-business", new Object[0])).append(entryInfo);
        return false;
      }
    }
    // After the whole process, delete or replace the BOM components.
    handleBomEntry(bomInfo, delEntry, opType, modifyBomEntryDOC, modifyField);
    return true;
  }

  /**
   * Delete or replace BOM, add, delete and change features.
   */
  @SuppressWarnings("unchecked")
  private void handleBomEntry(DynamicObject bomInfo, DynamicObject batchEntry, String opType,
      DynamicObjectCollection opEntryDOC, List<String> modifyField) {
    // Get the component collection of the BOM.
    DynamicObjectCollection bomEntryDOC =
        bomInfo.getDynamicObjectCollection("entry");
    // Get all properties of the entry.
    DataEntityPropertyCollection properties = bomEntryDOC.getDynamicObjectType().getProperties();
    // All properties of the batch entry.
    DataEntityPropertyCollection newEntryProperties =
        batchEntry.getDynamicObjectType().getProperties();
    bomEntryDOC.getDynamicObjectType();
    // Clear the primary keys of the qty entries.
    handleQtyEntryPK(batchEntry.getDynamicObjectCollection("qtyentry"));
    String bomNumber = bomInfo.getString("number");
    // Only delete (E, G), add feature type (F) and modify feature type (H) change the BOM here.
    // The other operation codes do nothing in this method.
    switch (opType) {
      case "E":
      case "G":
        bomInfoDelEntry(opEntryDOC, bomEntryDOC, bomNumber);
        break;
      case "F":
        bomInfoAddFeatureType(bomEntryDOC, properties, batchEntry, newEntryProperties);
        break;
      case "H":
        bomInfoUpdateFeatureType(opEntryDOC, bomEntryDOC, batchEntry, modifyField, properties);
        break;
      default:
        break;
    }
  }

  /**
   * Modifies on-site changes to features.
   */
  private void bomInfoUpdateFeatureType(DynamicObjectCollection opEntryDOC,
      DynamicObjectCollection bomEntryDOC, DynamicObject batchEntry, List<String> modifyField,
      DataEntityPropertyCollection properties) {
    if (opEntryDOC == null || opEntryDOC.isEmpty()) {
      return;
    }
    bomEntryDOC.size();
    // Properties that need to be Modified on site.
    List<String> propList = new ArrayList<>(32);
    // Suffixed control names such as "qtyentry_qty" are cut back to the text before the first
    // underscore. For example, "qtyentry_qty" becomes "qtyentry", so it matches the entry property
    // names.
    modifyField.forEach(fieldName -> {
      if (StringUtils.contains(fieldName, "_ctrl")
          || StringUtils.contains(fieldName, "_qty") || StringUtils.contains(fieldName, "_set")) {
        propList.add(fieldName.substring(0, fieldName.indexOf("_")));
      } else {
        propList.add(fieldName);
      }
    });
    // Only names that are real properties of the BOM entry are applied. entrymaterialid is added
    // afterwards, so it appears in the log but is never copied.
    List<String> mPropList = new ArrayList<>(32);
    properties.forEach(property -> {
      if (propList.contains(property.getName())) {
        mPropList.add(property.getName());
      }
    });
    propList.add("entrymaterialid");
    logger.info(String.format("修改字段：%s", propList.toArray()));
    for (DynamicObject opEntry : opEntryDOC) {
      handlePropertyData(mPropList, batchEntry, opEntry, "H");
    }
  }

  /**
   * Transfers modification values.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private DynamicObject handlePropertyData(List<String> propField, DynamicObject newEntry,
      DynamicObject bomEntry, String opType) {
    if (propField == null || newEntry == null || bomEntry == null) {
      return null;
    }
    // Replacement (C) first writes the new material, version and auxiliary property onto the BOM
    // entry, before the listed fields are copied.
    if (StringUtils.equals(opType, "C")) {
      DynamicObject replaceMaterial = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, NEW_ENTRYMATERIAL);
      DynamicObject replaceVersion = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, NEW_ENTRYVERSION);
      DynamicObject replaceAux = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, NEW_ENTRYAUXPROPERTY);
      bomEntry.set("entrymaterial", replaceMaterial);
      bomEntry.set("entryversion", replaceVersion);
      bomEntry.set("entryauxproperty", replaceAux);
    }
    for (String field : propField) {
      // These four fields are child collections and are rebuilt row by row. Every other field is
      // assigned directly from the batch entry.
      if ("qtyentry".equals(field)
              || "setupentry".equals(field)
              || StringUtils.equals("subentryentity", field)
              || StringUtils.equals("workstationentry", field)) {
        // Child entry of the BOM entry.
        Object opQtyEntryObj = bomEntry.get(field);
        // The child entry obtained from the modification data.
        Object newQtyEntryObj = newEntry.get(field);
        if (opQtyEntryObj instanceof DynamicObjectCollection
            && newQtyEntryObj instanceof DynamicObjectCollection) {
          // Replace the child entry rows of the BOM entry with the modified ones.
          updateChildEntry((DynamicObjectCollection) opQtyEntryObj,
              (DynamicObjectCollection) newQtyEntryObj, opType);
        }
      } else {
        bomEntry.set(field, newEntry.get(field));
      }
    }
    return bomEntry;
  }

  @SuppressWarnings("unchecked")
  private void updateChildEntry(DynamicObjectCollection opQtyEntryDOC,
      DynamicObjectCollection changeEntry, String type) {
    if (changeEntry == null || opQtyEntryDOC == null) {
      return;
    }
    // All fields of the child entry.
    DataEntityPropertyCollection properties =
        opQtyEntryDOC.getDynamicObjectType().getProperties();
    // Clean up the existing rows.
    if (opQtyEntryDOC.size() > 0) {
      opQtyEntryDOC.clear();
    }
    for (DynamicObject dynamicObject : changeEntry) {
      if (properties != null) {
        DynamicObject addRow = opQtyEntryDOC.addNew();
        for (IDataEntityProperty proName : properties) {
          addRow.set(proName, dynamicObject.get(proName));
        }
      }
    }
  }

  /**
   * Determine whether to change the field according to the BOM type and purpose.
   */
  public void isConfigCodeEdit(List<String> propList, DynamicObject bomTypeDO) {
    if (propList == null || propList.isEmpty()) {
      return;
    }
    if (bomTypeDO != null) {
      boolean issalebom = MMCUtils.getDynamicObjectBooleanData(bomTypeDO, "issalebom");
      // The configuration code stays editable only when the BOM type is a sales BOM.
      if (!issalebom || !propList.contains(CONFIG_CODE)) {
        propList.remove(CONFIG_CODE);
      }
    }
  }

  /**
   * The components are deleted from the BOM.
   */
  private void bomInfoDelEntry(DynamicObjectCollection opEntryDOC,
      DynamicObjectCollection bomEntryDOC, String bomNumber) {
    if (opEntryDOC == null || opEntryDOC.isEmpty()) {
      return;
    }
    // Delete the components first, and then their substitutes.
    for (int i = 0; i < opEntryDOC.size(); i++) {
      DynamicObject opEntryDO = opEntryDOC.get(i);
      if (bomEntryDOC.contains(opEntryDO)) {
        // Delete the entry
        bomEntryDOC.remove(opEntryDO);
      }
      // Query for replacement groups.
      String entryType = opEntryDO.getString("entrytype");
      // Skip entries of type B.
      if ("B".equals(entryType)) {
        continue;
      }
      // Get the component information of the alternate group.
      String entryReplaceGroup = opEntryDO.getString("entryreplacegroup");
      DynamicObjectCollection removeReplaceEntery =
          delBomReplaceEntry(entryReplaceGroup, bomEntryDOC, bomNumber);
      if (!removeReplaceEntery.isEmpty()) {
        // Remove the substitutes of the replacement group.
        bomEntryDOC.removeAll(removeReplaceEntery);
      }
    }
  }

  /**
   * Delete the substitution information in the BOM
   */
  private DynamicObjectCollection delBomReplaceEntry(String replaceGroupNo,
      DynamicObjectCollection bomEntryDOC, String bomNumber) {
    // Entries of the replacement group recorded per BOM number.
    List<DynamicObject> bomEntrys = this.bomEntryRepalceMap.getOrDefault(bomNumber,
        new ArrayList<>(4));
    // Substitutes are collected for removal; the other entries leave the replacement group.
    DynamicObjectCollection delRow = new DynamicObjectCollection();
    for (DynamicObject entryRow : bomEntryDOC) {
      String bomEntryReplaceGroupNo = entryRow.getString("entryreplacegroup");
      // A blank or null group number also matches rows carrying the same value, so non-group rows
      // can be swept in when the deleted entry had no group.
      if (StringUtils.equals(replaceGroupNo, bomEntryReplaceGroupNo)) {
        boolean bomEntryIsReplace = entryRow.getBoolean("entryisreplace");
        // Marks replacement group information before replacement.
        bomEntrys.add(entryRow);
        if (bomEntryIsReplace) {
          delRow.add(entryRow);
          continue;
        }
        // Main members of the group stay in the BOM but are detached: the group is set to a single
        // space, and the plan and the plan flag are cleared.
        entryRow.set("entryreplacegroup", " ");
        entryRow.set("entryreplaceplan", null);
        entryRow.set("entryisreplaceplanmm", Boolean.valueOf(false));
      }
    }
    // Add replacement group information
    this.bomEntryRepalceMap.put(bomNumber, bomEntrys);
    // Obtain information about deleted substitutes
    return delRow;
  }

  /**
   * Add sub-items to the BOM.
   */
  private void bomInfoAddFeatureType(DynamicObjectCollection bomEntryDOC,
      DataEntityPropertyCollection properties, DynamicObject newEntry,
      DataEntityPropertyCollection newEntryProperties) {
    if (bomEntryDOC == null) {
      return;
    }
    DynamicObject addNew = bomEntryDOC.addNew();
    // A new row is added first and then filled field by field. Only fields that exist on the batch
    // entry type are copied, and missing fields keep their defaults.
    for (int i = 0; i < properties.size(); i++) {
      String proName = properties.get(i).getName();
      if ("qtyentry".equals(proName)
              || "setupentry".equals(proName)
              || StringUtils.equals("subentryentity", proName)
              || StringUtils.equals("workstationentry", proName)) {
        // Child entry of the new BOM entry.
        Object bomQtyEntryObj = addNew.get(proName);
        // The child entry obtained from the modification data.
        Object newQtyEntryObj = newEntry.get(proName);
        if (bomQtyEntryObj instanceof DynamicObjectCollection
            && newQtyEntryObj instanceof DynamicObjectCollection) {
          addQtyEntry((DynamicObjectCollection) bomQtyEntryObj,
              (DynamicObjectCollection) newQtyEntryObj);
        }
      } else {
        if (newEntryProperties.containsKey(proName)) {
          // The multilanguage rows of the source have their pkid cleared but are not copied into
          // the new row.
          if (StringUtils.equals(proName, "multilanguagetext")) {
            Object multiObj = newEntry.get(proName);
            if (multiObj instanceof LocaleDynamicObjectCollection) {
              LocaleDynamicObjectCollection multiDOC = (LocaleDynamicObjectCollection) multiObj;
              for (DynamicObject multiDO : multiDOC) {
                multiDO.set("pkid",  null);
              }
            }
          } else {
            addNew.set(proName, newEntry.get(proName));
          }
        }
      }
    }
    // seq is the collection size after addNew, so the new row is numbered last, counting from one.
    // For example, 5 existing rows give seq 6.
    addNew.set("seq", bomEntryDOC.size());
  }

  @SuppressWarnings("unchecked")
  private void addQtyEntry(DynamicObjectCollection bomQtyEntry,
      DynamicObjectCollection newQtyEntry) {
    if (newQtyEntry == null || bomQtyEntry == null) {
      return;
    }
    // All fields of the child entry.
    DataEntityPropertyCollection properties =
        bomQtyEntry.getDynamicObjectType().getProperties();
    for (DynamicObject dynamicObject : newQtyEntry) {
      DynamicObject addRow = bomQtyEntry.addNew();
      for (IDataEntityProperty proName : properties) {
        // The id is cleared so each copied child row gets a new primary key rather than reusing
        // the source row's key.
        if (StringUtils.equals("id", proName.getName())) {
          addRow.set(proName, null);
          continue;
        }
        addRow.set(proName, dynamicObject.get(proName));
      }
    }
  }

  /**
   * Modify the primary key field id of qty.
   */
  @SuppressWarnings("unchecked")
  private void handleQtyEntryPK(DynamicObjectCollection dynamicObjectCollection) {
    if (dynamicObjectCollection == null) {
      return;
    }
    for (DynamicObject dynamicObject : dynamicObjectCollection) {
      dynamicObject.set("id", null);
    }
  }

  public String getOpTypeMsg(String opKey) {
    String tips = "";
    switch (opKey) {
      case "A":
        tips = ResManager.loadKDString("新增组件", "BatchBomEditBusiness_0",
            "mmc-pdm-business", new Object[0]);
        break;
      case "B":
        tips = ResManager.loadKDString("修改组件", "BatchBomEditBusiness_1",
            "mmc-pdm-business", new Object[0]);
        break;
      case "C":
        tips = ResManager.loadKDString("替换组件", "BatchBomEditBusiness_2",
            "mmc-pdm-business", new Object[0]);
        break;
      case "D":
        tips = ResManager.loadKDString("失效组件", "BatchBomEditBusiness_3",
            "mmc-pdm-business", new Object[0]);
        break;
      case "E":
        tips = ResManager.loadKDString("删除组件", "BatchBomEditBusiness_4",
            "mmc-pdm-business", new Object[0]);
        break;
      case "F":
        tips = ResManager.loadKDString("新增选项类", "BatchBomEditBusiness_5",
            "mmc-pdm-business", new Object[0]);
        break;
      case "G":
        tips = ResManager.loadKDString("删除选项类", "BatchBomEditBusiness_6",
            "mmc-pdm-business", new Object[0]);
        break;
      case "H":
        tips = ResManager.loadKDString("修改选项类", "BatchBomEditBusiness_7",
            "mmc-pdm-business", new Object[0]);
        break;
      default:
        break;
    }
    return tips;
  }

  /**
   * Keep only the BOM components whose configuration code matches the modified entry.
   *
   * @return true if no component with the configuration code of the entry is found
   */
  @SuppressWarnings("unchecked")
  public boolean checkBomEntryConfCode(DynamicObject modifyEntry,
      DynamicObjectCollection modifyBomEntryDOC) {
    // The result is true when no collected component carries the entry's configuration code. The
    // collection is narrowed in place, so afterwards only rows with the matching code remain.
    boolean flag = true;
    if (modifyEntry == null || modifyBomEntryDOC == null) {
      return flag;
    }
    // Reserve the set to delete
    DynamicObjectCollection mutexDOC = new DynamicObjectCollection();
    // Get the configuration code of the entry
    DynamicObject confCodeDO = MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, CONFIG_CODE);
    // A missing configuration code on both sides gives equal keys through getDynamicObjectPK, so
    // rows without a code match an entry without a code.
    long confCodePK = MMCUtils.getDynamicObjectPK(confCodeDO);
    // Filter component configuration codes
    for (DynamicObject mEntryDO : modifyBomEntryDOC) {
      // Gets the configuration code of the BOM component
      DynamicObject bomConfCodeDO = MMCUtils.getDynamicObjectDynamicObjectData(mEntryDO, CONFIG_CODE);
      long bomConfCodePK = MMCUtils.getDynamicObjectPK(bomConfCodeDO);
      if (bomConfCodePK == confCodePK) {
        flag = false;
      } else {
        // Records mutually exclusive information
        mutexDOC.add(mEntryDO);
      }
    }
    // Remove mutually exclusive information
    for (DynamicObject mutexDO : mutexDOC) {
      modifyBomEntryDOC.remove(mutexDO);
    }
    return flag;
  }

  /**
   * Check that the components to be modified exist in the BOM.
   */
  @SuppressWarnings("unchecked")
  public boolean checkBomExistEntry(DynamicObjectCollection bomEntry,
      DynamicObject modifyEntry, DynamicObjectCollection modifyEntryDOC, String opKey) {
    if (bomEntry == null || modifyEntry == null) {
      return true;
    }
    // The result is true when nothing matched. Callers treat true as "component not found in the
    // BOM".
    boolean resultFlag = true;
    // Assemble the material, version and property number to be modified.
    DynamicObject modifyMaterial =
        MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, "entrymaterial");
    long mMaterialNumber = MMCUtils.getDynamicObjectPK(modifyMaterial);
    DynamicObject modifyVersion =
        MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, "entryversion");
    long mVersionNumber = MMCUtils.getDynamicObjectPK(modifyVersion);
    DynamicObject modifyAuxproAO = MMCUtils
        .getDynamicObjectDynamicObjectData(modifyEntry, "entryauxproperty");
    long mAuxproAONumber = MMCUtils.getDynamicObjectPK(modifyAuxproAO);
    // Check the BOM BOM components to be modified.
    StringBuilder modifyEntryStr = new StringBuilder();
    // The material, version and auxiliary-property keys are run together as plain decimal text
    // with no separator. Different triples can therefore build the same string, for example 1,23,4
    // and 12,3,4 both give "1234".
    modifyEntryStr.append(mMaterialNumber).append(mVersionNumber).append(mAuxproAONumber);
    for (DynamicObject entry : bomEntry) {
      // To gather the material, version and property number of the BOM component
      DynamicObject entryMaterial =
          MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterial");
      long eMaterialNumber = MMCUtils.getDynamicObjectPK(entryMaterial);
      DynamicObject entryVersion =
          MMCUtils.getDynamicObjectDynamicObjectData(entry, "entryversion");
      long eVersionNumber = MMCUtils.getDynamicObjectPK(entryVersion);
      DynamicObject entryAuxproAO =
          MMCUtils.getDynamicObjectDynamicObjectData(entry, "entryauxproperty");
      long eAuxproAONumber = MMCUtils.getDynamicObjectPK(entryAuxproAO);
      // Convert the BOM component to a string.
      StringBuilder entryEntryStr = new StringBuilder();
      entryEntryStr.append(eMaterialNumber).append(eVersionNumber).append(eAuxproAONumber);
      // Whether the BOM component is replaced.
      boolean isRepalce = MMCUtils.getDynamicObjectBooleanData(entry, "entryisreplace");
      // Compare whether the BOM component to be modified is consistent with the BOM component.
      if (StringUtils.equals(modifyEntryStr, entryEntryStr) && !isRepalce) {
        boolean validdate = checkBomEntryValidDate(modifyEntry, entry, opKey);
        DynamicObject copyEntry = entry;
        // Collect the components whose validity period covers the date of the change.
        if (!validdate) {
          resultFlag = false;
          modifyEntryDOC.add(copyEntry);
        }
      }
    }
    return resultFlag;
  }

  /**
   * Check that the time range of the component to be modified is not within the modification range of the BOM component.
   */
  public boolean checkBomEntryValidDate(DynamicObject modifyEntry, DynamicObject bomEntry, String opKey) {
    // A missing entry returns true, which callers read as "not in range", so the component is not
    // collected.
    if (modifyEntry == null || bomEntry == null) {
      return true;
    }
    boolean resultFlag = true;
    // Get the effective date of the component to be modified.
    Date modifVaildDate =
        MMCUtils.getDynamicObjectDateData(modifyEntry, "entryvaliddate");
    // Get the effective date of the BOM component.
    Date bomEntryValidDate =
        MMCUtils.getDynamicObjectDateData(bomEntry, "entryvaliddate");
    // Get the expiry date of the BOM component.
    Date bomEntryInvalidDate =
        MMCUtils.getDynamicObjectDateData(bomEntry, "entryinvaliddate");
    // The effective date of the data to be modified is within the valid period of the BOM component.
    if (!modifVaildDate.before(bomEntryValidDate)
        && !modifVaildDate.after(bomEntryInvalidDate)) {
      // To change the date of the BOM component.
      if (StringUtils.equals(opKey, "D")) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(modifVaildDate);
        // Set the failure time to the BOM, less than 1 second.
        int second = calendar.get(13) - 1;
        calendar.set(13, second);
        Date invalidDate = calendar.getTime();
        bomEntry.set("entryinvaliddate", invalidDate);
        logger.info(String.format("失效组件：原失效时间为%s，失效操作后失效时间为%s；", bomEntryInvalidDate, invalidDate));
      }
      resultFlag = false;
    }
    return resultFlag;
  }

  /**
   * Add, delete, or modify sub-item data.
   */
  @SuppressWarnings("unchecked")
  public boolean handleFeatureTypeEntry(Long changeOrg, DynamicObject bomInfo,
      DynamicObject newFeatureTypeEntry, StringBuilder logEntryErrorMsg, List<String> modifyField,
      String opType, DynamicObject changeOrgDO) {
    if (bomInfo == null || newFeatureTypeEntry == null) {
      return false;
    }
    if (logEntryErrorMsg == null) {
      logEntryErrorMsg = new StringBuilder();
    }
    // Get the subitems of the BOM.
    DynamicObjectCollection entryDOC =
        bomInfo.getDynamicObjectCollection("entry");
    // Subitem that needs to be modified
    DynamicObjectCollection modifyBomEntryDOC = new DynamicObjectCollection();
    // Get the BOM type of the BOM.
    DynamicObject bomTypeDO = bomInfo.getDynamicObject("type");
    // Check whether the BOM is a version number.
    boolean isVersion = bomTypeDO.getBoolean("isversion");
    // Initialize the line number of the entry.
    int row = newFeatureTypeEntry.getInt("seq");
    // The code or name of a material or feature type is returned
    DynamicObject materialOrFeatureTypeDO = null;
    String materialOrFeatureTypeNumber = "";
    // Prompt information
    String tipsMsg = "";
    // Take the material code or the feature type name.
    switch (opType) {
      case "A":
      case "B":
      case "C":
      case "D":
      case "E":
        materialOrFeatureTypeDO =
            MMCUtils.getDynamicObjectDynamicObjectData(newFeatureTypeEntry, "entrymaterialid");
        materialOrFeatureTypeNumber =
            MMCUtils.getDynamicObjectStringData(materialOrFeatureTypeDO, "number");
        tipsMsg = ResManager.loadKDString("组件编码", "BatchBomEditBusiness_14",
            "mmc-pdm-business", new Object[0]);
        break;
      case "F":
      case "G":
      case "H":
        materialOrFeatureTypeDO =
            MMCUtils.getDynamicObjectDynamicObjectData(newFeatureTypeEntry, "featuretype");
        materialOrFeatureTypeNumber =
            MMCUtils.getDynamicObjectStringData(materialOrFeatureTypeDO, "name");
        tipsMsg = ResManager.loadKDString("选项类", "BatchBomEditBusiness_15",
            "mmc-pdm-business", new Object[0]);
        break;
      default:
        break;
    }
    // Check for duplicate items on the head.
    if (checkHeaderEntryRepeat(bomInfo, newFeatureTypeEntry, opType)) {
      logEntryErrorMsg.append(getOpTypeMsg(opType));
      logEntryErrorMsg.append(String
          .format(ResManager
              .loadKDString("失败，第“%1$s”行“%2$s”“%3$s”与BOM主产品一致。",
                  "BatchBomEditBusiness_13", "mmc-pdm-business",
                  new Object[0]), row, tipsMsg, materialOrFeatureTypeNumber));
      return false;
    }
    Boolean coIsProduct = MMCUtils.getDynamicObjectBooleanData(bomInfo, "iscoproduct");
    // Check whether the item repeats a co-product.
    boolean checkCoProduct = false;
    // The co-product check runs only when the BOM is flagged iscoproduct; otherwise checkCoProduct
    // stays false.
    if (coIsProduct) {
      DynamicObjectCollection coProductDOC =
          bomInfo.getDynamicObjectCollection("copentry");
      DynamicObject bomVersionDO = MMCUtils.getDynamicObjectDynamicObjectData(bomInfo, "version");
      checkCoProduct =
          checkNewEntryCoproduct(coProductDOC, newFeatureTypeEntry, bomVersionDO, opType);
    }
    if (checkCoProduct) {
      logEntryErrorMsg.append(getOpTypeMsg(opType));
      logEntryErrorMsg.append(String
          .format(ResManager
              .loadKDString("失败，第“%1$s”“%2$s”“%3$s”与BOM主产品一致。",
                  "BatchBomEditBusiness_16", "mmc-pdm-business",
                  new Object[0]), row, tipsMsg, materialOrFeatureTypeNumber));
      return false;
    }
    // Get the BOM child entry information from the entry information.
    modifyBomEntryDOC = findHandleEntryToBOM(entryDOC, newFeatureTypeEntry, opType);
    // Verify that the sub-item already exists in the BOM.
    if ((modifyBomEntryDOC == null || modifyBomEntryDOC.isEmpty())
        && !writeFailTips(logEntryErrorMsg, opType, row, tipsMsg, materialOrFeatureTypeNumber)) {
      return false;
    }
    // Check the component.
    String entryInfo = CheckBOMUtils.checkEntry(newFeatureTypeEntry, isVersion, row, changeOrgDO);
    if (!StringUtils.isBlank(entryInfo)) {
      logEntryErrorMsg.append(entryInfo);
      return false;
    }
    handleBomEntry(bomInfo, newFeatureTypeEntry, opType, modifyBomEntryDOC, modifyField);
    return true;
  }

  /**
   * The result is true when processing may continue: either there is no log to write to, or the
   * operation is neither modify (H) nor delete (G) of a feature type.
   */
  private boolean writeFailTips(StringBuilder logEntryErrorMsg, String opType, int row,
      String tipsMsg, String materialOrFeatureTypeNumber) {
    // No log to write to.
    if (logEntryErrorMsg == null) {
      return true;
    }
    // Only modify and delete operations report that the sub-item was not found.
    if (StringUtils.equals("H", opType)
        || StringUtils.equals("G", opType)) {
      logEntryErrorMsg.append(getOpTypeMsg(opType));
      logEntryErrorMsg.append(String
          .format(ResManager
              .loadKDString("失败，第“%1$s”行“%2$s”“%3$s”在BOM中不存在。",
                  "BatchBomEditBusiness_18", "mmc-pdm-business",
                  new Object[0]), row, tipsMsg, materialOrFeatureTypeNumber));
      return false;
    }
    return true;
  }

  /**
   * Find the BOM entries that need to be processed.
   */
  @SuppressWarnings("unlikely-arg-type")
  private DynamicObjectCollection findHandleEntryToBOM(DynamicObjectCollection bomEntryDOC,
      DynamicObject batchEntryDO, String opType) {
    // BOM component that should handle the changed data
    DynamicObjectCollection handleEntryDOC = new DynamicObjectCollection();
    // Add operations (A, F) never target existing rows, so an empty collection is returned.
    if (bomEntryDOC == null || StringUtils.equals("F", opType)
        || StringUtils.equals("A", opType)) {
      return handleEntryDOC;
    }
    // Get the feature item information for the operation.
    DynamicObject batchEntryFeatureTypeDO =
        MMCUtils.getDynamicObjectDynamicObjectData(batchEntryDO, "featuretype");
    MMCUtils.getDynamicObjectDynamicObjectData(batchEntryDO, "entrymaterialid");
    // Determine whether the component to be operated is contained in the BOM.
    for (DynamicObject bomEntryDO : bomEntryDOC) {
      // Feature type of the BOM entry.
      DynamicObject bomEntryFeatureTypeDO =
          MMCUtils.getDynamicObjectDynamicObjectData(bomEntryDO, "featuretype");
      // Only G and H collect rows, matched on the feature type key. Other operation codes fall
      // through and return an empty collection.
      if (StringUtils.equals("G", opType)
          || StringUtils.equals("H", opType)) {
        // Both entries need a feature type.
        if (batchEntryFeatureTypeDO == null || bomEntryFeatureTypeDO == null) {
          continue;
        }
        // If there is an item class, determine whether it is the same item.
        Long batchEntryTypePK = MMCUtils.getDynamicObjectPK(batchEntryFeatureTypeDO);
        Long bomEntryTypePK = MMCUtils.getDynamicObjectPK(bomEntryFeatureTypeDO);
        if (batchEntryTypePK.longValue() == bomEntryTypePK.longValue()) {
          handleEntryDOC.add(bomEntryDO);
        }
      }
    }
    return handleEntryDOC;
  }

  /**
   * Returns an empty name when the lookup finds nothing or throws KDBizException.
   */
  private String getOrgName(Long changeOrg) {
    String org = "";
    try {
      QFilter orgQFilter = new QFilter("id", "in", changeOrg);
      // Query organizational data when selecting organizational information.
      DynamicObject queryOne = QueryServiceHelper.queryOne("bos_org",
          "number,name", new QFilter[]{orgQFilter});
      org = MMCUtils.getDynamicObjectStringData(queryOne, "name");
      return org;
    } catch (KDBizException e) {
      logger.info("query org error, Please contact the system administrator.");
      return org;
    }
  }

  /**
   * Check whether the material of the entry is a co-product of the BOM.
   *
   * @return whether the material matches a co-product
   */
  public boolean checkNewEntryCoproduct(DynamicObjectCollection coproductDOC,
      DynamicObject newEntry, DynamicObject bomVersionDO, String opType) {
    if (coproductDOC == null || newEntry == null) {
      return false;
    }
    // Feature type operations are not checked.
    if (StringUtils.equals("F", opType)
        || StringUtils.equals("G", opType)
        || StringUtils.equals("H", opType)) {
      return false;
    }
    // Get the value of changetype.
    String changeType =
        MMCUtils.getDynamicObjectStringData(newEntry, CHANGETYPE, "A");
    String materialField = "entrymaterialid";
    if (StringUtils.equals(changeType, "C")) {
      materialField = NEW_ENTRYMATERIAL_ID;
    }
    DynamicObject materialInfo =
        MMCUtils.getDynamicObjectDynamicObjectData(newEntry, materialField);
    if (materialInfo == null) {
      return false;
    }
    StringBuilder materialMsg = new StringBuilder();
    materialMsg.append(materialInfo.getPkValue());
    for (DynamicObject coproductInfo : coproductDOC) {
      StringBuilder copMaterialMsg = new StringBuilder();
      // Gets the material of the co-product.
      DynamicObject copMaterialDO =
          MMCUtils.getDynamicObjectDynamicObjectData(coproductInfo, "copentrymaterialid");
      if (copMaterialDO != null) {
        copMaterialMsg.append(copMaterialDO.getPkValue());
      }
      // Determine whether the material is consistent with the co-product and return.
      if (StringUtils.equals(copMaterialMsg.toString(), materialMsg.toString())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Check for duplicate operation data of header columns.
   */
  public boolean checkHeaderEntryRepeat(DynamicObject bomInfo, DynamicObject newEntry,
      String opType) {
    if (bomInfo == null || newEntry == null) {
      return false;
    }
    // Feature type operations are not checked.
    if (StringUtils.equals("F", opType)
        || StringUtils.equals("G", opType)
        || StringUtils.equals("H", opType)) {
      return false;
    }
    String materialField = "entrymaterialid";
    // Here the replacement field is chosen from opType, whereas the co-product check chooses it
    // from the entry's changetype.
    if (StringUtils.equals(opType, "C")) {
      materialField = NEW_ENTRYMATERIAL_ID;
    }
    // Get the entity component information
    DynamicObject materialInfo = newEntry.getDynamicObject(materialField);
    if (materialInfo == null) {
      return false;
    }
    StringBuilder materialMsg = new StringBuilder();
    StringBuilder bomMsg = new StringBuilder();
    materialMsg.append(materialInfo.getPkValue());
    // Gets the master material information for the BOM.
    DynamicObject masterMaterialDO = bomInfo.getDynamicObject("materialid");
    if (masterMaterialDO != null) {
      bomMsg.append(masterMaterialDO.getPkValue());
    }
    // When the BOM has no header material, bomMsg stays empty and the entry's key never equals it.
    return StringUtils.equals(materialMsg.toString(), bomMsg.toString());
  }

  /**
   * Set the default value by category.
   */
  public void setDefaultValueByFeatureType(IDataModel dm, ChangeData changeData, int rowIndex) {
    Object newValue = changeData.getNewValue();
    if (newValue == null) {
      return;
    }
    DynamicObject featureTypeObj = (DynamicObject) newValue;
    DynamicObject basicUnit = featureTypeObj.getDynamicObject("basicunit");
    // Sets the default values of the entry.
    dm.setValue("entryunit", basicUnit);
    // The unit is set without a row index, while the flags below target rowIndex.
    dm.setValue("entryisjumplevel", Boolean.valueOf(false), rowIndex);
    dm.setValue("entryisbackflush", "A", rowIndex);
    dm.setValue("entryissuemode", "11010", rowIndex);
  }

  /**
   * Check if the checkbom type is within the range.
   */
  public boolean checkBomTypeEntryType(DynamicObject bomDO, String changeTypeParam) {
    boolean isSuccess = false;
    if (bomDO == null) {
      return isSuccess;
    }
    DynamicObject typeDO = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "type");
    String purpose = MMCUtils.getDynamicObjectStringData(typeDO, "purpose");
    String configType = MMCUtils.getDynamicObjectStringData(typeDO, "configtype");

    // The result is true when a feature-type operation (F, G, H) is requested on a BOM whose
    // purpose and config type are not both "B".
    if ((StringUtils.equals("F", changeTypeParam)
        || StringUtils.equals("G", changeTypeParam)
        || StringUtils.equals("H", changeTypeParam))
        && !(StringUtils.equals("B", purpose)
        && StringUtils.equals("B", configType))) {
      isSuccess = true;
    }
    return isSuccess;
  }

  /**
   * Check for production information.
   *
   * @return whether the material production information is missing
   */
  public boolean checkBomMatMftInfo(DynamicObject bomTypeDO, DynamicObject changeEntry,
      String opKey, StringBuilder logEntryErrorMsg, String changeType) {
    // Abnormal flag.
    boolean isCheckMatMftInfo = false;
    // Gets the BOM purpose.
    String purpose = MMCUtils.getDynamicObjectStringData(bomTypeDO, "purpose");
    // Modify the data.
    DynamicObject entryMaterialDO =
            MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, "entrymaterial");
    DynamicObject materialDO =
            MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, "entrymaterialid");
    // Replacement component
    if ("C".equals(changeType)) {
      entryMaterialDO =
              MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, NEW_ENTRYMATERIAL);
      materialDO =
              MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, NEW_ENTRYMATERIAL_ID);
    }
    // Purposes A and C require the material production information.
    if ((("A".equals(purpose) || "C".equals(purpose))
        && entryMaterialDO == null)) {
      String materBumber = MMCUtils.getDynamicObjectStringData(materialDO, "number");
      int row = MMCUtils.getDynamicObjectIntegerData(changeEntry, "seq");
      isCheckMatMftInfo = true;
      logEntryErrorMsg.append(String
          .format(ResManager
              .loadKDString("%1$s失败，第%2$s行组件编码%3$s的物料生产信息不存在。",
                  "BatchBomEditBusiness_20", "mmc-pdm-business",
                  new Object[0]), getOpTypeMsg(opKey), row, materBumber));
    }
    return isCheckMatMftInfo;
  }

  /**
   * Check that production BOM component categories do not maintain configuration parts or sub-items.
   */
  public static String checkEntryLegal(String purpose, DynamicObject entry, String changeType) {
    StringBuilder msg = new StringBuilder();
    // Only purpose A is checked. For any other purpose the result is an empty string.
    if (!"A".equals(purpose)) {
      return msg.toString();
    }
    // Configured and feature parts are reported.
    DynamicObject entryMat = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterialid");
    // Replacement component
    if ("C".equals(changeType)) {
      entryMat = MMCUtils.getDynamicObjectDynamicObjectData(entry, NEW_ENTRYMATERIAL_ID);
    }
    String configProp = MMCUtils.getDynamicObjectStringData(entryMat, PROP_ENTRYCONFIGPROPERTIES);
    String number = MMCUtils.getDynamicObjectStringData(entryMat, "number");
    // Config property values "2" and "3" are the values this class treats as configured or feature
    // parts, the same pair that disables option fields in showMatchCtlEntry.
    if ("2".equals(configProp)
        || "3".equals(configProp)) {
      msg.append(String.format(ResManager.loadKDString(
          "%1$s为配置件或特征件，制造BOM不允许维护配置件或者特征件。",
          "BatchBomEditBusiness_19", "mmc-pdm-business",
          new Object[0]), number));
    }
    return msg.toString();
  }
}
