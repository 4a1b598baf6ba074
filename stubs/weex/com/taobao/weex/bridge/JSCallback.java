// Stand-in for the Weex SDK, which no registry here serves: a JavaScript callback.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
