// Stand-in for WeChat's open SDK (no registry serves it) and for WeChat, a billing service that is
// not here: it checks the installed com.tencent.mm package and answers every payment unpaid.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {

    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    public static final int MIN_SUPPORTED_VERSION = 1000;
    public static final String EXTRA_REQ_TYPE = "wxapi_req_type";
    static final String EXTRA_ERR_CODE = "wxapi_err_code";

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            public boolean registerApp(String appId) {
                // The app id is ignored and true is always returned, whereas the real SDK
                // registers the app with WeChat.
                return true;
            }

            public boolean isWXAppInstalled() {
                return wechatVersion() >= 0;
            }

            public boolean isWXAppSupportAPI() {
                return wechatVersion() >= MIN_SUPPORTED_VERSION;
            }

            private int wechatVersion() {
                try {
                    return context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    return -1;
                }
            }

            // WeChat hands its answer, here always "cancelled", to the app's wxapi.WXPayEntryActivity
            public boolean sendReq(BaseReq req) {
                Log.i("WXAPI", "sendReq type=" + req.getType());
                Intent answer = new Intent().putExtra(EXTRA_ERR_CODE, BaseResp.ERR_USER_CANCEL);
                answer.setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
                // Nothing opens the WeChat app here, unlike the real SDK's sendReq; the answer
                // goes straight back to the app.
                context.startActivity(answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }

            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent.hasExtra(EXTRA_ERR_CODE)) {
                    BaseResp resp = new BaseResp();
                    resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
                    handler.onResp(resp);
                } else if (intent.hasExtra(EXTRA_REQ_TYPE)) {
                    final int type = intent.getIntExtra(EXTRA_REQ_TYPE, 0);
                    handler.onReq(new BaseReq() {
                        public int getType() {
                            return type;
                        }
                    });
                } else {
                    return false;
                }
                return true;
            }
        };
    }
}
