// Stand-in for WeChat's open SDK: a request to or from WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public abstract int getType();
}
