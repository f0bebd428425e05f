package com.cytalix.radio;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayInputStream;

/**
 * Web radio: a page in its own screen, with ad blocking and background play. The page's audio is
 * shown in the media session through PlaybackService's proxy, and remote keys go back to the page.
 */
public class WebActivity extends AppCompatActivity {
    static WebActivity current;

    private WebView web;
    private AdBlock adBlock;
    private String title, art;
    // Read on WebView's request thread, so the page address is kept here rather than asked of the view.
    private volatile String pageUrl;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        Intent in = getIntent();
        title = in.getStringExtra("title");
        art = in.getStringExtra("art");
        pageUrl = in.getStringExtra("url");
        setTitle(title);
        web = new WebView(this);
        setContentView(web);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        web.addJavascriptInterface(new ImpBridge(), "ImpBridge");
        final boolean installed = BgJs.install(web, true);
        if (in.getBooleanExtra("adblock", true)) {
            adBlock = AdBlock.get(this);
            adBlock.refreshInBackground();
        }
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                if (adBlock == null || !adBlock.shouldBlock(r.getUrl().toString(), pageUrl)) return null;
                return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
            }
            @Override public void onPageStarted(WebView v, String url, android.graphics.Bitmap icon) {
                pageUrl = url;
                if (!installed) {
                    v.evaluateJavascript(BgJs.VISIBILITY, null);
                    v.evaluateJavascript(BgJs.BRIDGE, null);
                }
            }
            @Override public void onPageFinished(WebView v, String url) {
                if (adBlock != null) v.evaluateJavascript(adBlock.pageScript(url), null);
            }
        });
        web.loadUrl(pageUrl);
    }

    /** A remote key (play, pause, next, prev) for the page's own player. */
    void onRemote(String key) {
        runOnUiThread(() -> web.evaluateJavascript(
                "window.__impRemote&&window.__impRemote('" + key + "')", null));
    }

    /** Called by BgJs.BRIDGE when the page's media starts, stops or changes. */
    class ImpBridge {
        @JavascriptInterface public void media(boolean playing, String t, String artist, String image) {
            runOnUiThread(() -> {
                PlaybackService s = PlaybackService.instance;
                if (s == null || isDestroyed()) return;
                s.proxyStart("web", t == null || t.isEmpty() ? title : t, artist == null ? "" : artist,
                        image == null || image.isEmpty() ? art : image);
                s.proxyState(playing);
            });
        }
    }

    @Override protected void onDestroy() {
        if (current == this) current = null;
        PlaybackService s = PlaybackService.instance;
        if (s != null && "web".equals(s.proxyOwner)) s.proxyStop();
        web.destroy();
        super.onDestroy();
    }
}
