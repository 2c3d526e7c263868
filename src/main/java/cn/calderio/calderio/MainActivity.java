/*
 * Hosts the portal site in a WebView with a four-tab bar beneath it, and keeps a login token in
 * private shared preferences. onCreate builds the UI through init, starts an update check, and
 * then fetches a fresh token on a background thread. init loads the home page with whatever token
 * was saved earlier, so the fetched token only affects later loads. The WebViewClient looks at
 * each navigation: pay links become a WeChat pay request, token links update the saved token, and
 * all other links load normally. Tab clicks swap pages or open dialogs, and Back walks the WebView
 * history before it offers to exit.
 */
package cn.calderio.calderio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {

    /**
     * Created in onCreate before any page can navigate; the pay branch registers the app on it
     * again for every pay link.
     */
    IWXAPI msgApi;
    WebView webView;
    RadioGroup myTabRg;
    RadioButton homeRB;
    RadioButton userRB;
    RadioButton phoneRB;
    RadioButton moreRB;
    /**
     * Written by the fetch thread, and holds the trimmed response body of the most recent fetch.
     */
    String tokenfromurl = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        init();
        UpdateManager manager = new UpdateManager(this);
        manager.checkUpdate();

        msgApi = WXAPIFactory.createWXAPI(this, null);
        // Network I/O is not allowed on the Android main thread, so the token fetch runs on its
        // own thread, alongside the home page load that init has already started.
        Runnable getToken = new Runnable() {
            @Override
            public void run() {
                //访问网络操作
                getTokenfromUrl();
            }
        };
        new Thread(getToken).start();
    }

    /**
     * Sends the stored token as the query string and reads the whole response body, joining its
     * lines with newlines. The trimmed body replaces the stored token only when it is non-empty,
     * so an empty response or a failed connection keeps the previous token. An IOException in the
     * middle of reading keeps whatever lines arrived before it.
     */
    protected void getTokenfromUrl() {
        String httpUri = "http://portal.example/login/GetToken?" + getTokenString();
        String result = "";
        URL url = null;
        HttpURLConnection urlConn = null;
        try {
            url = new URL(httpUri);
            urlConn = (HttpURLConnection) url.openConnection();
            // Only the connect phase is bounded to 10 seconds here, and no read timeout is set.
            urlConn.setConnectTimeout(10000);
            urlConn.connect();
            InputStream in = urlConn.getInputStream();
            InputStreamReader isr = new InputStreamReader(in);
            BufferedReader buffer = new BufferedReader(isr);
            String inputLine = null;
            while ((inputLine = buffer.readLine()) != null) {
                result += inputLine + "\n";
            }
            buffer.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on failure, so the connection is released even when reading
            // throws.
            if (urlConn != null) urlConn.disconnect();
        }
        tokenfromurl = result.trim();
        if (!tokenfromurl.isEmpty()) {
            saveTokenString(tokenfromurl);
        }
    }

    private void init() {
        webView = findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // WeChat pay links are always kept out of the WebView
                boolean isInterceptUrl = true;
                // Handled entirely inside the app. A URL with fewer than three '?'-separated parts
                // produces an empty map, and the navigation is then dropped without paying.
                if (url.contains("weixinapppay")) {
                    Map map = analysisWeiXinAppPayUrl(url);
                    if (map.size() == 0)
                        return true;
                    msgApi.registerApp("YOUR_WX_APP_ID");
                    if (!msgApi.isWXAppInstalled()) {
                        Toast.makeText(MainActivity.this, "未安装微信无法支付", Toast.LENGTH_LONG).show();
                    } else {
                        if (!msgApi.isWXAppSupportAPI()) {
                            Toast.makeText(MainActivity.this, "微信版本太低，请升级微信版本", Toast.LENGTH_LONG).show();
                        } else {
                            // Expects the parsed map to hold partnerId, prepayId, nonceStr,
                            // timeStamp, sign and url; the app id and package value are fixed
                            // rather than taken from the link.
                            PayReq request = new PayReq();
                            request.appId = "YOUR_WX_APP_ID";
                            request.partnerId = map.get("partnerId").toString();
                            request.prepayId = map.get("prepayId").toString();
                            request.packageValue = "Sign=WXPay";
                            request.nonceStr = map.get("nonceStr").toString();
                            request.timeStamp = map.get("timeStamp").toString();
                            request.sign = map.get("sign").toString();
                            msgApi.sendReq(request);
                            payResultDialog(map.get("url").toString());
                        }
                    }
                }else if (url.contains("token")){
                    String[] tokenInfos = url.split("[?]");
                    if (tokenInfos.length > 1){
                        saveTokenString(tokenInfos[1]);
                    }
                    isInterceptUrl = false;
                }else {
                    isInterceptUrl = false;
                }
                return isInterceptUrl;
            }
        });
        // Enabled before the first loadUrl, so the initial page runs its scripts.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("http://portal.example/home/main?" + getTokenString());
        // setImageSize assigns the four tab fields, so it must run before setListener and the
        // highlight below, which use those fields.
        setImageSize();
        setListener();
        homeRB.setBackgroundResource(R.color.calderioColorSelect);
    }

    /**
     * Returns the saved token, or an empty string when none has been stored, which leaves the
     * query part of the built URLs empty.
     */
    private String getTokenString() {
        SharedPreferences preferences = getSharedPreferences("data", MODE_PRIVATE);
        return preferences.getString("tokenString", "");
    }

    private void saveTokenString(String tokenString) {
        SharedPreferences preferences = getSharedPreferences("data", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("tokenString", tokenString);
        // commit writes synchronously; it is reached from both the fetch thread and the WebView
        // callback.
        editor.commit();
    }

    /**
     * Splits the URL on '?'. Part 1 holds '&'-separated key=value pairs, and part 2 is attached
     * again to the 'url' value. For 'h/weixinapppay?partnerId=1&url=/pay/done?x=1' the parts are
     * 'h/weixinapppay', 'partnerId=1&url=/pay/done' and 'x=1', which gives partnerId=1 and
     * url=/pay/done?x=1. Parts after the third are ignored, and a repeated key keeps its last
     * value.
     */
    private Map analysisWeiXinAppPayUrl(String url) {
        Map<String, String> argsMaps = new HashMap<String, String>();
        String[] urlInfos = url.split("[?]");
        if (urlInfos.length >= 3) {
            String[] argsInfos = urlInfos[1].split("&");
            for (int i = 0; i < argsInfos.length; i++) {
                // Only the text between the first and second '=' is kept as the value.
                String[] args = argsInfos[i].split("=");
                if (args[0].equalsIgnoreCase("url")) {
                    argsMaps.put(args[0], args[1] + "?" + urlInfos[2]);
                } else {
                    argsMaps.put(args[0], args[1]);
                }
            }
        }
        return argsMaps;
    }

    private void setListener() {
        myTabRg = findViewById(R.id.tab_menu);
        View.OnClickListener tabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A RadioButton becomes checked before its click listener runs, so the checked id
                // here is the tab that was just tapped.
                switch (myTabRg.getCheckedRadioButtonId()) {
                    case R.id.rb_home:
                        // Unlike the first load in init, no token query is appended here.
                        webView.loadUrl("http://portal.example/home/main");
                        setRadioButtonDefaultColor();
                        homeRB.setBackgroundResource(R.color.calderioColorSelect);
                        // loadUrl returns before the new page is committed, so the history is
                        // cleared a second later to drop the pages left behind; Back from a tab's
                        // root page then reaches the exit dialog.
                        webView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                    webView.clearHistory();
                            }
                        }, 1000);
                        break;
                    case R.id.rb_user:
                        setRadioButtonDefaultColor();
                        webView.loadUrl("http://portal.example/userinfo/userinfo");
                        userRB.setBackgroundResource(R.color.calderioColorSelect);
                        webView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                    webView.clearHistory();
                            }
                        }, 1000);
                        break;
                    case R.id.rb_phone:
                        setRadioButtonDefaultColor();
                        phoneRB.setBackgroundResource(R.color.calderioColorSelect);
                        phoneDialog();
                        // This tab loads no page, so the history is cleared at once.
                        webView.clearHistory();
                        break;
                    case R.id.rb_more:
                        setRadioButtonDefaultColor();
                        moreRB.setBackgroundResource(R.color.calderioColorSelect);
                        Toast.makeText(MainActivity.this, "暂无公告", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
        userRB.setOnClickListener(tabClickListener);
        homeRB.setOnClickListener(tabClickListener);
        phoneRB.setOnClickListener(tabClickListener);
        moreRB.setOnClickListener(tabClickListener);
    }

    private void setRadioButtonDefaultColor() {
        homeRB.setBackgroundResource(R.color.calderioColor);
        phoneRB.setBackgroundResource(R.color.calderioColor);
        userRB.setBackgroundResource(R.color.calderioColor);
        moreRB.setBackgroundResource(R.color.calderioColor);
    }

    private void callPhone() {
        Intent intent = new Intent(Intent.ACTION_CALL);
        // ACTION_CALL dials without a further prompt and needs the CALL_PHONE permission;
        // phoneDialog provides the confirmation step.
        Uri data = Uri.parse("tel:0000-00000000");
        intent.setData(data);
        startActivity(intent);
    }

    protected void phoneDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确认拨打0000-00000000？");
        builder.setTitle("拨打客服电话");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callPhone();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * The outcome is chosen by the user, not read from the SDK; only the success button loads the
     * return page.
     */
    protected void payResultDialog(final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("支付成功？");
        builder.setTitle("支付结果");
        builder.setPositiveButton("成功", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                payResult(url);
            }
        });

        builder.setNegativeButton("失败", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    protected void payResult(String url) {
        webView.loadUrl("http://portal.example" + url);
    }

    private void setImageSize()
    {
        Resources res=getResources();
        // setCompoundDrawables draws nothing without bounds, so each icon is forced to 75x75
        // pixels whatever its intrinsic size.
        int reSize=75;
        homeRB = findViewById(R.id.rb_home);
        Drawable drawable=res.getDrawable(R.mipmap.home);
        drawable.setBounds(0, 0, reSize,reSize);
        homeRB.setCompoundDrawables(null, drawable, null, null);

        phoneRB = findViewById(R.id.rb_phone);
        drawable=res.getDrawable(R.mipmap.cell_phone);
        drawable.setBounds(0, 0, reSize,reSize);
        phoneRB.setCompoundDrawables(null, drawable, null, null);

        userRB = findViewById(R.id.rb_user);
        drawable=res.getDrawable(R.mipmap.user_info);
        drawable.setBounds(0, 0, reSize,reSize);
        userRB.setCompoundDrawables(null, drawable, null, null);

        moreRB = findViewById(R.id.rb_more);
        drawable=res.getDrawable(R.mipmap.more);
        drawable.setBounds(0, 0, reSize,reSize);
        moreRB.setCompoundDrawables(null, drawable, null, null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both branches consume Back: it goes back in the WebView history when it can, and
        // otherwise asks before leaving. Other keys keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            else
            {
                exitDialog();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定退出？");
        builder.setTitle("退出程序");
        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Ends the whole process rather than only finishing this activity.
                System.exit(0);
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
