/*
 * Holds one co-product line of a change bill for ActTimeCopValidataBusiness, which checks its
 * implementation time. The constructor fills every field and the setters are private, so values
 * are fixed once built. The validator reads the entry mode to pick a rule. For audited bills it
 * uses the two co-product entry ids as keys to load the stored BOM dates; otherwise it compares
 * the implementation time only with the two before-change dates held here.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.util.Date;

public class ActTimeCopBean {

    private Date acttime;// 实施时间

    private Date ecnInValiddate;// 修改前失效时间

    private Date ecnValiddate;// 修改前生效时间

    private Long copEntryId;// 修改前BOM联副产分录行ID

    private Long copEntryAfterId;// 修改后BOM联副产分录行ID

    private Long ecoBillId;// 变更单ID

    private String ecoBillNumber;// 变更单编号

    /**
     * The validator compares this with "A", "B", "C" and "E": "C" skips every check, and only "B"
     * also adds copEntryAfterId to the set of entries it looks up.
     */
    private String entrymode;
    /**
     * The validator only tests whether this equals "C", ignoring case; any other value, null
     * included, takes the path that uses only this bean's own dates.
     */
    private String billStatus;
    /**
     * Used by the validator only to put the material number into error messages; null or 0 yields
     * an empty number.
     */
    private Long materialId;

    /**
     * Argument order is valid date then invalid date (the reverse of the fields), then the before
     * id then the after id. The body sets them in a different order, which is harmless because
     * each setter writes only its own field.
     */
    public ActTimeCopBean(Date acttime, Date ecnValiddate, Date ecnInValiddate, Long copentryId,
                          Long copentryAfterId, Long ecoBillId,
                          String ecoBillNumber, String entrymode, String billStatus, Long materialId) {
        super();
        this.setActtime(acttime);
        this.setEcnValiddate(ecnValiddate);
        this.setEcnInValiddate(ecnInValiddate);
        this.setCopEntryAfterId(copentryAfterId);
        this.setCopEntryId(copentryId);
        this.setEcoBillId(ecoBillId);
        this.setEcoBillNumber(ecoBillNumber);
        this.setEntryMode(entrymode);
        this.setBillStatus(billStatus);
        this.setMaterialId(materialId);

    }

    public Date getActtime() {
        return acttime;
    }

    private void setActtime(Date acttime) {
        this.acttime = acttime;
    }

    public Date getEcnInValiddate() {
        return ecnInValiddate;
    }

    private void setEcnInValiddate(Date ecnInValiddate) {
        this.ecnInValiddate = ecnInValiddate;
    }

    public Date getEcnValiddate() {
        return ecnValiddate;
    }

    private void setEcnValiddate(Date ecnValiddate) {
        this.ecnValiddate = ecnValiddate;
    }

    public Long getCopEntryId() {
        return copEntryId;
    }

    private void setCopEntryId(Long copentryId) {
        this.copEntryId = copentryId;
    }

    public Long getCopEntryAfterId() {
        return copEntryAfterId;
    }

    private void setCopEntryAfterId(Long copentryAfterId) {
        this.copEntryAfterId = copentryAfterId;
    }

    public Long getEcoBillId() {
        return ecoBillId;
    }

    private void setEcoBillId(Long ecoBillId) {
        this.ecoBillId = ecoBillId;
    }

    public String getEcoBillNumber() {
        return ecoBillNumber;
    }

    private void setEcoBillNumber(String ecoBillNumber) {
        this.ecoBillNumber = ecoBillNumber;
    }

    public String getEntryMode() {
        return entrymode;
    }

    private void setEntryMode(String entrymode) {
        this.entrymode = entrymode;
    }

    public String getBillStatus() {
        return billStatus;
    }

    private void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public Long getMaterialId() {
        return materialId;
    }

    private void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }
}
