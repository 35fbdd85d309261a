package com.gardatia.plugins.linkedin;

/**
 * Two separate completion callbacks; each one signals that a single task has finished.
 */
public interface OnTaskCompleted{
    void onCompletedProfileLoad();
    void onCompletedFollowingCompany();
}
