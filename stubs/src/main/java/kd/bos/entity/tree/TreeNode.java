// Stand-in for the platform's kd.bos.entity.tree.TreeNode: a tree node with a text id.
package kd.bos.entity.tree;

public class TreeNode {

    private final String id;

    public TreeNode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
