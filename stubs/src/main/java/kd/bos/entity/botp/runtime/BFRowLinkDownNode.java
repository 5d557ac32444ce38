// Stand-in for the platform's kd.bos.entity.botp.runtime.BFRowLinkDownNode: a bill and the bills made from it, down the chain.
package kd.bos.entity.botp.runtime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BFRowLinkDownNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final BFRowId rowId;
    private final List<BFRowLinkDownNode> childNodes = new ArrayList<>();

    public BFRowLinkDownNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    public List<BFRowLinkDownNode> getChildNodes() {
        return childNodes;
    }

    /** Every node below this one, at any depth. */
    public List<BFRowLinkDownNode> findAllChildNodes() {
        List<BFRowLinkDownNode> all = new ArrayList<>();
        for (BFRowLinkDownNode child : childNodes) {
            all.add(child);
            all.addAll(child.findAllChildNodes());
        }
        return all;
    }
}
