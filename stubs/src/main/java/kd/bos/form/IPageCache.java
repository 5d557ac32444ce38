// Stand-in for the platform's kd.bos.form.IPageCache: string values kept for one page.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {

    void put(String key, String value);

    String get(String key);

    Map<String, String> getAll();
}
