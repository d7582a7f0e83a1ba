package com.linecorp.toss.support.cursor;

/**
 * Cursor Template에서 문제가 생겼을 경우 throw 할 Exception 정의 클래스
 */
public class CursorException extends RuntimeException {

	private static final long serialVersionUID = -4631536339509316903L;

	/**
	 * Unchecked, so DAO callers are not forced to catch it. CursorTemplate closes the cursor
	 * before this exception is thrown.
	 */
	public CursorException(String msg) {
		super(msg);
	}

	public CursorException(String msg, Throwable t) {
		super(msg, t);
	}

}
