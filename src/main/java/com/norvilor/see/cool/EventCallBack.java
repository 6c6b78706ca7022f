/*
 * Generic callback that reports either a typed result or a failure message.
 */
package com.norvilor.see.cool;

public interface EventCallBack<T> {
    public void onSuccess(T t);
    public void onFailure(String msg);
}
