/*
 * Robolectric tests that launch MainActivity through StartActivity, as the launcher would, and
 * then drive the platform WebView inside the X5 WebView by calling its installed client callbacks
 * directly instead of loading real pages. Each test checks a visible effect: spinner and error
 * view visibility, the exact sequence passed to loadUrl, the WebView's top margin, intercepted
 * requests, back key handling and resume behaviour. The LoadedUrls shadow, registered in @Config,
 * records every loadUrl call, and the helper accessors all go through the current activity field,
 * so open() retargets them.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 从桌面入口启动，页面事件经X5 WebView里的系统WebView送入 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.LoadedUrls.class)
public class MainActivityTest {
    /**
     * Home address whose page start shifts the WebView up by 43dp.
     */
    private static final String HOME = "https://m.beibei.com/";
    /**
     * Ordinary page that gets no header shift and no extra script.
     */
    private static final String PAGE = "http://shop.example/mobile/goods.php";

    /** 记下系统WebView加载的每个地址 */
    @Implements(android.webkit.WebView.class)
    public static class LoadedUrls extends ShadowWebView {
        /**
         * Holds both page loads and injected script strings in call order, so tests clear it right
         * before the step they check.
         */
        final List<String> urls = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            // Without this call, getLastLoadedUrl in launch and links would not see the address.
            super.loadUrl(url);
        }
    }

    private Intent started;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Starts from the package's launch intent so that StartActivity's extra is really exercised,
     * then opens the intent that StartActivity fired.
     */
    @Before
    public void startFromLauncher() {
        Context context = RuntimeEnvironment.getApplication();
        Intent entry = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, entry).setup().get();
        assertTrue(start.isFinishing());
        started = shadowOf(start).getNextStartedActivity();
        open(started);
    }

    /**
     * setup() runs the full create-to-resume cycle; the controller and activity fields are
     * replaced, so later helpers act on the new activity.
     */
    private void open(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private WebView web() {
        return activity.findViewById(R.id.webview);
    }

    /**
     * The cast expects the X5 view to wrap a platform WebView, which every helper below relies on
     * to reach the shadow and the clients.
     */
    private android.webkit.WebView system() {
        return (android.webkit.WebView) web().getView();
    }

    private LoadedUrls shadow() {
        return (LoadedUrls) Shadow.extract(system());
    }

    private WebViewClient client() {
        return shadow().getWebViewClient();
    }

    /**
     * Takes View visibility constants; for example shows(View.GONE, View.VISIBLE) means the
     * spinner is hidden and the error view is shown.
     */
    private void shows(int spinner, int error) {
        assertEquals(spinner, activity.findViewById(R.id.spin_kit).getVisibility());
        assertEquals(error, activity.findViewById(R.id.net_error).getVisibility());
    }

    /**
     * The margin is read right after onPageStarted, so the test relies on MainActivity setting the
     * header offset when a page starts.
     */
    private int topMargin(String page) {
        client().onPageStarted(system(), page, null);
        return ((ViewGroup.MarginLayoutParams) web().getLayoutParams()).topMargin;
    }

    @Test
    public void launch() {
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Contants.url, shadow().getLastLoadedUrl());
        assertTrue(system().getSettings().getJavaScriptEnabled());
        assertTrue(system().getSettings().getDomStorageEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spin_kit).getVisibility());
    }

    @Test
    public void loading() {
        // The states are preset to the opposite values, so the asserts prove that the callbacks
        // set them.
        activity.findViewById(R.id.spin_kit).setVisibility(View.GONE);
        activity.findViewById(R.id.net_error).setVisibility(View.VISIBLE);
        client().onPageStarted(system(), PAGE, null);
        shows(View.VISIBLE, View.GONE);
        client().onPageFinished(system(), PAGE);
        shows(View.GONE, View.GONE);
    }

    @Test
    public void pageTidying() {
        List<String> scripts = new ArrayList<>(Arrays.asList(activity.hideGroupNavItemByJs(), activity.hideBottomBarItemByJs(),
                activity.hideAgreementByJs(), activity.hideContainerBottomBarItemByJs(), activity.hideAppBarByJs()));
        // Dropping the loads from setup leaves only this finish's loads to compare; the list
        // comparison checks order as well.
        shadow().urls.clear();
        client().onPageFinished(system(), PAGE);
        assertEquals(scripts, shadow().urls);
        shadow().urls.clear();
        client().onPageFinished(system(), "https://m.beibei.com/n/packages/packages.html");
        // The packages page gets a sixth script after the five common ones.
        scripts.add(activity.hideImageSortTagsByJs());
        assertEquals(scripts, shadow().urls);
        shadow().urls.clear();
        client().onPageFinished(system(), "https://m.beibei.com/trade/cart.html");
        // The cart page gets the cart login text script in that sixth place instead of the image
        // sort one.
        scripts.set(5, activity.setCartLoginTextByJs());
        assertEquals(scripts, shadow().urls);
    }

    @Test
    public void homeHeader() {
        // HOME and index.html are both shifted up by dip2px(43f), while PAGE stays at 0.
        assertEquals(-activity.dip2px(43f), topMargin(HOME));
        assertEquals(0, topMargin(PAGE));
        assertEquals(-activity.dip2px(43f), topMargin("https://m.beibei.com/index.html"));
    }

    @Test
    public void links() {
        // An http link is consumed and loaded in the same WebView, and no activity is started.
        assertTrue(client().shouldOverrideUrlLoading(system(), PAGE));
        assertEquals(PAGE, shadow().getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client().shouldOverrideUrlLoading(system(), "tel:10086"));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(Uri.parse("tel:10086"), out.getData());
        // The tel link also sends the WebView back to Contants.url.
        assertEquals(Contants.url, shadow().getLastLoadedUrl());
        assertFalse(shadow().wasClearHistoryCalled());
        // clearHistory is posted with a delay, so it has not run until the main looper is
        // advanced; 500 ms is enough for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadow().wasClearHistoryCalled());
    }

    @Test
    public void networkError() {
        client().onPageStarted(system(), PAGE, null);
        // Once an error arrives, the following onPageFinished must not hide the error view.
        client().onReceivedError(system(), -2, "net::ERR", PAGE);
        shows(View.GONE, View.VISIBLE);
        client().onPageFinished(system(), PAGE);
        shows(View.GONE, View.VISIBLE);
        shadow().urls.clear();
        // A click reloads only the failed page, as the single recorded load.
        activity.findViewById(R.id.net_error).performClick();
        assertEquals(Arrays.asList(PAGE), shadow().urls);

        client().onPageStarted(system(), HOME, null);
        // An error title alone also switches to the error state.
        shadow().getWebChromeClient().onReceivedTitle(system(), "网页无法打开");
        shows(View.GONE, View.VISIBLE);
    }

    private android.webkit.WebResourceResponse request(String url) {
        // The proxy answers getUrl with the given address, false for boolean methods and null for
        // the rest, which is all the client reads here.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getUrl") ? Uri.parse(url) : method.getReturnType() == boolean.class ? false : null);
        return client().shouldInterceptRequest(system(), request);
    }

    @Test
    public void blockedImages() {
        // Only the listed file names get a substitute response; another name with the same 64x64
        // suffix gets null, so the size suffix alone does not decide.
        assertNotNull(request("https://img.example/606a68c53691e850_64x64.png"));
        assertNotNull(request("https://img.example/4be905a3889d5bbd_750x88.jpg"));
        assertNull(request("https://img.example/other_64x64.png"));
    }

    private boolean key(int code) {
        return activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void backKey() {
        client().onPageStarted(system(), PAGE, null);
        shadow().setCanGoBack(true);
        // With history, back calls goBack once and is consumed; the volume key is not consumed.
        assertTrue(key(KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadow().getGoBackInvocations());
        assertFalse(key(KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(activity.isFinishing());

        client().onPageStarted(system(), Contants.url + "?m=category", null);
        // On this page, back finishes the activity even though canGoBack is still true, and the
        // goBack count stays at 1.
        assertTrue(key(KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadow().getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyClosesWithoutHistory() {
        client().onPageStarted(system(), PAGE, null);
        shadow().setCanGoBack(false);
        assertTrue(key(KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gotoqqResume() {
        topMargin(HOME);
        controller.pause().resume();
        // Without the extra, resuming keeps HOME's -43dp offset.
        assertEquals(-activity.dip2px(43f), ((RelativeLayout.LayoutParams) web().getLayoutParams()).topMargin);

        // This puts the extra on the shared started intent and builds a new activity.
        open(started.putExtra("gotoqq", true));
        topMargin(HOME);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) web().getLayoutParams();
        // A nonzero bottom margin proves that resume resets it as well.
        lp.bottomMargin = 5;
        controller.pause().resume();
        assertEquals(0, lp.topMargin);
        assertEquals(0, lp.bottomMargin);
    }

    @Test
    public void qqBrowserViewHidden() {
        TextView view = new TextView(activity);
        view.setText("QQ浏览器");
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        // The view is hidden on a pass of the main looper, not by addView itself, hence the idle()
        // call.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view.getVisibility());
    }
}
