// Stand-in for the platform's kd.bos.servicehelper.org.model.OrgViewTypeEnum: the org view types (tree types) the library names.
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {

    IS_BANKROLL("08");

    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }
}
