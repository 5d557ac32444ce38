// Stand-in for the platform's kd.bos.entity.botp.runtime.BeforeDrawOpResult: what the source list of a draw is opened with.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class BeforeDrawOpResult extends ConvertOperationResult {

    private String drawFilter;
    private final List<String> drawSelectedEntity = new ArrayList<>();
    private Long srcMainOrgId;

    /** The rule's source condition as a serialized QFilter, null if the rule has none. */
    public String getDrawFilter() {
        return drawFilter;
    }

    public void setDrawFilter(String drawFilter) {
        this.drawFilter = drawFilter;
    }

    /** The source entries the rule converts from. */
    public List<String> getDrawSelectedEntity() {
        return drawSelectedEntity;
    }

    /** The source main org matching the target page's org, null if the rule does not map it. */
    public Long getSrcMainOrgId() {
        return srcMainOrgId;
    }

    public void setSrcMainOrgId(Long srcMainOrgId) {
        this.srcMainOrgId = srcMainOrgId;
    }
}
