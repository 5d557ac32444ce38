// Stand-in for the platform's kd.bos.entity.datamodel.ListSelectedRowCollection: the bills picked in a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;
}
