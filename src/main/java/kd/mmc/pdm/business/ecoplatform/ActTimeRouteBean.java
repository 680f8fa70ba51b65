/*
 * Holds one process-route line of a change bill: its implementation time, before-change valid and
 * invalid dates, route entry ids before and after the change, the bill's id, number, entry mode
 * and status, and an operation number and parent operation text. It carries these two operation
 * strings in place of the material id that the BOM beans hold. Every value comes in through the
 * constructor, and the setters are private, so the getters are the only read path and nothing is
 * changed after construction.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.util.Date;

public class ActTimeRouteBean {

    private Date acttime;// 实施时间

    private Date ecnInValiddate;// 修改前失效时间

    private Date ecnValiddate;// 修改前生效时间

    private Long routeEntryId;// 修改前工艺路线分录行ID

    private Long routeEntryAfterId;// 修改后工艺路线分录行ID

    private Long ecoBillId;// 变更单ID

    private String ecoBillNumber;// 变更单编号

    /**
     * Mode code of the route line, kept exactly as passed; this class checks no value and stores
     * null as is.
     */
    private String entrymode;
    private String billStatus;
    /**
     * Both operation strings are stored as given, with no trimming or validation; null stays null.
     */
    private String operationNo;
    private String opParent;

    /**
     * Arguments run valid date then invalid date (the reverse of the fields), before id then after
     * id, then operationno then opparent. The body sets them in another sequence, which changes
     * nothing because each setter writes only its own field.
     */
    public ActTimeRouteBean(Date acttime, Date ecnValiddate, Date ecnInValiddate, Long routeEntryId,
            Long routeEntryAfterId, Long ecoBillId,
            String ecoBillNumber, String entrymode, String billStatus, 
            String operationno,String opparent) {
        super();
        this.setActtime(acttime);
        this.setEcnValiddate(ecnValiddate);
        this.setEcnInValiddate(ecnInValiddate);
        this.setRouteEntryAfterId(routeEntryAfterId);
        this.setRouteEntryId(routeEntryId);
        this.setEcoBillId(ecoBillId);
        this.setEcoBillNumber(ecoBillNumber);
        this.setEntryMode(entrymode);
        this.setBillStatus(billStatus);
        this.setOpParent(opparent);
        this.setOperationNo(operationno);

    }

    public Date getActtime() {
        return acttime;
    }

    /**
     * Setters are called only from the constructor and store the passed reference directly, so a
     * Date changed later by the caller is seen through the getter.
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

    public Long getRouteEntryId() {
        return routeEntryId;
    }

    private void setRouteEntryId(Long routeentryId) {
        this.routeEntryId = routeentryId;
    }

    public Long getRouteEntryAfterId() {
        return routeEntryAfterId;
    }

    private void setRouteEntryAfterId(Long routeentryAfterId) {
        this.routeEntryAfterId = routeentryAfterId;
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

    public String getOpParent() {
        return opParent;
    }

    private void setOpParent(String opparent) {
        this.opParent = opparent;
    }

    public String getOperationNo() {
        return operationNo;
    }

    private void setOperationNo(String operationno) {
        this.operationNo = operationno;
    }

}
