// Stand-in for the platform's per-source-bill conversion report (the real platform is not here).
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private final Object billId;
    private final boolean fullSuccess;
    private final String failMessage;

    public SourceBillReport(Object billId, boolean fullSuccess, String failMessage) {
        this.billId = billId;
        this.fullSuccess = fullSuccess;
        this.failMessage = failMessage;
    }

    public boolean isFullSuccess() {
        return fullSuccess;
    }

    public String getFailMessage() {
        return failMessage;
    }

    @Override
    public String toString() {
        return billId + (fullSuccess ? " ok" : " failed: " + failMessage);
    }
}
