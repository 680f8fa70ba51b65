// Stand-in for the platform's code rule (how numbers of an entity are made) (the real platform is not here).
package kd.bos.coderule.api;

/** A number is prefix + serial, the serial left-padded with zeros to serialLength digits. */
public class CodeRuleInfo {

    private String bizObjectId;
    private String prefix;
    private int serialLength;

    public CodeRuleInfo(String bizObjectId, String prefix, int serialLength) {
        this.bizObjectId = bizObjectId;
        this.prefix = prefix;
        this.serialLength = serialLength;
    }

    /** The entity the rule numbers. */
    public String getBizObjectId() {
        return bizObjectId;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getSerialLength() {
        return serialLength;
    }
}
