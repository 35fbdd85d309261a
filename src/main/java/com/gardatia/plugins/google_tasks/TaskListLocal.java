/*
 * A serializable record of a Google Tasks list, with a loader for the lists stored in the
 * "GoogleTasksPlugin" preferences and a package-private Builder that fills a record.
 */
package com.gardatia.plugins.google_tasks;

import android.content.Context;

import com.gardatia.local.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A task list's id and name, as stored in "OWP-GoogleTasks-TaskLists".
 */
public class TaskListLocal implements Serializable {
    public String id;
    public String name;

    /**
     * The stored lists, or an empty list when none are stored or they cannot be read.
     */
    @SuppressWarnings("unchecked")
    static List<TaskListLocal> loadTaskLists(Context context) {
        // The lists are kept as one string made by Utils.ObjectSerializer; a missing key gives
        // null.
        String stored = context.getSharedPreferences("GoogleTasksPlugin", 0).getString("OWP-GoogleTasks-TaskLists", null);
        try {
            return stored == null ? new ArrayList<TaskListLocal>() : (List<TaskListLocal>) Utils.ObjectSerializer.deserialize(stored);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Fills a single instance. build returns that same object, so setter calls made after build
     * still change it.
     */
    static class Builder {
        private final TaskListLocal taskList = new TaskListLocal();

        Builder setId(String id) {
            taskList.id = id;
            return this;
        }

        Builder setName(String name) {
            taskList.name = name;
            return this;
        }

        TaskListLocal build() {
            return taskList;
        }
    }
}
