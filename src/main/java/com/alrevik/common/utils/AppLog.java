/*
 * Static logging front end over android.util.Log. Each public method first calls isLoggable, which
 * needs debug mode from AppEnvironment plus the level and domain bits in logMask. It then joins
 * the arguments into one string and cuts it into chunks of at most MAX_LOG_LINE_LENGTH characters.
 * Each chunk is written under a domain tag, prefixed with the calling class, method and line. Any
 * Throwable raised while logging is swallowed, so a logging call never throws to its caller.
 */
package com.alrevik.common.utils;

import android.util.Log;

import com.alrevik.common.AppEnvironment;

public final class AppLog {
    /**
     * Levels and domains are distinct bits of one int, so a mask can hold any mix of them and each
     * test is a bitwise AND.
     */
    public static final int LOG_NONE = 0; // logging disabled
    public static final int LOG_LEVEL_ERROR = (1 << 0); // errors (e.g. exceptional situations that can be handled)
    public static final int LOG_LEVEL_WARNING = (1 << 1); // warnings
    public static final int LOG_LEVEL_INFO = (1 << 2); // info level
    public static final int LOG_LEVEL_DEBUG = (1 << 3); // debug level
    public static final int LOG_LEVEL_VERBOSE = (1 << 4); // trace/verbose level
    public static final int LOG_DOMAIN_UI = (1 << 5); // activity/ui events
    public static final int LOG_DOMAIN_HTTP = (1 << 6); // HTTP rq/rs
    public static final int LOG_DOMAIN_CONTROLLER = (1 << 7); // Controller events
    public static final int LOG_DOMAIN_DATABASE = (1 << 8); // Database events
    public static final int LOG_DOMAIN_BT = (1 << 9); // BT events
    public static final int LOG_DOMAIN_PARSER = (1 << 10); // Parsers events
    public static final int LOG_DOMAIN_NETWORK = (1 << 11); // Network events

    public static final int MAX_LOG_LINE_LENGTH = 2 * 1024;

    /**
     * logMask is set only in the static block below; nothing in this class changes it afterwards.
     */
    private static int logMask = LOG_NONE;

    static {
        // Every level and domain bit is switched on. For any single constant passed as level or
        // domain the mask test passes, and output then depends on debug mode alone.
        logMask |= LOG_LEVEL_ERROR;
        logMask |= LOG_LEVEL_WARNING;
        logMask |= LOG_LEVEL_INFO;
        logMask |= LOG_LEVEL_DEBUG;
        logMask |= LOG_LEVEL_VERBOSE;
        logMask |= LOG_DOMAIN_UI;
        logMask |= LOG_DOMAIN_HTTP;
        logMask |= LOG_DOMAIN_CONTROLLER;
        logMask |= LOG_DOMAIN_DATABASE;
        logMask |= LOG_DOMAIN_BT;
        logMask |= LOG_DOMAIN_PARSER;
        logMask |= LOG_DOMAIN_NETWORK;
    }

    /**
     * Both ANDs must be non-zero. A domain argument with no bit in the mask, e.g. 0, suppresses
     * the line even in debug mode.
     */
    private static boolean isLoggable(int logLevelTag, int logDomainTag) {
        boolean result = AppEnvironment.isDebugMode() && ((logMask & logLevelTag) > 0) && ((logMask & logDomainTag) > 0);
        return result;
    }

    /**
     * Only a value equal to one domain constant gets a suffix. Anything else, such as an OR of two
     * domains or a level constant, gets the bare name.
     */
    private static String getTag(int logDomainTag) {
        String appName = "Kestrel";
        switch (logDomainTag) {
            case LOG_DOMAIN_UI:
                return appName + ".UI";
            case LOG_DOMAIN_HTTP:
                return appName + ".HTTP";
            case LOG_DOMAIN_CONTROLLER:
                return appName + ".CONTROLLER";
            case LOG_DOMAIN_DATABASE:
                return appName + ".DATABASE";
            case LOG_DOMAIN_BT:
                return appName + ".BT";
            case LOG_DOMAIN_PARSER:
                return appName + ".PARSER";
            case LOG_DOMAIN_NETWORK:
                return appName + ".NETWORK";
            default:
                return appName;
        }
    }

    public static void verbose(int domain, Object... messages) {
        if (isLoggable(LOG_LEVEL_VERBOSE, domain)) {
            try {
                // Verbose lines start with the word trace; the other levels pass no prefix.
                String[] allMessages = buildMessages("trace", messages);
                for (String msg : allMessages) {
                    String tag = getTag(domain);
                    // currentCaller is called directly from the public method, which is what its
                    // fixed stack index relies on.
                    Log.v(tag, formatLocation(currentCaller(), msg));
                }
            } catch (Throwable ignore) {
                // ignore all exceptions
            }
        }
    }

    public static void debug(int domain, Object... messages) {
        if (isLoggable(LOG_LEVEL_DEBUG, domain)) {
            try {
                String[] allMessages = buildMessages(null, messages);
                for (String msg : allMessages) {
                    String tag = getTag(domain);
                    Log.d(tag, formatLocation(currentCaller(), msg));
                }
            } catch (Throwable ignore) {
                // ignore all exceptions
            }
        }
    }

    public static void error(int domain, Object... messages) {
        if (isLoggable(LOG_LEVEL_ERROR, domain)) {
            try {
                String[] allMessages = buildMessages(null, messages);
                for (String msg : allMessages) {
                    String tag = getTag(domain);
                    Log.e(tag, formatLocation(currentCaller(), msg));
                }
            } catch (Throwable ignore) {
                // ignore all exceptions
            }
        }
    }

    public static void exception(int domain, Throwable exception, Object... messages) {
        if (isLoggable(LOG_LEVEL_ERROR, domain)) {
            try {
                String[] allMessages = buildMessages(null, messages);
                for (String msg : allMessages) {
                    String tag = getTag(domain);
                    // The throwable is passed with every chunk, so a message split into three
                    // chunks logs its stack trace three times.
                    Log.e(tag, formatLocation(currentCaller(), msg), exception);
                }
            } catch (Throwable ignore) {
                // ignore all exceptions
            }
        }
    }

    public static void warning(int domain, Object... messages) {
        if (isLoggable(LOG_LEVEL_WARNING, domain)) {
            try {
                String[] allMessages = buildMessages(null, messages);
                for (String msg : allMessages) {
                    String tag = getTag(domain);
                    Log.w(tag, formatLocation(currentCaller(), msg));
                }
            } catch (Throwable ignore) {
                // ignore all exceptions
            }
        }
    }

    /**
     * Appends every element followed by a comma, e.g. {a, b} gives "[a,b,]"; null elements print
     * as null.
     */
    public static<T> String arrayToString(T[] elements) {
        StringBuilder sb = new StringBuilder();
        if (elements == null) {
            sb.append("null");
        } else {
            sb.append('[');
            for (T element : elements) {
                sb.append(element).append(',');
            }
            sb.append(']');
        }
        return sb.toString();
    }

    private static String formatLocation(StackTraceElement caller, String msg) {
        StringBuilder sb = new StringBuilder();
        String className = caller.getClassName();
        int dotIndex = className.lastIndexOf('.');
        if (dotIndex > 0) {
            className = className.substring(dotIndex + 1);
        }
        sb.append(className).append('.');
        sb.append(caller.getMethodName()).append(':').append(caller.getLineNumber());
        if (msg != null) {
            sb.append(' ').append(msg);
        }
        return sb.toString();
    }

    private static StackTraceElement currentCaller() {
        // This is a fixed index into the current thread's stack. It skips the frames of the stack
        // query, this method and the public logging method, so calling currentCaller one level
        // deeper or shallower reports the wrong frame.
        StackTraceElement executedFrom = Thread.currentThread().getStackTrace()[4];
        return executedFrom;
    }

    /**
     * Arguments are joined by single spaces after the optional prefix. Null arguments become
     * "null", Object[] arguments go through arrayToString, and a null varargs array leaves only
     * the prefix.
     */
    private static String[] buildMessages(String initialMessage, Object... messages) {
        StringBuilder sb = new StringBuilder();
        if (initialMessage != null) {
            sb.append(initialMessage);
        }
        if (messages != null) {
            for (Object msg : messages) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                if (msg instanceof Object[]) {
                    sb.append(arrayToString((Object[]) msg));
                } else {
                    sb.append(msg != null ? msg.toString() : "null");
                }
            }
        }
        String joinedMessage = sb.toString();
        // The chunk count is length / MAX_LOG_LINE_LENGTH + 1. For example, 4500 characters give 3
        // chunks of 2048, 2048 and 404, and an empty string still gives one empty chunk.
        int messagesCount = (joinedMessage.length() / MAX_LOG_LINE_LENGTH) + 1;
        String[] result = new String[messagesCount];
        for (int i = 0; i < result.length; i++) {
            result[i] = joinedMessage.substring(i * MAX_LOG_LINE_LENGTH, Math.min((i + 1) * MAX_LOG_LINE_LENGTH, joinedMessage.length()));
        }
        return result;
    }
}
