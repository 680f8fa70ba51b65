// Stand-in for the platform's bill conversion (push): makes and saves target bills from the selected source bills through the ORM store (the real platform is not here).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.impl.MemStore;
import kd.bos.orm.impl.Values;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * push(args) loads each selected source bill from the store and makes target bills of the target
 * entity, which it saves (ids given by the store) and returns in the result.
 * <p>
 * Without a conversion rule, each source bill gives one target bill that copies the source's
 * same-named fields: header fields and whole entries (rows get new ids). A new target gets a
 * number from the code rule instead of the source's "billno"/"number", and "billstatus" "A".
 * <p>
 * A conversion rule is a seeded "botp_convertrule" record {id, sourceentity, targetentity,
 * enable, isdefault, sourceentry, targetentry, srcbillidfield, srcentryidfield, fieldmap}; the
 * one named by the args' rule id is used, else the default (or only) enabled rule of the two
 * entities. With a rule, each row at the path "sourceentry" (e.g. "entryentity.subentryentityafter")
 * becomes a line of the target entry "targetentry": the line copies the row's same-named fields
 * and gets the source bill id and row id in "srcbillidfield"/"srcentryidfield" (default
 * "srcbillid"/"srcbillentryid"). "fieldmap" rows {source, target} set target field "target"
 * (a header field, or "targetentry.x" for a line field) from source field "source", read on the
 * row, then its parent rows, then the header. Rows of one source bill whose mapped header values
 * are equal share one target bill; a mapped header "id" that names a stored target bill updates
 * that bill (its lines are added) instead of making a new one.
 */
public class ConvertServiceHelper {

    public static final String RULE_ENTITY = "botp_convertrule";

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        String sourceEntity = args.getSourceEntityNumber();
        String targetEntity = args.getTargetEntityNumber();
        DynamicObject rule = findRule(sourceEntity, targetEntity, args.getRuleId());
        if (args.getRuleId() != null && rule == null) {
            result.setSuccess(false);
            result.setMessage(String.format("Conversion rule %s from %s to %s does not exist.", args.getRuleId(),
                    sourceEntity, targetEntity));
            return result;
        }
        int failed = 0;
        List<DynamicObject> targets = new ArrayList<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            Object pk = row.getPrimaryKeyValue();
            DynamicObject source = MemStore.get(sourceEntity, pk);
            if (source == null) {
                failed++;
                result.getBillReports().add(new SourceBillReport(pk, false,
                        String.format("Source bill %s of %s does not exist.", pk, sourceEntity)));
                continue;
            }
            List<DynamicObject> made = rule == null ? List.of(copyBill(source, targetEntity))
                    : convertByRule(source, targetEntity, rule);
            targets.addAll(made);
            result.getBillReports().add(new SourceBillReport(pk, true, ""));
        }
        // The stub saves every target bill at once, and a missing source bill only fails its own
        // report while the rest are still saved. The platform's push only builds the target bills;
        // saving them is left to pushAndSave or to the caller.
        for (DynamicObject target : targets) {
            MemStore.put(target);
            result.addTargetDataObject(target);
        }
        if (failed > 0) {
            result.setSuccess(false);
            result.setMessage(String.format("%s of %s source bill(s) could not be converted.", failed,
                    args.getSelectedRows().size()));
        }
        return result;
    }

    private static DynamicObject findRule(String sourceEntity, String targetEntity, String ruleId) {
        List<DynamicObject> enabled = new ArrayList<>();
        for (DynamicObject rule : MemStore.all(RULE_ENTITY)) {
            if (ruleId != null) {
                if (ruleId.equals(String.valueOf(rule.getPkValue())) || ruleId.equals(rule.getString("number"))) {
                    return rule;
                }
                continue;
            }
            if (sourceEntity.equals(Values.text(rule.get("sourceentity")))
                    && targetEntity.equals(Values.text(rule.get("targetentity"))) && Values.enabled(rule)) {
                if (rule.getBoolean("isdefault")) {
                    return rule;
                }
                enabled.add(rule);
            }
        }
        return enabled.size() == 1 ? enabled.get(0) : null;
    }

    /** The default conversion: one target bill with the source's same-named fields. */
    private static DynamicObject copyBill(DynamicObject source, String targetEntity) {
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
        copyFields(source, target, true);
        initNewBill(target, source, targetEntity);
        return target;
    }

    /** Copies the same-named fields but "id"; entries (as new rows, recursively) only withEntries. */
    private static void copyFields(DynamicObject from, DynamicObject to, boolean withEntries) {
        for (Map.Entry<String, Object> e : from.values().entrySet()) {
            if ("id".equals(e.getKey())) {
                continue;
            }
            if (!(e.getValue() instanceof DynamicObjectCollection)) {
                to.set(e.getKey(), e.getValue());
            } else if (withEntries) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    copyFields(row, rows.addNew(), true);
                }
            }
        }
    }

    /** A new target bill: its own number and the saved status instead of the source's. */
    private static void initNewBill(DynamicObject target, DynamicObject source, String targetEntity) {
        String orgId = String.valueOf(Values.toLong(source.get("org")));
        for (String numberField : new String[] {"billno", "number"}) {
            if (source.get(numberField) != null) {
                target.set(numberField, CodeRuleServiceHelper.getNumber(
                        CodeRuleServiceHelper.getCodeRule(targetEntity, target, orgId), target));
            }
        }
        if (source.get("billstatus") != null) {
            target.set("billstatus", "A");
        }
    }

    /** The conversion by a rule: one target line per source row at the rule's source entry path. */
    private static List<DynamicObject> convertByRule(DynamicObject source, String targetEntity, DynamicObject rule) {
        String sourceEntry = rule.getString("sourceentry");
        String targetEntry = rule.getString("targetentry");
        if (sourceEntry == null || sourceEntry.isEmpty() || targetEntry == null || targetEntry.isEmpty()) {
            DynamicObject target = copyBill(source, targetEntity);
            applyMap(rule, target, null, null, List.of(source));
            return List.of(target);
        }
        String billIdField = textOr(rule.getString("srcbillidfield"), "srcbillid");
        String entryIdField = textOr(rule.getString("srcentryidfield"), "srcbillentryid");
        Map<String, DynamicObject> targets = new LinkedHashMap<>();
        List<List<DynamicObject>> chains = new ArrayList<>();
        collectRows(List.of(source), sourceEntry.split("\\."), 0, chains);
        for (List<DynamicObject> chain : chains) {
            Map<String, Object> headValues = headerValues(rule, targetEntry, chain);
            String key = headValues.toString();
            DynamicObject target = targets.get(key);
            if (target == null) {
                long id = Values.toLong(headValues.get("id"));
                DynamicObject stored = id == 0 ? null : MemStore.get(targetEntity, id);
                if (stored != null) {
                    target = stored;
                } else {
                    target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
                    copyFields(source, target, false);
                    initNewBill(target, source, targetEntity);
                }
                for (Map.Entry<String, Object> e : headValues.entrySet()) {
                    target.set(e.getKey(), e.getValue());
                }
                targets.put(key, target);
            }
            DynamicObject row = chain.get(chain.size() - 1);
            DynamicObject line = target.getDynamicObjectCollection(targetEntry).addNew();
            copyFields(row, line, false);
            line.set(billIdField, source.getPkValue());
            line.set(entryIdField, row.getPkValue());
            applyMap(rule, target, line, targetEntry, chain);
        }
        return new ArrayList<>(targets.values());
    }

    /** Each chain is header, entry row, sub-entry row ... down to a row at the end of the path. */
    private static void collectRows(List<DynamicObject> chain, String[] path, int level, List<List<DynamicObject>> out) {
        if (level == path.length) {
            out.add(chain);
            return;
        }
        DynamicObject last = chain.get(chain.size() - 1);
        for (DynamicObject row : last.getDynamicObjectCollection(path[level])) {
            List<DynamicObject> next = new ArrayList<>(chain);
            next.add(row);
            collectRows(next, path, level + 1, out);
        }
    }

    /** The mapped header fields (target names without the entry prefix) for one source row. */
    private static Map<String, Object> headerValues(DynamicObject rule, String targetEntry, List<DynamicObject> chain) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (DynamicObject map : rule.getDynamicObjectCollection("fieldmap")) {
            String target = map.getString("target");
            if (target != null && !target.startsWith(targetEntry + ".")) {
                values.put(target, read(chain, map.getString("source")));
            }
        }
        return values;
    }

    private static void applyMap(DynamicObject rule, DynamicObject target, DynamicObject line, String targetEntry,
            List<DynamicObject> chain) {
        for (DynamicObject map : rule.getDynamicObjectCollection("fieldmap")) {
            String name = map.getString("target");
            if (name == null) {
                continue;
            }
            Object value = read(chain, map.getString("source"));
            if (line != null && name.startsWith(targetEntry + ".")) {
                line.set(name.substring(targetEntry.length() + 1), value);
            } else if (line == null) {
                target.set(name, value);
            }
        }
    }

    /** The field's value on the deepest object of the chain that has it. */
    private static Object read(List<DynamicObject> chain, String field) {
        if (field == null) {
            return null;
        }
        for (int i = chain.size() - 1; i >= 0; i--) {
            Object v = chain.get(i).get(field);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static String textOr(String s, String dflt) {
        return s == null || s.isEmpty() ? dflt : s;
    }
}
