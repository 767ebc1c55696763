/*
 * Formats varargs into one message and writes it to logcat, to a daily file, or both, according to
 * a single shared Builder that every call reads. The public level methods only choose DEBUG or
 * INFO before handing over to print. print decides the outputs, finds the calling class on the
 * stack for the tag and the optional header, and wraps the text in a border. Setters on builder()
 * apply to all later calls, and there is no separate build step.
 */
package cn.zaltalor.sdk.wiiauth.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK 日志。builder() 返回全局配置，设置立即生效；关闭 logEnabled 时什么都不输出。
 * Levels are android.util.Log's (2 = VERBOSE ... 6 = ERROR); the filters drop lower levels.
 */
public class Logger {
    /**
     * The only Builder instance, since the Builder constructor is private.
     */
    private static final Builder CONFIG = new Builder();

    private Logger() {
    }

    public static Builder builder() {
        return CONFIG;
    }

    public static void log(Object... contents) {
        print(Log.DEBUG, contents);
    }

    public static void d(Object... contents) {
        print(Log.DEBUG, contents);
    }

    public static void debug(Object... contents) {
        print(Log.DEBUG, contents);
    }

    public static void i(Object... contents) {
        print(Log.INFO, contents);
    }

    public static void logMessage(Object... contents) {
        print(Log.INFO, contents);
    }

    public static void logResult(Object... contents) {
        print(Log.INFO, contents);
    }

    private static void print(int level, Object... contents) {
        Builder config = CONFIG;
        if (!config.logEnabled) {
            return;
        }
        // Example: with consoleFilter set to Log.INFO (4), a d() call at DEBUG (3) skips logcat.
        boolean toConsole = config.consoleEnabled && level >= config.consoleFilter;
        // An empty dir, which is the default and what setDir(null) stores, turns file output off
        // even when it is enabled.
        boolean toFile = config.logToFileEnabled && level >= config.fileFilter && !config.dir.isEmpty();
        if (!toConsole && !toFile) {
            return;
        }

        // A fresh Throwable's trace starts in this method, and frames of Logger itself are skipped
        // to reach the first outside caller. The loop stops at the last frame, so the index stays
        // in range.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        int caller = 0;
        while (caller < stack.length - 1 && Logger.class.getName().equals(stack[caller].getClassName())) {
            caller++;
        }
        String tag = config.globalTag;
        if (!config.singleTagEnabled) {
            String className = stack[caller].getClassName();
            // Example: globalTag "Logger" and a caller class ending in .AuthUtil give the tag
            // "Logger-AuthUtil".
            tag = tag + "-" + className.substring(className.lastIndexOf('.') + 1);
        }

        StringBuilder body = new StringBuilder();
        if (config.logHeadEnabled) {
            body.append(Thread.currentThread().getName());
            // Prints at least one frame even if stackDepth is 0 or negative, and never goes past
            // the end of the trace: depth 3 from caller 2 shows frames 2 to 4.
            for (int i = caller; i < Math.min(stack.length, caller + Math.max(1, config.stackDepth)); i++) {
                body.append("\n").append(stack[i]);
            }
            body.append("\n");
        }
        // A null array comes from a call such as log((Object[]) null); single null elements print
        // as "null" through append.
        if (contents == null) {
            body.append("null");
        } else {
            for (int i = 0; i < contents.length; i++) {
                // Elements are joined by one space, so d("id", 7) gives "id 7".
                body.append(i == 0 ? "" : " ").append(contents[i]);
            }
        }
        String message = body.toString();
        if (config.borderEnabled) {
            // Every line, including the header lines, gets the "│ " prefix inside the box.
            message = "┌────────────────────────\n│ " + message.replace("\n", "\n│ ")
                    + "\n└────────────────────────";
        }

        if (toConsole) {
            // Log.println keeps the chosen level, so logcat filters see DEBUG or INFO.
            Log.println(level, tag, message);
        }
        if (toFile) {
            String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
            // One file per day and prefix, such as log-<yyyy-MM-dd>.txt in dir; records are
            // appended, never overwritten.
            File file = new File(config.dir, config.filePrefix + "-" + day + ".txt");
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(time + " " + tag + " " + message + "\n");
            } catch (IOException e) {
                // Write failures go to logcat at ERROR regardless of the filters and are not
                // rethrown.
                Log.e(config.globalTag, "log to file failed: " + e.getMessage());
            }
        }
    }

    /**
     * 日志配置。
     */
    public static class Builder {
        private boolean logEnabled = true;
        private boolean consoleEnabled = true;
        private String globalTag = "Logger";
        private boolean logHeadEnabled = true;
        private boolean logToFileEnabled = false;
        private String dir = "";
        private String filePrefix = "log";
        private boolean borderEnabled = true;
        private boolean singleTagEnabled = true;
        /**
         * VERBOSE is the lowest level, so by default nothing is filtered.
         */
        private int consoleFilter = Log.VERBOSE;
        private int fileFilter = Log.VERBOSE;
        private int stackDepth = 1;

        private Builder() {
        }

        public Builder setLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public Builder setConsoleEnabled(boolean consoleEnabled) {
            this.consoleEnabled = consoleEnabled;
            return this;
        }

        public Builder setGlobalTag(String globalTag) {
            this.globalTag = globalTag;
            return this;
        }

        public Builder setLogHeadEnabled(boolean logHeadEnabled) {
            this.logHeadEnabled = logHeadEnabled;
            return this;
        }

        public Builder setLogToFileEnabled(boolean logToFileEnabled) {
            this.logToFileEnabled = logToFileEnabled;
            return this;
        }

        public Builder setDir(String dir) {
            // Null is stored as "", which disables file output in print.
            this.dir = dir == null ? "" : dir;
            return this;
        }

        public Builder setFilePrefix(String filePrefix) {
            this.filePrefix = filePrefix;
            return this;
        }

        public Builder setBorderEnabled(boolean borderEnabled) {
            this.borderEnabled = borderEnabled;
            return this;
        }

        public Builder setSingleTagEnabled(boolean singleTagEnabled) {
            this.singleTagEnabled = singleTagEnabled;
            return this;
        }

        public Builder setConsoleFilter(int consoleFilter) {
            this.consoleFilter = consoleFilter;
            return this;
        }

        public Builder setFileFilter(int fileFilter) {
            this.fileFilter = fileFilter;
            return this;
        }

        public Builder setStackDepth(int stackDepth) {
            this.stackDepth = stackDepth;
            return this;
        }

        @Override
        public String toString() {
            return "Logger{logEnabled=" + logEnabled
                    + ", consoleEnabled=" + consoleEnabled
                    + ", globalTag=" + globalTag
                    + ", logHeadEnabled=" + logHeadEnabled
                    + ", logToFileEnabled=" + logToFileEnabled
                    + ", dir=" + dir
                    + ", filePrefix=" + filePrefix
                    + ", borderEnabled=" + borderEnabled
                    + ", singleTagEnabled=" + singleTagEnabled
                    + ", consoleFilter=" + consoleFilter
                    + ", fileFilter=" + fileFilter
                    + ", stackDepth=" + stackDepth + "}";
        }
    }
}
