package task;

import java.util.HashMap;
import java.util.Map;

/**
 * The download tasks, by download URL, and the click id of each ad, by its key. Used on the main
 * thread.
 */
public class TaskManager {

    private static final TaskManager INSTANCE = new TaskManager();

    private final Map<String, PackageTask> tasks = new HashMap<>();
    private final Map<String, String> clickIds = new HashMap<>();

    public static TaskManager getInstance() {
        return INSTANCE;
    }

    public Map<String, PackageTask> getTasks() {
        return tasks;
    }

    public void setClickId(String adKey, String clickId) {
        clickIds.put(adKey, clickId);
    }

    public String getClickId(String adKey) {
        return clickIds.get(adKey);
    }
}
