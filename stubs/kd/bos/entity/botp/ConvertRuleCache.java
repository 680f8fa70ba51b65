// Stand-in for the platform's conversion rule cache: the rules are the seeded "botp_convertrule" records of the two entities (the real platform is not here).
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemStore;
import kd.bos.orm.impl.Values;

public class ConvertRuleCache {
    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        for (DynamicObject rule : MemStore.raw("botp_convertrule")) {
            if (sourceEntityNumber.equals(Values.text(rule.get("sourceentity")))
                    && targetEntityNumber.equals(Values.text(rule.get("targetentity")))) {
                rules.add(new ConvertRuleElement(String.valueOf(rule.getPkValue()), Values.enabled(rule),
                        rule.getBoolean("isdefault")));
            }
        }
        return rules;
    }
}
