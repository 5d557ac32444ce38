// Stand-in for the platform's kd.bos.form.field.ComboItem: one item a combo field offers.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    private final LocaleString caption;

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return caption;
    }
}
