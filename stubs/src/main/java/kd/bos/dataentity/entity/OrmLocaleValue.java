// Stand-in for the platform's kd.bos.dataentity.entity.OrmLocaleValue: a stored multi-language text.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    public OrmLocaleValue(String value) {
        super(value);
    }

    public int size() {
        return getLocaleValue() == null ? 0 : 1;
    }
}
