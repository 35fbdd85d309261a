// Stand-in for the Google Tasks REST API v1 on 127.0.0.1: the task lists and tasks the run gives it.
package stubs.google;

import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;
import com.google.api.services.tasks.model.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TasksServer extends GoogleApiServer {
    private final Map<TaskList, List<Task>> lists = new LinkedHashMap<>();

    public TasksServer(String token) throws IOException {
        super(token);
    }

    public synchronized void addList(String id, String title) {
        lists.put(new TaskList().setId(id).setTitle(title), new ArrayList<Task>());
    }

    /** Adds a task to the end of a list added before; parents come before their children. */
    public synchronized void addTask(String listId, Task task) {
        for (Map.Entry<TaskList, List<Task>> e : lists.entrySet()) {
            if (e.getKey().getId().equals(listId)) {
                e.getValue().add(task);
            }
        }
    }

    @Override
    protected synchronized Object answer(String[] path, Map<String, List<String>> query) throws HttpError {
        // tasks/v1/users/@me/lists or tasks/v1/lists/{tasklist}/tasks
        if (path.length == 5 && path[2].equals("users") && path[3].equals("@me") && path[4].equals("lists")) {
            // All lists come back in one page, where tasklists.list pages them by maxResults and
            // pageToken.
            return new TaskLists().setItems(new ArrayList<>(lists.keySet()));
        }
        if (path.length == 5 && path[2].equals("lists") && path[4].equals("tasks")) {
            for (Map.Entry<TaskList, List<Task>> e : lists.entrySet()) {
                if (e.getKey().getId().equals(path[3])) {
                    // One page of maxResults tasks (the API's default is 20), the rest behind nextPageToken.
                    int start = intParam(query, "pageToken", 0);
                    int max = intParam(query, "maxResults", 20);
                    int end = Math.min(e.getValue().size(), start + max);
                    // Filters such as showCompleted, showHidden and updatedMin are ignored, so
                    // every task of the list is paged.
                    Tasks page = new Tasks().setItems(new ArrayList<>(e.getValue().subList(Math.min(start, end), end)));
                    return end < e.getValue().size() ? page.setNextPageToken(String.valueOf(end)) : page;
                }
            }
        }
        throw new HttpError(404, "Not Found");
    }
}
