// Stand-in for the platform's conversion rule cache: the rules are the seeded "botp_convertrule" records of the two entities (the real platform is not here).
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemStore;
import kd.bos.util.DataValues;

public class ConvertRuleCache {
    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        for (DynamicObject rule : MemStore.raw("botp_convertrule")) {
            if (sourceEntityNumber.equals(DataValues.text(rule.get("sourceentity")))
                    && targetEntityNumber.equals(DataValues.text(rule.get("targetentity")))) {
                rules.add(new ConvertRuleElement(String.valueOf(rule.getPkValue()), DataValues.enabled(rule),
                        rule.getBoolean("isdefault")));
            }
        }
        return rules;
    }
}
