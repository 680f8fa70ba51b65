// Stand-in for the platform's transaction handle (the real platform is not here): SQL runs in autocommit, the handle keeps the rollback mark.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final String name;
    private final String propagation;
    private boolean rollback;
    private boolean closed;

    TXHandle(String name, String propagation) {
        this.name = name;
        this.propagation = propagation;
    }

    public String getName() {
        return name;
    }

    public String getPropagation() {
        return propagation;
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
