// Stand-in for the platform's kd.bos.entity.LinkSetElement: the tracker table and link tables of an entity.
package kd.bos.entity;

import java.util.List;

public class LinkSetElement {

    private final String trackerTable;
    private final List<LinkSetItemElement> items;

    public LinkSetElement(String trackerTable, List<LinkSetItemElement> items) {
        this.trackerTable = trackerTable;
        this.items = items;
    }

    public String getTrackerTable() {
        return trackerTable;
    }

    public List<LinkSetItemElement> getItems() {
        return items;
    }
}
