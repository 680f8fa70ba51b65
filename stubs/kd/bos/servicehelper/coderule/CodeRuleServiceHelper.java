// Stand-in for the platform's code rule service: numbers from a counter per rule (the real platform is not here).
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemStore;
import kd.bos.orm.impl.Values;

/**
 * Rules come from seeded "bos_coderule" records {bizobject: entity number, prefix, length, org
 * (optional), enable}; a rule of the given org wins over one without org. An entity without a
 * seeded rule is numbered by a default rule: prefix = entity number upper-cased + "-", 6 digits.
 * Serials count up from 1 per rule and skip numbers already saved in the entity's "number" or
 * "billno".
 */
public class CodeRuleServiceHelper {

    public static final String RULE_ENTITY = "bos_coderule";

    private static final int DEFAULT_LENGTH = 6;

    private static final Map<String, Long> COUNTERS = new HashMap<>();

    /** Stand-in internal, for the start: a new run numbers from the start again. */
    public static synchronized void reset() {
        COUNTERS.clear();
    }

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject data, String orgId) {
        CodeRuleInfo orgRule = null;
        CodeRuleInfo anyOrgRule = null;
        for (DynamicObject rule : MemStore.all(RULE_ENTITY)) {
            if (!entityNumber.equals(Values.text(rule.get("bizobject"))) || !Values.enabled(rule)) {
                continue;
            }
            long ruleOrg = Values.toLong(rule.get("org"));
            int length = rule.get("length") == null ? DEFAULT_LENGTH : (int) Values.toLong(rule.get("length"));
            String prefix = rule.getString("prefix") == null ? "" : rule.getString("prefix");
            CodeRuleInfo info = new CodeRuleInfo(entityNumber, prefix, length);
            if (ruleOrg != 0 && String.valueOf(ruleOrg).equals(orgId)) {
                orgRule = orgRule == null ? info : orgRule;
            } else if (ruleOrg == 0) {
                anyOrgRule = anyOrgRule == null ? info : anyOrgRule;
            }
        }
        if (orgRule != null) {
            return orgRule;
        }
        if (anyOrgRule != null) {
            return anyOrgRule;
        }
        return new CodeRuleInfo(entityNumber, entityNumber.toUpperCase() + "-", DEFAULT_LENGTH);
    }

    /**
     * The data argument is ignored here, so numbers come only from prefix, length and counter. In
     * the platform a code rule may also build parts of the number from the bill's fields.
     */
    public static String getNumber(CodeRuleInfo rule, DynamicObject data) {
        return nextNumbers(rule, 1)[0];
    }

    public static String[] getBatchNumber(String entityNumber, DynamicObject data, String orgId, int count) {
        return nextNumbers(getCodeRule(entityNumber, data, orgId), count);
    }

    private static synchronized String[] nextNumbers(CodeRuleInfo rule, int count) {
        Set<String> used = new HashSet<>();
        for (DynamicObject obj : MemStore.raw(rule.getBizObjectId())) {
            used.add(obj.getString("number"));
            used.add(obj.getString("billno"));
        }
        String key = rule.getBizObjectId() + "|" + rule.getPrefix() + "|" + rule.getSerialLength();
        long serial = COUNTERS.getOrDefault(key, 0L);
        String[] numbers = new String[Math.max(count, 0)];
        for (int i = 0; i < numbers.length; i++) {
            String number;
            do {
                serial++;
                number = rule.getPrefix() + pad(serial, rule.getSerialLength());
            } while (used.contains(number));
            numbers[i] = number;
        }
        COUNTERS.put(key, serial);
        return numbers;
    }

    private static String pad(long serial, int length) {
        StringBuilder s = new StringBuilder(Long.toString(serial));
        while (s.length() < length) {
            s.insert(0, '0');
        }
        return s.toString();
    }
}
