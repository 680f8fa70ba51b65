// Stand-in for the platform's code rule (how numbers of an entity are made) (the real platform is not here).
package kd.bos.coderule.api;

/** A number is prefix + serial, the serial left-padded with zeros to serialLength digits. */
public class CodeRuleInfo {

    private Object id;
    private String bizObjectId;
    private String orgId;
    private String prefix;
    private int serialLength;

    public CodeRuleInfo(Object id, String bizObjectId, String orgId, String prefix, int serialLength) {
        this.id = id;
        this.bizObjectId = bizObjectId;
        this.orgId = orgId;
        this.prefix = prefix;
        this.serialLength = serialLength;
    }

    public Object getId() {
        return id;
    }

    /** The entity the rule numbers. */
    public String getBizObjectId() {
        return bizObjectId;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getSerialLength() {
        return serialLength;
    }
}
