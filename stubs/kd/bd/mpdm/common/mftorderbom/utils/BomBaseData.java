// Stand-in for the master-data app's BOM expansion row (one expanded component); the real app is not here.
package kd.bd.mpdm.common.mftorderbom.utils;

public class BomBaseData {

    private Long bomEntryId = 0L;
    private Long materilID = 0L;
    private Long pMaterialid = 0L;
    private Object qtynumerator;
    private Object qtydenominator;
    private Object qtytype;
    private boolean isJump;
    private Long workCenterId = 0L;
    private Long workStationId = 0L;
    private Long configedCodeId = 0L;

    public Long getBomEntryId() {
        return bomEntryId;
    }

    public void setBomEntryId(Long bomEntryId) {
        this.bomEntryId = bomEntryId;
    }

    /** Material master id of the component. */
    public Long getMaterilID() {
        return materilID;
    }

    public void setMaterilID(Long materilID) {
        this.materilID = materilID;
    }

    /** Production-info (bd_materialmftinfo) id of the parent material. */
    public Long getPMaterialid() {
        return pMaterialid;
    }

    public void setPMaterial(Long pMaterialid) {
        this.pMaterialid = pMaterialid;
    }

    public Object getQtynumerator() {
        return qtynumerator;
    }

    public void setQtynumerator(Object qtynumerator) {
        this.qtynumerator = qtynumerator;
    }

    public Object getQtydenominator() {
        return qtydenominator;
    }

    public void setQtydenominator(Object qtydenominator) {
        this.qtydenominator = qtydenominator;
    }

    public Object getQtytype() {
        return qtytype;
    }

    public void setQtytype(Object qtytype) {
        this.qtytype = qtytype;
    }

    public boolean getIsJump() {
        return isJump;
    }

    public void setIsJump(boolean isJump) {
        this.isJump = isJump;
    }

    public Long getWorkCenterId() {
        return workCenterId;
    }

    public void setWorkCenterId(Long workCenterId) {
        this.workCenterId = workCenterId;
    }

    public Long getWorkStationId() {
        return workStationId;
    }

    public void setWorkStationId(Long workStationId) {
        this.workStationId = workStationId;
    }

    public Long getConfigedCodeId() {
        return configedCodeId;
    }

    public void setConfigedCodeId(Long configedCodeId) {
        this.configedCodeId = configedCodeId;
    }

    @Override
    public String toString() {
        return "BomBaseData{bomEntryId=" + bomEntryId + ", material=" + materilID + ", pMaterial=" + pMaterialid
                + ", qty=" + qtynumerator + "/" + qtydenominator + ", qtytype=" + qtytype + ", jump=" + isJump + "}";
    }
}
