// Stand-in for the platform's kd.bos.entity.botp.LinkEntityPolicy: the source and target page layouts a rule converts between.
package kd.bos.entity.botp;

public class LinkEntityPolicy {

    private final String sourceLayout;
    private final String targetLayout;

    public LinkEntityPolicy(String sourceLayout, String targetLayout) {
        this.sourceLayout = sourceLayout;
        this.targetLayout = targetLayout;
    }

    public String getSourceLayout() {
        return sourceLayout;
    }

    public String getTargetLayout() {
        return targetLayout;
    }
}
