// Stand-in for the platform's kd.bos.db.tx.TXHandle: a transaction scope (statements commit at once on H2 here).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}
