/*
 * Stand-in for Android Browser Helper's SessionStore, which no registry here serves: one Custom
 * Tabs session id per task.
 */
package com.google.androidbrowserhelper.trusted;

public class SessionStore {
    public static int makeSessionId(int taskId) {
        return taskId;
    }
}
