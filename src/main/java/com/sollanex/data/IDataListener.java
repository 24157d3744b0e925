/*
 * Callback contract with two handlers: one takes an untyped message list, the other an error
 * string.
 */
package com.sollanex.data;

import java.util.List;

public interface IDataListener {
    //对消息的处理
    public void onMessage(List messages);
    //对错误的处理
    public void onError(String errors);
}
