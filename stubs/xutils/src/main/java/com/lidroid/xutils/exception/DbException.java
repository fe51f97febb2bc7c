// Stands in for xUtils 2 (com.lidroid.xutils), written from how this app calls it.
package com.lidroid.xutils.exception;

/**
 * A failed database call: an SQL error (then the cause) or an entity the call cannot handle.
 */
public class DbException extends Exception {

	private static final long serialVersionUID = 1L;

	public DbException(String msg) {
		super(msg);
	}

	public DbException(Throwable cause) {
		super(cause);
	}
}
