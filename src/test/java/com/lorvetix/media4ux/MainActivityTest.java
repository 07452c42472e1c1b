package com.lorvetix.media4ux;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowFileChooserParams.class)
public class MainActivityTest extends AppTest {
    /** Host only: Robolectric has no WebView provider to read a picker's result as Android does. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void startsFromTheLauncherWithTheBundledPage() throws Exception {
        MainActivity activity = launch();
        WebView web = web(activity);
        assertEquals("https://appassets.androidplatform.net/assets/app/index.html", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        String page = new String(client.shouldInterceptRequest(web, request(shadowOf(web).getLastLoadedUrl(), true)).getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page.contains("window.media4uxNativeResponse") && page.contains("window.media4uxBack"));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://appassets.androidplatform.net/assets/app/index.html#library", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/news", false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/news", true)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/news", view.getDataString());
    }

    @Test public void answersBrandAndTelevisionMode() throws Exception {
        MainActivity.Bridge bridge = bridge(launch());
        assertEquals("media4ux", bridge.brandId());
        assertEquals("https://player.example", bridge.configOrigin());
        assertFalse(bridge.isTV());
        RuntimeEnvironment.setQualifiers("+television");
        assertTrue(bridge(launch()).isTV());
    }

    @Test public void keepsTheLibraryAcrossActivities() throws Exception {
        bridge(launch()).saveLibrary("{\"favorites\":[\"news\"]}");
        MainActivity next = launch();
        assertEquals("{\"favorites\":[\"news\"]}", bridge(next).loadLibrary());
        new File(next.getFilesDir(), "library.json").delete();
        new File(next.getFilesDir(), "library.json").mkdir();
        bridge(next).saveLibrary("{}");
        assertEquals("document.dispatchEvent(new Event('media4uxSaveError'))", js(next));
        assertEquals("{}", bridge(next).loadLibrary());
    }

    @Test public void keepsOnlyValidStreamingSettings() throws Exception {
        MainActivity.Bridge bridge = bridge(launch());
        assertEquals("{}", bridge.loadStreaming());
        assertTrue(bridge.saveStreaming("{\"quality\":\"best\"}"));
        assertEquals("{\"quality\":\"best\"}", bridge.loadStreaming());
        assertFalse(bridge.saveStreaming(null));
        assertFalse(bridge.saveStreaming("{\"x\":\"" + "a".repeat(262_140) + "\"}"));
        assertFalse(bridge.saveStreaming("[1]"));
        assertEquals("{\"quality\":\"best\"}", bridge.loadStreaming());
    }

    /** The {status,body} that a media4uxNativeResponse(id,true,...) call hands the page. */
    static JSONObject reply(String js, String id, int status) throws Exception {
        String prefix = "window.media4uxNativeResponse(" + JSONObject.quote(id) + ",true,";
        assertTrue(js, js.startsWith(prefix));
        JSONObject reply = new JSONObject(new JSONArray("[" + js.substring(prefix.length(), js.length() - 1) + "]").getString(0));
        assertEquals(status, reply.getInt("status"));
        return reply;
    }

    @Test public void postsStreamingRequestsAndAnswersThePage() throws Exception {
        MainActivity activity = launch();
        bridge(activity).streamingRequest("r1", "{\"action\":\"list\"}");
        await(() -> js(activity) != null);
        assertEquals("{\"ok\":true,\"request\":{\"action\":\"list\"}}", reply(js(activity), "r1", 200).getString("body"));
        bridge(activity).streamingRequest("r2", "not json");
        await(() -> js(activity).contains("\"r2\""));
        reply(js(activity), "r2", 400);
        bridge(activity).streamingRequest("r 3", "{}");
        bridge(activity).streamingRequest("r4", "{\"x\":\"" + "a".repeat(18_000) + "\"}");
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(js(activity).contains("\"r2\""));
    }

    @Test public void fetchesTextFromSafeAddressesOnly() throws Exception {
        MainActivity activity = launch();
        bridge(activity).fetchText("f1", "http://localhost:8089/player_api.php?username=demo&password=demo-pass&action=get_simple_data_table&stream_id=101");
        await(() -> js(activity) != null);
        assertTrue(js(activity).startsWith("window.media4uxNativeResponse(\"f1\",true,\"{\\\"epg_listings\\\":"));
        bridge(activity).fetchText("f2", "http://demo:demo-pass@localhost:8089/player_api.php");
        await(() -> js(activity).contains("\"f2\""));
        assertEquals("window.media4uxNativeResponse(\"f2\",false,\"Source unavailable\")", js(activity));
        bridge(activity).fetchText("f 3", "https://player.example/api/config?brand=media4ux");
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(js(activity).contains("\"f2\""));
    }

    @Test public void handsThePickedFileToThePage() throws Exception {
        MainActivity activity = launch();
        WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        shadowOf(activity.getApplication()).checkActivities(true);
        chrome.onShowFileChooser(web(activity), answers::add, params);
        shadowOf(activity.getApplication()).checkActivities(false);
        chrome.onShowFileChooser(web(activity), answers::add, params);
        chrome.onShowFileChooser(web(activity), answers::add, params);
        assertEquals(Arrays.asList(null, null), answers);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertArrayEquals(new Uri[]{Uri.parse("content://media/1")}, answers.get(2));
    }

    @Test public void opensLocalTraffic() throws Exception {
        MainActivity activity = launch();
        bridge(activity).openTraffic(91, 0, "x");
        assertNull(shadowOf(activity).getNextStartedActivity());
        bridge(activity).openTraffic(40.7128, -74.006, "Home");
        Intent traffic = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrafficActivity.class.getName(), traffic.getComponent().getClassName());
        TrafficActivity screen = Robolectric.buildActivity(TrafficActivity.class, traffic).setup().get();
        assertEquals("Home", screen.getTitle());
        assertTrue(shadowOf(web(screen)).getLastLoadedUrl().contains("40.712800,-74.006000"));
    }

    @Test public void letsThePageDecideOnBack() throws Exception {
        MainActivity activity = launch();
        activity.onBackPressed();
        shadowOf(web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        shadowOf(web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }
}
