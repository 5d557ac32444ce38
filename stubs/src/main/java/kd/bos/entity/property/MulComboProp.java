// Stand-in for the platform's kd.bos.entity.property.MulComboProp: a multi-select combo (value ",a,b,").
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public class MulComboProp extends ComboProp {

    public MulComboProp(String name, String column, List<ValueMapItem> comboItems) {
        super(name, "mulcombo", column, comboItems);
    }
}
