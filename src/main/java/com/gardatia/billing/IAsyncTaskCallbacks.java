/*
 * Listener contract for task lifecycle events; ParamCallback adds a finish variant that carries a
 * typed result.
 */
package com.gardatia.billing;

public interface IAsyncTaskCallbacks {
    void onTaskStart(boolean showProgress);
    void onTaskProgressUpdate(int value);
    void onTaskFinish();
    void onTaskCancelled();

    public interface ParamCallback<T> extends IAsyncTaskCallbacks {
        void onTaskFinish(T object);

    }
}
