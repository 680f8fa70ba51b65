// Stand-in for the platform's transaction handle (the real platform is not here): SQL runs in autocommit and the ORM store in memory, so nothing is undone; the handle keeps its rollback mark.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final String name;
    private boolean rollback;

    TXHandle(String name) {
        this.name = name;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            System.err.println("TX " + name + " closed marked for rollback (the stand-in keeps what was written)");
        }
    }
}
