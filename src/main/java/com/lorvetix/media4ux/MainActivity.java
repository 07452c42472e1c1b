/*
 * Hosts the single-page app in a WebView loaded from bundled assets and exposes native services to
 * it through the Media4UXNative bridge. Bridge calls arrive off the UI thread; each method answers
 * synchronously, runs network work on a three-thread pool, or posts to the UI thread, and
 * asynchronous results return through js as calls to window.media4uxNativeResponse or
 * window.media4uxPlaybackResult. Activity results carry file chooser selections (request 2) and
 * playback outcomes (request 1) back to the page. Lifecycle hooks forward resume and destroy to
 * AppUpdates and tear down the bridge and WebView.
 */
package com.lorvetix.media4ux;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private WebView web;
    /**
     * Pending callback for the page's file picker; at most one is kept, and each must be answered
     * exactly once, even with null.
     */
    private ValueCallback<Uri[]> chooser;
    /**
     * Three threads let several fetches run at once; shut down in onDestroy.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    /**
     * Non-null while a player launched by play is open; blocks a second launch until
     * onActivityResult releases it.
     */
    private String playbackSessionId;
    private AppUpdates updates;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        updates = new AppUpdates(this);
        getWindow().setStatusBarColor(0xFF0B0C0E);
        getWindow().setNavigationBarColor(0xFF0B0C0E);
        web = new WebView(this);
        web.setBackgroundColor(0xFF0B0C0E);
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // File URLs are disabled; the page is served from assets through WebViewAssetLoader on an
        // https origin instead.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        // The https page cannot load plain http subresources.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setSupportMultipleWindows(false);
        WebView.setWebContentsDebuggingEnabled(false);

        final WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Returns null for anything outside /assets/, so the WebView loads it normally.
                return loader.shouldInterceptRequest(request.getUrl());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Navigation within /assets/app/ on the asset host stays inside the WebView; every
                // other navigation is cancelled by returning true.
                if ("https".equals(url.getScheme()) && "appassets.androidplatform.net".equals(url.getHost())
                        && url.getPath().startsWith("/assets/app/")) return false;
                // Other pages open outside the app instead of in the WebView.
                if (request.isForMainFrame() && Network.valid(url.toString())) {
                    // Main-frame links that pass Network.valid go to another app; subframe
                    // navigations are only dropped. A missing handler is ignored.
                    try { startActivity(new Intent(Intent.ACTION_VIEW, url)); } catch (Exception ignored) {}
                }
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A new request first answers the previous one with null, since every callback has
                // to be completed.
                if (chooser != null) chooser.onReceiveValue(null);
                chooser = callback;
                try {
                    startActivityForResult(params.createIntent(), 2);
                } catch (Exception error) {
                    // If no activity can handle the picker intent, the callback gets null so the
                    // page's input is not left waiting.
                    chooser.onReceiveValue(null);
                    chooser = null;
                }
                return true;
            }
        });
        // The page finds the bridge on window under this name; onDestroy removes it by the same
        // name.
        web.addJavascriptInterface(new Bridge(), "Media4UXNative");
        web.loadUrl("https://appassets.androidplatform.net/assets/app/index.html");
    }

    @SuppressLint("AddJavascriptInterface")
    final class Bridge {
        @JavascriptInterface public String brandId() { return BuildConfig.BRAND_ID; }
        @JavascriptInterface public String configOrigin() { return BuildConfig.CONFIG_ORIGIN; }
        @JavascriptInterface public boolean isTV() {
            return (getResources().getConfiguration().uiMode
                    & android.content.res.Configuration.UI_MODE_TYPE_MASK)
                    == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
        }
        /**
         * Failures return an empty JSON object rather than throwing into the page.
         */
        @JavascriptInterface public String loadLibrary() {
            try { return Vault.read(MainActivity.this); } catch (Exception error) { return "{}"; }
        }
        /**
         * Save failures are reported asynchronously by dispatching a media4uxSaveError event on
         * document.
         */
        @JavascriptInterface public void saveLibrary(String json) {
            try { Vault.save(MainActivity.this, json); }
            catch (Exception error) { js("document.dispatchEvent(new Event('media4uxSaveError'))"); }
        }
        @JavascriptInterface public String loadStreaming() {
            try { return Vault.readStreaming(MainActivity.this); }
            catch (Exception error) { return "{}"; }
        }
        /**
         * Refuses null or input over 262,144 characters, then parses it so only well-formed JSON
         * objects reach Vault; returns whether the save succeeded.
         */
        @JavascriptInterface public boolean saveStreaming(String json) {
            if (json == null || json.length() > 262_144) return false;
            try {
                new JSONObject(json);
                Vault.saveStreaming(MainActivity.this, json);
                return true;
            } catch (Exception error) {
                return false;
            }
        }
        @JavascriptInterface public void streamingRequest(String id, String request) {
            // The id is limited to 1 to 80 letters and digits because it is written into the
            // JavaScript response; requests over 18,000 characters are dropped without reply.
            if (id == null || !id.matches("[a-zA-Z0-9]{1,80}") || request == null || request.length() > 18_000) return;
            pool.execute(() -> {
                try {
                    String body = Network.streaming(request);
                    // JSONObject.quote turns the id and body into JavaScript string literals,
                    // escaping quotes and line breaks so the text stays inside the call.
                    js("window.media4uxNativeResponse(" + JSONObject.quote(id) + ",true," + JSONObject.quote(body) + ")");
                } catch (Exception error) {
                    js("window.media4uxNativeResponse(" + JSONObject.quote(id) + ",false,\"Source unavailable\")");
                }
            });
        }
        /**
         * checkNow must run on the UI thread because it shows a toast and reads AppUpdates state.
         */
        @JavascriptInterface public void checkForUpdate() {
            runOnUiThread(() -> updates.checkNow());
        }
        @JavascriptInterface public void offerUpdate(String json) {
            // Payloads over 6,000 characters are ignored; parsing happens here, off the UI thread,
            // and only the parsed object is posted.
            if (json == null || json.length() > 6_000) return;
            try {
                JSONObject update = new JSONObject(json);
                runOnUiThread(() -> updates.offer(update));
            } catch (Exception ignored) {}
        }
        @JavascriptInterface public void openTraffic(double latitude, double longitude, String name) {
            // Non-finite or out-of-range coordinates are dropped, for example latitude 91 or
            // longitude -181.
            if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                    || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) return;
            runOnUiThread(() -> {
                Intent intent = new Intent(MainActivity.this, TrafficActivity.class);
                intent.putExtra("lat", latitude);
                intent.putExtra("lon", longitude);
                // Labels are cut to 140 characters; null becomes a default label.
                intent.putExtra("label", name == null ? "Local traffic" : name.substring(0, Math.min(140, name.length())));
                startActivity(intent);
            });
        }
        @JavascriptInterface public void fetchText(String id, String url) {
            // Same id format and response call as streamingRequest, carrying the result of
            // Network.get(url).
            if (!id.matches("[a-zA-Z0-9]{1,80}")) return;
            pool.execute(() -> {
                try {
                    String body = Network.get(url);
                    js("window.media4uxNativeResponse(" + JSONObject.quote(id) + ",true," + JSONObject.quote(body) + ")");
                } catch (Exception error) {
                    js("window.media4uxNativeResponse(" + JSONObject.quote(id) + ",false,\"Source unavailable\")");
                }
            });
        }
        @JavascriptInterface public void play(String json) {
            if (json == null || json.length() > 16_000_000) return;
            try {
                JSONObject item = new JSONObject(json);
                String url = item.optString("url");
                // Only URLs accepted by Network.valid, or the bundled teaser asset, start
                // playback.
                if (!Network.valid(url) && !"asset:///app/assets/steel-teaser.mp4".equals(url)) return;
                runOnUiThread(() -> {
                    // A second play is ignored while a session is open.
                    if (playbackSessionId != null) return;
                    try {
                        // Only the session id goes into the Intent extras.
                        playbackSessionId = PlaybackSession.create(item);
                        Intent intent = new Intent(MainActivity.this, PlaybackActivity.class);
                        intent.putExtra("sessionId", playbackSessionId);
                        startActivityForResult(intent, 1);
                    } catch (Exception error) {
                        // On failure the id is cleared so a later play can try again.
                        PlaybackSession.release(playbackSessionId);
                        playbackSessionId = null;
                    }
                });
            } catch (Exception ignored) {}
        }
    }

    /**
     * Posts to the UI thread because evaluateJavascript must run there and callers include pool
     * threads; does nothing once onDestroy has set web to null.
     */
    private void js(String code) {
        runOnUiThread(() -> {
            if (web != null) web.evaluateJavascript(code, null);
        });
    }

    @Override protected void onActivityResult(int request, int resultCode, Intent data) {
        super.onActivityResult(request, resultCode, data);
        // Request code 2 is the picker started in onShowFileChooser.
        if (request == 2 && chooser != null) {
            chooser.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            chooser = null;
        }
        // Request code 1 is the player; the session is released whatever the result, even when no
        // data came back.
        if (request == 1) {
            PlaybackSession.release(playbackSessionId);
            playbackSessionId = null;
            if (data != null) {
                // Extras are milliseconds turned into seconds, for example 90500 becomes 90.5;
                // missing extras give 0.
                double position = data.getLongExtra("position", 0) / 1000.0;
                double duration = data.getLongExtra("duration", 0) / 1000.0;
                js("window.media4uxPlaybackResult(" + position + "," + duration + "," + JSONObject.quote(data.getStringExtra("itemId") == null ? "" : data.getStringExtra("itemId")) + ")");
            }
        }
    }

    @Override public void onBackPressed() {
        // The page handles Back first; only a result of exactly true consumes it, otherwise
        // default Back runs, including when media4uxBack is not defined.
        web.evaluateJavascript("window.media4uxBack?window.media4uxBack():false", value -> {
            if (!"true".equals(value)) super.onBackPressed();
        });
    }

    @Override protected void onResume() {
        super.onResume();
        if (updates != null) updates.resume();
    }

    @Override protected void onDestroy() {
        // Updates stop first so no posted callback shows a dialog on a dying activity; the bridge
        // is removed before the WebView is destroyed, and web is set to null so later js calls are
        // skipped.
        if (updates != null) updates.destroy();
        pool.shutdownNow();
        if (web != null) {
            web.removeJavascriptInterface("Media4UXNative");
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
