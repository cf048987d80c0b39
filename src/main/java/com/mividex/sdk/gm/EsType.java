package com.mividex.sdk.gm;

/**
 * A value the key library writes back to its caller (a handle, a length, a retry count).
 */
public class EsType<T> {
    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
