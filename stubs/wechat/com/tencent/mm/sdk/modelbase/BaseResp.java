// Stand-in for WeChat's open SDK: WeChat's answer.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {

    public static final int ERR_USER_CANCEL = -2;

    public int errCode;
}
