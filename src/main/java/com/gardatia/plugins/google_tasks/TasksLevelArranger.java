/*
 * Turns Google Tasks, fed one at a time, into widget rows that show each task together with the
 * titles of its ancestors. A top-level task becomes its own entry. A subtask is matched against
 * the existing entries and their recorded children, and a copy of the matching entry with the
 * subtask appended is added, so each entry holds a path from a top-level task down. getFormedTask
 * and getNotificationCount both describe the most recently added entry, so callers read them right
 * after each addTask, and both throw on an empty list.
 */
package com.gardatia.plugins.google_tasks;

import android.text.TextUtils;
import android.util.Log;

import com.google.api.services.tasks.model.Task;
import com.gardatia.local.utils.WidgetDataMulti;

import java.util.ArrayList;
import java.util.Date;

public class TasksLevelArranger {
    private final static String LEVEL_SEPARATOR = " / ";
    private final static String TAG = TasksLevelArranger.class.getSimpleName();

    /**
     * One entry per accepted task, in insertion order; earlier entries are never changed.
     */
    private ArrayList<TaskContainer> tasksArray;

    public TasksLevelArranger() {
        tasksArray = new ArrayList<>();
    }

    public void addTask(Task task) {
        if (task != null) {
            if (task.getParent() != null) {
                // Entries are searched oldest first and the search stops at the first one whose
                // own task or any recorded child has the parent id. A subtask whose parent has not
                // been added yet is dropped, so parents must be added before their children.
                for (TaskContainer container : tasksArray) {
                    Log.d(TAG, container.getId());
                    if (container.getId().equals(task.getParent()))  {
                        TaskContainer newLevel = container.clone();
                        newLevel.addChild(new TaskContainer(task));
                        tasksArray.add(newLevel);
                        return;
                    }
                    else {
                        for (TaskContainer child : container.getTaskChildren()) {
                            if (child.getId().equals(task.getParent())) {
                                TaskContainer newLevel = container.clone();
                                newLevel.addChild(new TaskContainer(task));
                                tasksArray.add(newLevel);
                                return;
                            }
                        }
                    }
                }
            } else
                tasksArray.add(new TaskContainer(task));
        }
    }

    public WidgetDataMulti getFormedTask() {
        WidgetDataMulti data = new WidgetDataMulti();

        // An empty arranger throws IndexOutOfBoundsException here.
        TaskContainer lastAddedTask = tasksArray.get(tasksArray.size()-1);

        data.res_str = lastAddedTask.getResStr();

        // Builds the path text, e.g. top "Home" with children "Garden" and "Paint fence" gives
        // "Home / Garden / Paint fence".
        for (TaskContainer child : lastAddedTask.getTaskChildren()) {
            data.res_str += LEVEL_SEPARATOR + child.getResStr();
        }

        data.show_time = 0;
        data.iconResourceName = lastAddedTask.getIconResourceName();
        // This time is the Long.MAX_VALUE that SOWGoogleTasksPlugin.getData tests for undated
        // tasks.
        data.data = lastAddedTask.getTime();

        return data;
    }

    public int getNotificationCount() {
        return tasksArray.get(tasksArray.size()-1).getNotificationCount();
    }

    /**
     * Holds one task and the chain of descendants appended below it. Each addChild overwrites
     * time, icon and count from the new child when that child needs action.
     */
    class TaskContainer {

        private final String id;
        private final Task task;
        private String res_str;
        private int notificationCount;
        private long time;
        private String iconResourceName;
        private ArrayList<TaskContainer> taskChildren;

        TaskContainer(Task task) {
            taskChildren = new ArrayList<>();
            this.id = task.getId();
            this.task = task;
            if (!TextUtils.isEmpty(task.getTitle()))
                res_str = task.getTitle();
            else if (!TextUtils.isEmpty(task.getNotes()))
                res_str = task.getNotes();

            setTime(task);
        }

        public void setTime(Task task) {
            // Only "needsAction" tasks change the fields. An overdue task gets the active icon,
            // the current time and a count of 1; one with a later due date keeps that date; an
            // undated one gets Long.MAX_VALUE. Any other status leaves the fields as they were,
            // which is 0, null and 0 for a new container.
            String status = task.getStatus();
            Date now = new Date();

            if ("needsAction".equals(status)
                    && task.getDue() != null
                    && now.after(new Date(task.getDue().getValue()))) {
                iconResourceName = "mark_listdata_active";
                time = new Date().getTime();
                notificationCount = 1;
            } else if ("needsAction".equals(status)
                    && task.getDue() != null) {
                iconResourceName = "mark_listdata";
                time = task.getDue().getValue();
                notificationCount = 0;
            } else if ("needsAction".equals(status)) {
                iconResourceName = "mark_listdata";
                time = Long.MAX_VALUE;
                notificationCount = 0;
            }
        }

        public boolean addChild(TaskContainer child) {
            // State is recomputed from the child before it is stored, so a child with any other
            // status leaves the earlier values in place.
            setTime(child.task);
            return taskChildren.add(child);
        }

        @Override
        public TaskContainer clone() {
            // The copy rebuilds its state from its own task and gets a new list holding the same
            // child objects, so appending to the copy leaves the original entry's list unchanged.
            TaskContainer container = new TaskContainer(task);
            ArrayList<TaskContainer> taskContainersCopy = new ArrayList<>(taskChildren);
            container.setTaskChildren(taskContainersCopy);
            return container;
        }

        public String getId() {
            return id;
        }

        public ArrayList<TaskContainer> getTaskChildren() {
            return taskChildren;
        }

        public void setTaskChildren(ArrayList<TaskContainer> taskChildren) {
            this.taskChildren = taskChildren;
        }

        public String getResStr() {
            return res_str;
        }

        public long getTime() {
            return time;
        }

        public int getNotificationCount() {
            return notificationCount;
        }

        public String getIconResourceName() {
            return iconResourceName;
        }
    }
}
