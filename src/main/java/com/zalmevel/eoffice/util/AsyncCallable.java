/*
 * An operation that reports its result to one callback and any exception to another.
 */
package com.zalmevel.eoffice.util;

public interface AsyncCallable <T> {
	void call(CallbackEoffice<T> callback, CallbackEoffice<Exception> error);
}
