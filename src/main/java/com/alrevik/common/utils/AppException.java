/*
 * Unchecked exception that tags a failure with a numeric domain and code plus an optional
 * description, and can carry the throwable it wraps. The setters return the same instance, so a
 * throw site can chain them, e.g. new
 * AppException(e).setDomain(ERROR_DOMAIN_NETWORK).setCode(404). toString renders the domain, its
 * bracketed label, the code and any source or description that is set. Implementing HttpStatus
 * brings its SC_* status constants into scope unqualified.
 */
package com.alrevik.common.utils;

import org.apache.http.HttpStatus;

/**
 * This class is a universal wrapper for application-wide Exceptions.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class AppException extends RuntimeException implements HttpStatus {

    // Domain ids are not contiguous: no constant here uses 9 to 11, and 16 and 17 have no label of
    // their own in toString.
    public static final int ERROR_DOMAIN_APPLICATION = 0;
    public static final int ERROR_DOMAIN_NETWORK = 1;
    public static final int ERROR_DOMAIN_SERVER = 2;
    public static final int ERROR_DOMAIN_FILE_SYSTEM = 3;
    public static final int ERROR_DOMAIN_DATABASE = 4;
    public static final int ERROR_DOMAIN_PARSER = 5;
    public static final int ERROR_DOMAIN_IMAGE = 6;
    public static final int ERROR_DOMAIN_AUTH = 7;
    public static final int ERROR_DOMAIN_CONFIG = 8;
    public static final int ERROR_DOMAIN_SERVER_PROTOCOL = 12;
    public static final int ERROR_DOMAIN_WEB_CLIENT = 13;
    public static final int ERROR_DOMAIN_BUSINESS_LOGIC = 14;
    public static final int ERROR_DOMAIN_INAPP_BILLING = 15;
    public static final int ERROR_DOMAIN_PROTOCOL_VK = 16;
    public static final int ERROR_DOMAIN_SD_CARD = 17;

    public static final int ERROR_CODE_NON_MARKET_APP_SECURITY_ERROR = 16772833;

    // With no setter called, the domain is the application domain and the code is -1.
    private int domain = ERROR_DOMAIN_APPLICATION; // default
    private int code = -1;
    private String description;
    private String source;
    // The throwable is kept in this field instead of being passed to RuntimeException, so
    // getCause() does not return it and it must be read with getWrappedThrowable(). Because the
    // field is transient, it is null after the exception is serialized and read back.
    private transient Throwable cause;

    public AppException() {
    }

    public AppException(final Throwable throwable) {
        cause = throwable;
    }

    // Each setter overwrites its field and returns this, so the last call in a chain wins.
    public final AppException setDomain(int domainId) {
        domain = domainId;
        return this;
    }

    public final AppException setCode(int errorCode) {
        code = errorCode;
        return this;
    }

    public final AppException setDescription(String descr) {
        description = descr;
        return this;
    }

    public final int getDomain() {
        return domain;
    }

    public final int getCode() {
        return code;
    }

    public final Throwable getWrappedThrowable() {
        return cause;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(AppException.class.getSimpleName()).append(" (domain:").append(domain);
        // Case order does not matter in a switch. Any domain without a case, here 0, 16, 17 or an
        // unknown value, takes the default label.
        switch (domain) {
            default:
                sb.append("[application]");
                break;
            case ERROR_DOMAIN_NETWORK:
                sb.append("[network]");
                break;
            case ERROR_DOMAIN_SERVER:
                sb.append("[server]");
                break;
            case ERROR_DOMAIN_FILE_SYSTEM:
                sb.append("[filesystem]");
                break;
            case ERROR_DOMAIN_DATABASE:
                sb.append("[database]");
                break;
            case ERROR_DOMAIN_PARSER:
                sb.append("[parser]");
                break;
            case ERROR_DOMAIN_IMAGE:
                sb.append("[image]");
                break;
            case ERROR_DOMAIN_AUTH:
                sb.append("[auth]");
                break;
            case ERROR_DOMAIN_CONFIG:
                sb.append("[config]");
                break;
            case ERROR_DOMAIN_SERVER_PROTOCOL:
                sb.append("[protocol_registration]");
                break;
            case ERROR_DOMAIN_WEB_CLIENT:
                sb.append("[web client]");
                break;
            case ERROR_DOMAIN_BUSINESS_LOGIC:
                sb.append("[businesslogic]");
                break;
            case ERROR_DOMAIN_INAPP_BILLING:
                sb.append("[inappbilling]");
                break;
        }
        sb.append(", code:").append(code);
        if (source != null) {
            sb.append(", source:").append(source);
        }
        if (description != null) {
            sb.append(", descr:").append(description);
        }
        // Throwable's own toString follows the closing parenthesis. No constructor sets a message,
        // so it adds only the class name, e.g. "AppException (domain:1[network],
        // code:404)com.alrevik.common.utils.AppException".
        sb.append(')').append(super.toString());
        return sb.toString();
    }
}
