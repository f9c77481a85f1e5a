package com.drabedex.android.songsEnglish.proguard;

/**
 * Told when a ServerTask ends: the id the task was created with and its result code
 * (task.AsyncUpdate: 1 success, 0 refused by the server, 5 error, 6 nothing new, 7 no network).
 */
public interface TaskCallback {
    void onTaskResult(int taskId, int resultCode);
}
