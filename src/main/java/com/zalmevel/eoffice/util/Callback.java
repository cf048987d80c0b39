/*
 * Single-method callback that hands a result of type T to its receiver.
 */
package com.zalmevel.eoffice.util;

public interface Callback <T> {
	void onCallback(T result);
}
