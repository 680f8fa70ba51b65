// Stand-in for the platform's transaction scopes (the real platform is not here).
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle("required", "REQUIRED");
    }

    public static TXHandle required(String name) {
        return new TXHandle(name, "REQUIRED");
    }

    public static TXHandle requiresNew() {
        return new TXHandle("requiresNew", "REQUIRES_NEW");
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle(name, "REQUIRES_NEW");
    }

    public static TXHandle notSupported() {
        return new TXHandle("notSupported", "NOT_SUPPORTED");
    }
}
