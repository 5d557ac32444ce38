// Stand-in for the platform's kd.bos.entity.filter.FilterScheme: a saved filter scheme, its content as JSON.
package kd.bos.entity.filter;

public class FilterScheme {

    private String id;
    private String scheme;

    public void setId(String id) {
        this.id = id;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }
}
