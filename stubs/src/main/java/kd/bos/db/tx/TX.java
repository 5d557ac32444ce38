// Stand-in for the platform's kd.bos.db.tx.TX: opens transaction scopes.
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
