/*
 * Process-wide VIEW/SHARE switch kept in one static field that starts as VIEW. changeCurrentMode
 * logs and replaces the value, and the other methods only read it.
 */
package com.linecorp.toss.ui;

import com.linecorp.toss.support.TossLog;

public enum ViewMode {
    VIEW, SHARE;

    private static ViewMode currentMode = VIEW;

    public static void changeCurrentMode(ViewMode mode) {
        String logD = "ViewMode change to : "+mode;
        TossLog.d("VIEW_MODE", logD);
        currentMode = mode;
    }
    public static ViewMode getCurrentMode() {
        return currentMode;
    }
    public static boolean isViewMode() {
        return VIEW == currentMode;
    }
    public static boolean isShareMode() {
        return SHARE == currentMode;
    }
}
