// Stand-in for the platform's conversion rule description (the real platform is not here).
package kd.bos.entity.botp;

public class ConvertRuleElement {
    private String id;
    private boolean enabled;
    private boolean defRule;

    public ConvertRuleElement(String id, boolean enabled, boolean defRule) {
        this.id = id;
        this.enabled = enabled;
        this.defRule = defRule;
    }

    public String getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDefRule() {
        return defRule;
    }
}
