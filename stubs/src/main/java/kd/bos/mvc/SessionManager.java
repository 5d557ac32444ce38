// Stand-in for the platform's kd.bos.mvc.SessionManager: the open pages of the session, by page id.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getViewNoPlugin(String pageId) {
        return views.get(pageId);
    }

    /** Registers an opened page (done by each new view). */
    public void put(IFormView view) {
        views.put(view.getPageId(), view);
    }
}
