// Stand-in for the platform's kd.bos.entity.LinkSetItemElement: the link table of a target entity.
package kd.bos.entity;

public class LinkSetItemElement {

    private final String tableName;

    public LinkSetItemElement(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
