/*
 * Receives callbacks from the WeChat SDK: onCreate passes the launching intent to handleIntent,
 * which calls back onReq or onResp. Both handlers close this screen and start MainActivity again.
 */
package cn.calderio.calderio.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.calderio.calderio.MainActivity;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, null).handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    	req.getType();
    	finish();
        Intent intent = new Intent(WXPayEntryActivity.this, MainActivity.class);
        startActivity(intent);

    }

    @Override
    public void onResp(BaseResp resp) {
        // Only the error code is logged, and the result is not passed on to MainActivity, whose
        // own dialog asks the user instead.
        Log.e("dd", "onPayFinish, errCode = " + resp.errCode);
        Toast.makeText(this, "tests", Toast.LENGTH_LONG).show();
		finish();
        Intent intent = new Intent(WXPayEntryActivity.this, MainActivity.class);
        startActivity(intent);
    }
}
