/*
 * Holds one change-bill line's implementation time, its before-change effective window, the BOM
 * entry ids before and after the change, and the bill's id, number, entry mode, status and
 * material id. The constructor sets every field and each setter is private, so the getters are the
 * only way other code reads these values and none of them can be changed after construction.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.util.Date;

public class ActTimeBean {

    private Date acttime;// 实施时间

    private Date ecnInValiddate;// 修改前失效时间

    private Date ecnValiddate;// 修改前生效时间

    private Long mftBomEntryId;// 修改前BOM分录行ID

    private Long mftBomEntryAfterId;// 修改后BOM分录行ID

    private Long ecoBillId;// 变更单ID

    private String ecoBillNumber;// 变更单编号

    /**
     * Mode code of the change line, stored exactly as passed; no value is checked or normalised
     * here, and null is kept.
     */
    private String entrymode;
    private String billStatus;
    private Long materialId;

    /**
     * The valid date comes before the invalid date here, the reverse of the field order, so
     * callers must pass the effective time second and the expiry time third; swapping them would
     * silently swap the two stored values.
     */
    public ActTimeBean(Date acttime, Date ecnValiddate, Date ecnInValiddate, Long mftBomEntryId,
                       Long mftBomEntryAfterId, Long ecoBillId,
                       String ecoBillNumber, String entrymode, String billStatus, Long materialId) {
        super();
        this.setActtime(acttime);
        this.setEcnValiddate(ecnValiddate);
        this.setEcnInValiddate(ecnInValiddate);
        this.setMftBomEntryAfterId(mftBomEntryAfterId);
        this.setMftBomEntryId(mftBomEntryId);
        this.setEcoBillId(ecoBillId);
        this.setEcoBillNumber(ecoBillNumber);
        this.setEntryMode(entrymode);
        this.setBillStatus(billStatus);
        this.setMaterialId(materialId);

    }

    public Date getActtime() {
        return acttime;
    }

    /**
     * Called only from the constructor; the Date reference passed in is stored as is, not copied,
     * so a caller that later mutates that Date also changes what getActtime returns.
     */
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

    public Long getMftBomEntryId() {
        return mftBomEntryId;
    }

    private void setMftBomEntryId(Long mftBomEntryId) {
        this.mftBomEntryId = mftBomEntryId;
    }

    public Long getMftBomEntryAfterId() {
        return mftBomEntryAfterId;
    }

    private void setMftBomEntryAfterId(Long mftBomEntryAfterId) {
        this.mftBomEntryAfterId = mftBomEntryAfterId;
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
