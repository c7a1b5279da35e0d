/*
 * Hosts a full-screen X5 WebView that opens the URL passed in the launching intent, shows a
 * spinner while pages load and shows an error panel when a load fails. The page-start callback
 * records the current URL and shifts the WebView up on two home pages. The page-finish callback
 * injects JavaScript that hides parts of the loaded page. The recorded url field is read later by
 * the back-key handler to choose between closing the activity and stepping back in web history.
 * net_err is set by the error callback and read when the page finishes, so those two callbacks
 * share it for each load.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

public class MainActivity extends Activity {
    private WebView webView;
    private WebChromeClient webChromeClient;
    private WebSettings webSettings;
    private SpinKitView spin_kit;
    private RelativeLayout net_error;
    private boolean gotoqq=false;//判断是否是从qq来的
    /**
     * Last URL reported by onPageStarted or onPageFinished. It stays empty until the first page
     * starts, so none of onKeyDown's root-page checks match before then.
     */
    private String url="";
    /**
     * Cleared at every onPageStarted and set by onReceivedError, so onPageFinished shows the retry
     * panel only for an error during the current load.
     */
    private boolean net_err=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
         // Read before MyWeb runs so that onResume can see it. It defaults to false when the extra
         // is absent.
         gotoqq = getIntent().getBooleanExtra("gotoqq", false);
         webView = findViewById(R.id.webview);
         net_error= findViewById(R.id.net_error);
         spin_kit = findViewById(R.id.spin_kit);
        // Without a url extra this passes null, which MyWeb hands directly to loadUrl.
        MyWeb(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only when launched with the gotoqq extra, both margins are reset to zero on every
        // resume, undoing a negative top margin that onPageStarted set on a home page.
        if (gotoqq){
            try {
                ((RelativeLayout.LayoutParams)webView.getLayoutParams()).topMargin = 0;
                ((RelativeLayout.LayoutParams)webView.getLayoutParams()).bottomMargin=0;
            } catch (Exception e) {
                // A failure here leaves the margins as they were and only logs the stack trace.
                e.printStackTrace();
            }

        }
    }

    /**
     * dp转 成 px
     */
    public   int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 43dp at density 2.75 gives
        // 118.25 + 0.5 = 118.75, which truncates to 118.
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * 配置WebView并加载页面
     */
    private void MyWeb(final String url_top) {
        webChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                // When the page title equals this fixed error title, the error panel replaces the
                // spinner even if onReceivedError never fired.
                if ("网页无法打开".equals(title)){
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                }
                super.onReceivedTitle(webView, title);
            }
        };
        webView.setWebChromeClient(webChromeClient);
        webSettings = webView.getSettings();//设置WebView属性，能够执行Javascript脚本
        // Later calls win over earlier ones, so this false is replaced by the
        // setLoadWithOverviewMode(true) further down, and the repeated zoom, wide-viewport and DOM
        // storage calls change nothing.
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);//去掉缩放按钮
        webView.requestFocus();
        webView.setFocusable(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSavePassword(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webView.getSettings().setUseWideViewPort(true);
        webView.setDrawingCacheEnabled(true);
        //布局变化时隐藏带有"QQ浏览器"文字的视图
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ArrayList<View> outView = new ArrayList<>();
                // This walks the whole decor view tree on every layout change. Only the first
                // match is hidden, so a second view with the same text stays visible.
                getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器", View.FIND_VIEWS_WITH_TEXT);
                if (outView.size() > 0) {
                    outView.get(0).setVisibility(View.GONE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Log.e("ssssssss","shouldOverrideUrlLoading");
                // Every https URL also starts with "http", so both kinds are loaded in this same
                // WebView.
                if ( url.startsWith("http") ||  url.startsWith("https")){
                    webView.loadUrl(url);
                }else {
                    //非http链接交给外部应用打开，并回到初始页面
                    try {
                        Log.e("ssssssss","clearHistory");
                        // Any other scheme goes to whichever app handles ACTION_VIEW. If no app
                        // does, startActivity throws, and the catch skips reloading the start page
                        // and clearing history.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        webView.loadUrl(url_top);
                        // Clearing is posted 500 ms later on the main thread, after the start page
                        // load has been issued, so back from the start page does not return to the
                        // page that held the link.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                webView.clearHistory();
                            }
                        },500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Returning true in both branches tells the WebView that this method has handled
                // the navigation itself.
                return true;
            }



            @Override
            public void onPageStarted(WebView webView, String pageUrl, Bitmap bitmap) {
                super.onPageStarted(webView, pageUrl, bitmap);
                url=pageUrl;//在页面开始加载的时候记录url，在url为首页的时候给webview重新设置大小
                Log.e("ssssssss",pageUrl);
                spin_kit.setVisibility(View.VISIBLE);
                net_error.setVisibility(View.GONE);
                net_err=false;
                // On the two exact home URLs the WebView gets a top margin of minus 43dp, so its
                // top band sits above the parent's edge. Every other page gets a zero margin.
                if (pageUrl.equals("https://m.beibei.com/") ||pageUrl.equals("https://m.beibei.com/index.html")){
                    // A new params object replaces the old one, so the bottom margin and any
                    // layout rules reset to defaults on every page start.
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    lp.topMargin = -dip2px(43f);
                    webView.setLayoutParams(lp);
                } else{
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    lp.topMargin = 0;
                    webView.setLayoutParams(lp);
                }
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                Log.e("ssssssss","onReceivedError");
                super.onReceivedError(webView, errorCode, description, failingUrl);
                spin_kit.setVisibility(View.GONE);
                net_error.setVisibility(View.VISIBLE);
                net_err=true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                String requestUrl = webResourceRequest.getUrl().toString();
                // Requests whose URL contains either of these two image names get an empty
                // response, so those images never load. All other requests get default handling.
                if (requestUrl.contains("606a68c53691e850_64x64.png")|| requestUrl.contains("/4be905a3889d5bbd_750x88.jpg")) {
                    return new WebResourceResponse();
                }
                return super.shouldInterceptRequest(webView, webResourceRequest);
            }

            @Override
            public void onPageFinished(WebView webView, String pageUrl) {
                Log.e("ssssssss", "onPageFinished");
                super.onPageFinished(webView, pageUrl);
                url = pageUrl;
                Log.e("sss",url);
                // Each javascript: URL runs as a separate script in the page. If a selector finds
                // nothing, that script fails on its own and the scripts after it still run.
                webView.loadUrl(hideGroupNavItemByJs());
                webView.loadUrl(hideBottomBarItemByJs());
                webView.loadUrl(hideAgreementByJs());
                webView.loadUrl(hideContainerBottomBarItemByJs());
                webView.loadUrl(hideAppBarByJs());
                // Page-specific scripts run only on an exact URL match, so a query string or
                // fragment skips them.
                if (pageUrl.equals("https://m.beibei.com/n/packages/packages.html")){
                    webView.loadUrl(hideImageSortTagsByJs());
                }
                if (pageUrl.equals("https://m.beibei.com/trade/cart.html")){
                    webView.loadUrl(setCartLoginTextByJs());
                }
                if (net_err){
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    // The listener reloads the URL that failed. It is set again on every failed
                    // finish, replacing the earlier listener.
                    net_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webView.loadUrl(pageUrl);
                            Log.e("ssssssss","重新记载网页:"+pageUrl);
                        }
                    });
                }else {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.GONE);
                }
            }
        });
        // The first load starts only after both clients are attached, so its callbacks reach the
        // handlers above.
        webView.loadUrl(url_top);
    }
    public String hideGroupNavItemByJs() {
        // Hides the third li (index 2) inside the first element carrying both group-nav classes.
        // If that element is missing, querySelector returns null and the script stops with an
        // error.
        return "javascript:(function() { var lis = document.querySelector('.group-nav.J-group-nav').getElementsByTagName('li')[2];lis.style.display=\"none\";})()";
    }
    public String hideBottomBarItemByJs() {
        return "javascript:(function() { var lis = document.getElementById('J_bottombar').getElementsByTagName('li')[2];lis.style.display=\"none\";})()";
    }
    public String setCartLoginTextByJs() {
        // Overwrites the text of the cart's go-to-login button with the login label.
        return "javascript:(function() { var lis = document.querySelector('.cart-btn.J_go2login');lis.innerText=\"登录\";})()";
    }
    public String hideAgreementByJs() {
        // Hides the first .agreement element on the page.
        return "javascript:(function() { var temp = document.querySelector('.agreement');temp.style.display=\"none\";})()";
    }
    public String hideContainerBottomBarItemByJs() {
        return "javascript:(function() { var lis = document.getElementById('J_container-bottombar').getElementsByTagName('li')[2];lis.style.display=\"none\";})()";
    }
    public String hideAppBarByJs() {
        // Hides the first .bbAppBar element on the page.
        return "javascript:(function() { var temp = document.querySelector('.bbAppBar');temp.style.display=\"none\";})()";
    }

    public String hideImageSortTagsByJs() {
        // Hides the .static_item_sort child of every .img_wrap. A wrap without that child throws,
        // which ends the loop there and leaves the later wraps unchanged.
        return "javascript:(function() { var x = document.querySelectorAll('.img_wrap');var i;\n" +
                "for (i = 0; i < x.length; i++) {\n" +
                "    x[i].querySelector('.static_item_sort').style.display = \"none\";\n" +
                "}})()";
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
//如果当前网页可以退回  如果不可以  直接关闭APP
        if (keyCode == KeyEvent.KEYCODE_BACK){
            // On these exact root URLs, back closes the activity at once instead of walking web
            // history. A trailing slash or an extra query parameter makes the check fall through
            // to canGoBack.
            if ("http://shop.example/mobile/index.php".equals(url)||"http://shop.example/mobile/index.php?m=category".equals(url)||"http://shop.example/mobile/index.php?m=user".equals(url) ||
                    "https://m.beibei.com/index.html".equals(url)){
                finish();
                return true;
            }
            if (webView.canGoBack()) {
                webView.goBack();//返回上一页面
                return true;
            } else {
                finish();
                return true;
            }
        }else {
            // Keys other than back keep their default handling.
            return super.onKeyDown(keyCode, event);
        }
    }




}
