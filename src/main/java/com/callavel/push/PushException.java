/*
 * Runtime exception for the push module whose coded variants resolve their text through a messages
 * class, PushMessages unless another is given. The static create overloads are the public way to
 * build coded instances: they turn the varargs parameters into a list and may attach a cause. The
 * two public constructors take a ready-made message instead.
 */
package com.callavel.push;

import com.callavel.exception.BaseRuntimeException;
import com.callavel.message.PushMessages;

import java.util.List;

public class PushException extends BaseRuntimeException {
    /**
     * Message bundle used by the coded constructors that take no messages class.
     */
    private static final Class<?> messagesClass = PushMessages.class;
    public PushException(String message) {
        super(message);
    }

    public PushException(String message, Throwable cause) {
        super(message, cause);
    }

    private PushException(String errCode, List<Object> errParams) {
        super(PushException.messagesClass, errCode, errParams);
    }

    private PushException(String errCode, List<Object> errParams, Throwable throwable) {
        super(PushException.messagesClass, errCode, errParams, throwable);
    }

    private PushException(Class<?> messagesClass, String errCode, List<Object> errParams) {
        super(messagesClass, errCode, errParams);
    }

    private PushException(Class<?> messagesClass, String errCode, List<Object> errParams, Throwable throwable) {
        super(messagesClass, errCode, errParams, throwable);
    }

    /**
     * Parameters are passed by position; CallavelConfig.init calls create(e, "CALLAVEL340001",
     * path, e.getMessage()), giving a cause and two parameters.
     */
    public static PushException create(String errCode, Object... errParams) {
        return new PushException(errCode, toList(errParams));
    }

    public static PushException create(Throwable throwable, String errCode, Object... errParams) {
        return new PushException(errCode, toList(errParams), throwable);
    }

    public static PushException create(Class<?> messagesClass, String errCode, Object... errParams) {
        return new PushException(messagesClass, errCode, toList(errParams));
    }

    /**
     * Takes an explicit messages class for codes whose text is not in PushMessages.
     */
    public static PushException create(Throwable throwable, Class<?> messagesClass, String errCode, Object... errParams) {
        return new PushException(messagesClass, errCode, toList(errParams), throwable);
    }
}
