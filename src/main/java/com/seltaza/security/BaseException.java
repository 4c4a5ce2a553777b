/*
 * Checked exception whose message is a bare error code, matched by callers through getMessage.
 */
package com.seltaza.security;

public class BaseException extends Exception {
	private static final long serialVersionUID = 1L;

	// 错误码即异常信息, 如 "30003"
	public BaseException(String code) {
		super(code);
	}
}
