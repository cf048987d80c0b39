/*
 * Single-method callback that delivers a result of type T, with the same shape as Callback.
 */
package com.zalmevel.eoffice.util;

public interface CallbackEoffice <T> {
    void onCallback(T result);
}
