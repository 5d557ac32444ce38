// Stand-in for the platform's kd.bos.entity.botp.runtime.BFRowLinkUpNode: a bill and the bills it was made from, up the chain.
package kd.bos.entity.botp.runtime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BFRowLinkUpNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final BFRowId rowId;
    private final List<BFRowLinkUpNode> sourceNodes = new ArrayList<>();

    public BFRowLinkUpNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    public List<BFRowLinkUpNode> getSourceNodes() {
        return sourceNodes;
    }

    /** Every node above this one, at any depth. */
    public List<BFRowLinkUpNode> findAllSourceNodes() {
        List<BFRowLinkUpNode> all = new ArrayList<>();
        for (BFRowLinkUpNode source : sourceNodes) {
            all.add(source);
            all.addAll(source.findAllSourceNodes());
        }
        return all;
    }
}
