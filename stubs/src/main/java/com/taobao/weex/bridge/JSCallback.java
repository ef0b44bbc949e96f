/*
 * Stand-in for the uni-app / Weex host's JSCallback: a JavaScript function handed to a module.
 * invoke answers once; invokeAndKeepAlive answers and keeps the function for further answers.
 */
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
