/*
 * Robolectric tests that drive MainActivity and WXPayEntryActivity against PortalStub, a local
 * server that answers the portal's token and version requests through the JVM proxy settings. Each
 * test gets a fresh stub in startPortal and stops it in stopPortal. Helpers start the activity and
 * wait for its background threads, then read the WebView client's link handling, the last loaded
 * URL, the tab highlight, the latest dialog and the next started activity. The SharedPreferences
 * file named data carries the token from one start to the next. The payment tests install a fake
 * WeChat package of a chosen version, so the WXAPIFactory stub's installed and version checks pass
 * or fail on demand.
 */
package cn.calderio.calderio;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.RadioButton;

import cn.calderio.calderio.wxapi.WXPayEntryActivity;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.time.Duration;
import java.util.Set;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * PortalStub returns this as the update address, and onlyANewerVersionIsOffered expects it as
     * the data of the view intent.
     */
    static final String APK = "http://portal.example/app/calderio-2.apk";
    static final String PAY = "http://portal.example/pay/weixinapppay?partnerId=1900&prepayId=wx42"
            + "&nonceStr=n5&timeStamp=1700&sign=S1G&url=/order/result?id=5";
    PortalStub portal;

    @Before
    public void startPortal() throws Exception {
        // Publishing versionCode 1 keeps the update dialog away; onlyANewerVersionIsOffered shows
        // that publishing 2 brings the dialog up.
        portal = new PortalStub(1, APK);
        portal.useAsProxy();
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    static SharedPreferences data() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("data", 0);
    }

    static MainActivity start() throws InterruptedException {
        // Taking a snapshot of the threads before setup means only threads started during setup
        // are joined, such as UpdateManager's version check; "Thread-" is the default name of an
        // unnamed Thread.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Thread thread : Thread.getAllStackTraces().keySet()) { // what MainActivity started
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                // Each thread gets at most 20 seconds, so a stalled request cannot hold the test
                // forever.
                thread.join(20000);
            }
        }
        // Runs what the joined threads posted to the main looper, such as the update dialog,
        // before the activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static boolean follow(MainActivity activity, String link) {
        // Returns true when the WebView client handles the link itself instead of letting the
        // WebView load it; the tests expect false for token links and ordinary pages, and true for
        // pay links.
        return shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, link);
    }

    static String loaded(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    static boolean lit(RadioButton tab) {
        return ((ColorDrawable) tab.getBackground()).getColor() == tab.getContext().getColor(R.color.calderioColorSelect);
    }

    static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null both when no dialog has appeared and when the latest one has been dismissed,
        // so tests can assert that nothing is showing.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    static void press(int button) {
        // Needs a dialog to exist; idling afterwards runs whatever the button's handler posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String started(android.app.Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Formats the intent as "action data component", for example "android.intent.action.CALL
        // tel:0000-00000000 null" for an implicit call. Each call takes the intent off the queue.
        return intent == null ? null : intent.getAction() + " " + intent.getDataString() + " " + intent.getComponent();
    }

    /**
     * A wechatVersion of 0 leaves WeChat uninstalled; any positive value installs the package with
     * that versionCode. The link must be taken by the WebView client.
     */
    static MainActivity pay(int wechatVersion, String link) throws Exception {
        MainActivity activity = start();
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = WXAPIFactory.WECHAT_PACKAGE;
        wechat.versionCode = wechatVersion;
        if (wechatVersion > 0) shadowOf(activity.getPackageManager()).installPackage(wechat);
        assertTrue(follow(activity, link));
        return activity;
    }

    @Test
    public void startLoadsHomeWithSavedToken() throws Exception {
        // commit writes synchronously, so the token is stored before the activity starts.
        data().edit().putString("tokenString", "token=a").commit();
        MainActivity a = start();
        assertEquals("http://portal.example/home/main?token=a", loaded(a));
        for (RadioButton tab : new RadioButton[] {a.homeRB, a.userRB, a.phoneRB, a.moreRB}) {
            assertEquals(tab == a.homeRB, lit(tab));
            assertNotNull(tab.getCompoundDrawables()[1]);
        }
    }

    @Test
    public void tokenFromPortalIsSavedAndStaysWithoutPortal() throws Exception {
        start();
        String token = data().getString("tokenString", "");
        assertTrue(token.startsWith("token="));
        // The second start reuses the saved token, and the stub hands the same token back because
        // it issued it.
        assertEquals("http://portal.example/home/main?" + token, loaded(start()));
        // With the portal gone, the token fetch fails, and the saved token must survive unchanged.
        portal.stop();
        start();
        assertEquals(token, data().getString("tokenString", ""));
    }

    @Test
    public void tokenLinkIsSavedAndLoaded() throws Exception {
        MainActivity a = start();
        // Both links are left to the WebView; the query "token=b" of the first is what gets
        // stored.
        assertFalse(follow(a, "http://portal.example/ok?token=b"));
        assertFalse(follow(a, "http://portal.example/news"));
        assertEquals("token=b", data().getString("tokenString", ""));
    }

    @Test
    public void tabsLoadTheirPagesAndMoveTheHighlight() throws Exception {
        MainActivity a = start();
        a.userRB.performClick();
        assertEquals("http://portal.example/userinfo/userinfo", loaded(a));
        assertTrue(lit(a.userRB) && !lit(a.homeRB));
        // The history is cleared only after a delay, so the looper is advanced by one second
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(a.webView).wasClearHistoryCalled());
        a.moreRB.performClick();
        // The more tab loads no page and shows only this toast.
        assertEquals("暂无公告", ShadowToast.getTextOfLatestToast());
        a.homeRB.performClick();
        assertEquals("http://portal.example/home/main", loaded(a));
        assertTrue(lit(a.homeRB) && !lit(a.userRB));
    }

    @Test
    public void phoneTabCallsOnlyWhenConfirmed() throws Exception {
        MainActivity a = start();
        a.phoneRB.performClick();
        assertEquals("确认拨打0000-00000000？", dialog());
        press(BUTTON_NEGATIVE);
        assertNull(started(a));
        a.phoneRB.performClick();
        press(BUTTON_POSITIVE);
        // The component is null because the call intent is implicit.
        assertEquals(Intent.ACTION_CALL + " tel:0000-00000000 null", started(a));
    }

    @Test
    public void payLinkGoesToWeChatAndSuccessLoadsItsUrl() throws Exception {
        // Exactly MIN_SUPPORTED_VERSION passes the stub's isWXAppSupportAPI check.
        MainActivity a = pay(WXAPIFactory.MIN_SUPPORTED_VERSION, PAY);
        assertEquals("支付成功？", dialog());
        // The WXAPIFactory stub's sendReq starts WXPayEntryActivity directly, so this is the next
        // started activity.
        assertTrue(started(a).endsWith(".wxapi.WXPayEntryActivity}"));
        press(BUTTON_POSITIVE);
        assertEquals("http://portal.example/order/result?id=5", loaded(a));
    }

    @Test
    public void payLinkIsDroppedWhenMalformedOrWeChatMissingOrOld() throws Exception {
        // This link lacks prepayId and the other fields, so it is dropped without any toast.
        pay(0, "http://portal.example/pay/weixinapppay?partnerId=1900&url=/order/result");
        assertEquals(0, ShadowToast.shownToastCount());
        pay(0, PAY);
        assertEquals("未安装微信无法支付", ShadowToast.getTextOfLatestToast());
        // One below the minimum counts as installed but too old.
        MainActivity a = pay(WXAPIFactory.MIN_SUPPORTED_VERSION - 1, PAY);
        assertEquals("微信版本太低，请升级微信版本", ShadowToast.getTextOfLatestToast());
        assertNull(dialog());
        assertNull(started(a));
    }

    @Test
    public void weChatsAnswerIsShownAndLeadsBackToMain() throws Exception {
        Intent answer = shadowOf(pay(WXAPIFactory.MIN_SUPPORTED_VERSION, PAY)).getNextStartedActivity();
        // An intent without an error code but with a request type is routed to onReq instead of
        // onResp.
        Intent request = new Intent().putExtra(WXAPIFactory.EXTRA_REQ_TYPE, 1);
        for (Intent intent : new Intent[] {answer, request}) {
            WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, intent).create().get();
            assertTrue(entry.isFinishing());
            assertTrue(started(entry).endsWith(".MainActivity}"));
        }
        // -2 is BaseResp.ERR_USER_CANCEL, the code the stub's sendReq always sends.
        assertEquals("onPayFinish, errCode = -2", ShadowLog.getLogsForTag("dd").get(0).msg);
        assertEquals("tests", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackThenAsksAndCancelKeepsTheApp() throws Exception {
        MainActivity a = start();
        for (boolean history : new boolean[] {true, false}) {
            // In the first round the WebView has history, so back goes back; in the second it has
            // none, so the exit dialog appears.
            shadowOf(a.webView).setCanGoBack(history);
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        // Exactly one goBack, from the first round only.
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        assertEquals("确定退出？", dialog());
        press(BUTTON_NEGATIVE);
        assertNull(dialog());
        assertFalse(a.isFinishing());
    }

    @Test
    public void onlyANewerVersionIsOffered() throws Exception {
        start();
        assertNull(dialog());
        portal.stop();
        // A new stub publishing versionCode 2 replaces the old one. It listens on a new port, so
        // the proxy has to be set again.
        portal = new PortalStub(2, APK);
        portal.useAsProxy();
        MainActivity a = start();
        assertEquals("发现新版本，是否更新？", dialog());
        press(BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW + " " + APK + " null", started(a));
    }
}
