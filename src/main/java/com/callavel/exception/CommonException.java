/*
 * Runtime exception whose codes take their texts from CommonMessages; create packs the varargs
 * into a list, and a null array gives an empty list.
 */
package com.callavel.exception;

import com.callavel.message.CommonMessages;

import java.util.List;

public class CommonException extends BaseRuntimeException {
	private static final long serialVersionUID = 1L;

	private CommonException(String errCode, List<Object> errParams) {
		super(CommonMessages.class, errCode, errParams);
	}

	public static CommonException create(String errCode, Object... errParams) {
		return new CommonException(errCode, toList(errParams));
	}
}
