// Stand-in for the platform's kd.bos.org.model.OrgTreeParam: which view, which node, whether disabled orgs count.
package kd.bos.org.model;

public class OrgTreeParam {

    private Long orgViewId;
    private Long id;
    private boolean includeDisable = true;

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isIncludeDisable() {
        return includeDisable;
    }

    public void setIncludeDisable(boolean includeDisable) {
        this.includeDisable = includeDisable;
    }
}
