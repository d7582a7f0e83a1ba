/*
 * Static logger that writes to Android logcat, filtered by one global level, and forwards info and
 * error messages to NeloLog. Each public method checks the current level before calling log, which
 * formats a throwable's stack trace below the message. NeloLog forwarding in i and e happens
 * regardless of the level. The variants that take a throwable skip NeloLog when
 * NetworkErrorCheckUtils reports a no-connection error. w and d never forward.
 */
package com.linecorp.toss.support;

import android.util.Log;

import com.linecorp.toss.support.util.NetworkErrorCheckUtils;
import com.nhncorp.nelo2.android.NeloLog;

public class TossLog {

    private TossLog() {

    }

    private static final String LOG_FORMAT = "%1$s\n%2$s";

    public enum LogLevel {

        VERBOSE(Log.VERBOSE),
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARN(Log.WARN),
        ERROR(Log.ERROR),
        FATAL(Log.ASSERT),
        /**
         * Integer.MAX_VALUE is above every Android priority, so NONE suppresses all logcat output.
         */
        NONE(Integer.MAX_VALUE);

        private int level;

        private LogLevel(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }

        /**
         * True when this threshold is at or below the target's priority. For example, with the
         * threshold at WARN (5), DEBUG (3) fails because 5 <= 3 is false, while ERROR (6) passes.
         */
        public boolean isLoggable(LogLevel target) {
            return this.level <= target.level;
        }

    }

    /**
     * The threshold is shared by all callers. setLevel changes it for the whole process.
     */
    private static LogLevel level = LogLevel.DEBUG;

    public static boolean isDebug() {
        // These checks test exact equality, so isDebug is false when the level is VERBOSE, even
        // though debug messages are still logged.
        return (level == LogLevel.DEBUG);
    }

    public static boolean isInfo() {
        return (level == LogLevel.INFO);
    }

    public static boolean isWarn() {
        return (level == LogLevel.WARN);
    }

    public static boolean isError() {
        return (level == LogLevel.ERROR);
    }

    public static boolean isFatal() {
        return (level == LogLevel.FATAL);
    }

    public static boolean isNone() {
        return (level == LogLevel.NONE);
    }

    public static LogLevel getLevel() {
        return level;
    }

    public static void setLevel(LogLevel level) {
        TossLog.level = level;
    }

    public static void d(String tag, String msg) {
        if (level.isLoggable(LogLevel.DEBUG)) {
            log(LogLevel.DEBUG.getLevel(), tag, null, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (level.isLoggable(LogLevel.INFO)) {
            log(LogLevel.INFO.getLevel(), tag, null, msg);
        }
        // Sent to NeloLog even when the logcat threshold filters the message out.
        NeloLog.info(tag, msg);
    }

    public static void i(String tag, String msg, Throwable ex) {
        if (level.isLoggable(LogLevel.INFO)) {
            log(LogLevel.INFO.getLevel(), tag, ex, msg);
        }
        // A throwable judged to be a no-connection network error still goes to logcat but is not
        // sent to NeloLog.
        if(!NetworkErrorCheckUtils.isNoConnectNetworkError(ex)){
            NeloLog.info(ex, tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (level.isLoggable(LogLevel.WARN)) {
            log(LogLevel.WARN.getLevel(), tag, null, msg);
        }
    }

    public static void w(String tag, String msg, Throwable ex) {
        if (level.isLoggable(LogLevel.WARN)) {
            log(LogLevel.WARN.getLevel(), tag, ex, msg);
        }
    }

    public static void e(String tag, String msg, Throwable ex) {
        if (level.isLoggable(LogLevel.ERROR)) {
            log(LogLevel.ERROR.getLevel(), tag, ex, msg);
        }
        if(!NetworkErrorCheckUtils.isNoConnectNetworkError(ex)){
            NeloLog.error(ex, tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (level.isLoggable(LogLevel.ERROR)) {
            log(LogLevel.ERROR.getLevel(), tag, null, msg);
        }
        // Unlike the throwable variant, this overload forwards to NeloLog without any
        // network-error check.
        NeloLog.error(tag, msg);
    }

    private static void log(int priority, String tag, Throwable ex, String message) {

        String log = message;
        if (ex != null) {
            // With a throwable and a null message, the throwable's own message becomes the title.
            // The title and the stack trace are joined by a newline through LOG_FORMAT.
            String title = (message == null) ? ex.getMessage() : message;
            String body = android.util.Log.getStackTraceString(ex);
            log = String.format(LOG_FORMAT, title, body);
        }

        android.util.Log.println(priority, tag, log);
    }

}
