/*
 * Unchecked exception that carries an integer status code alongside its message, so callers need
 * no throws clause.
 */
package com.pg.exception;

public class ParacloudBackupException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public ParacloudBackupException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
