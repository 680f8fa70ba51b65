// Stand-in for the platform's per-source-bill conversion report (the real platform is not here).
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private Object billId;
    private boolean fullSuccess;
    private String failMessage;

    public SourceBillReport() {
    }

    public SourceBillReport(Object billId, boolean fullSuccess, String failMessage) {
        this.billId = billId;
        this.fullSuccess = fullSuccess;
        this.failMessage = failMessage;
    }

    public Object getBillId() {
        return billId;
    }

    public void setBillId(Object billId) {
        this.billId = billId;
    }

    public boolean isFullSuccess() {
        return fullSuccess;
    }

    public void setFullSuccess(boolean fullSuccess) {
        this.fullSuccess = fullSuccess;
    }

    public String getFailMessage() {
        return failMessage;
    }

    public void setFailMessage(String failMessage) {
        this.failMessage = failMessage;
    }
}
