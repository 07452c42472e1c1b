package com.lorvetix.media4ux;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.ui.PlayerView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackActivityTest extends AppTest {
    static final String TEASER = "asset:///app/assets/steel-teaser.mp4";

    /** The page's play(item) and the player that Android starts for it. */
    static PlaybackActivity play(MainActivity main, String item) throws Exception {
        bridge(main).play(item);
        ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
        return Robolectric.buildActivity(PlaybackActivity.class, started.intent).setup().get();
    }

    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().startsWith(text))) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    static Player player(Activity activity) {
        return find(activity.getWindow().getDecorView(), PlayerView.class, null).getPlayer();
    }

    @Test public void playsTheItemAndReturnsWhereItStopped() throws Exception {
        MainActivity main = launch();
        bridge(main).play("{\"id\":\"m1\",\"url\":\"javascript:alert(1)\"}");
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        PlaybackActivity playback = play(main, "{\"id\":\"m1\",\"title\":\"Steel\",\"url\":\"" + TEASER + "\",\"position\":0.5}");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        bridge(main).play("{\"id\":\"m2\",\"url\":\"https://player.example/m2.m3u8\"}");
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        Player player = player(playback);
        assertEquals(TEASER, playing(playback));
        await(() -> player.getDuration() > 0);
        assertNotNull(find(playback.getWindow().getDecorView(), TextView.class, "Steel   ·   "));
        find(playback.getWindow().getDecorView(), TextView.class, "Quality").performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        playback.onBackPressed();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing() || playback.isFinishing());
        playback.onBackPressed();
        assertFalse(playback.isFinishing());
        playback.onBackPressed();
        assertTrue(playback.isFinishing());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(playback).getResultIntent());
        assertTrue(js(main), js(main).matches("window\\.media4uxPlaybackResult\\((0\\.[5-9][0-9]*|1\\.0),1\\.0,\"m1\"\\)"));
    }

    static final String CHANNELS = ",\"live\":true,\"channels\":["
            + "{\"id\":\"c1\",\"title\":\"News One\",\"group\":\"News\",\"url\":\"https://player.example/live/c1.m3u8\",\"streamId\":\"101\"},"
            + "{\"id\":\"c2\",\"title\":\"Sport Café\",\"group\":\"Sports\",\"url\":\"https://player.example/live/c2.m3u8\"},"
            + "{\"id\":\"c3\",\"title\":\"Kids Club\",\"group\":\"Family\",\"url\":\"https://player.example/live/c3.m3u8\"}]}";

    static String playing(Activity activity) {
        return player(activity).getCurrentMediaItem().localConfiguration.uri.toString();
    }

    @Test public void stepsAndPicksChannels() throws Exception {
        PlaybackActivity playback = play(launch(), "{\"id\":\"c1\",\"title\":\"News One\",\"url\":\"https://player.example/live/c1.m3u8\"" + CHANNELS);
        View screen = playback.getWindow().getDecorView();
        find(screen, TextView.class, "CH +").performClick();
        assertEquals("https://player.example/live/c2.m3u8", playing(playback));
        playback.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        assertEquals("https://player.example/live/c3.m3u8", playing(playback));
        find(screen, TextView.class, "CH +").performClick();
        assertEquals("https://player.example/live/c1.m3u8", playing(playback));
        find(screen, TextView.class, "Channels").performClick();
        View picker = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        find(picker, EditText.class, null).setText("cafe");
        assertEquals("1 channels", find(picker, TextView.class, "1 ").getText().toString());
        find(picker, EditText.class, null).setText("");
        find(picker, Spinner.class, null).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = find(picker, ListView.class, null);
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        assertEquals("https://player.example/live/c3.m3u8", playing(playback));
    }

    @Test public void showsTheProviderGuide() throws Exception {
        PlaybackActivity playback = play(launch(), "{\"id\":\"c1\",\"title\":\"News One\",\"url\":\"https://player.example/live/c1.m3u8\",\"streamId\":\"101\","
                + "\"guideProvider\":{\"server\":\"http://localhost:8089/\",\"username\":\"demo\",\"password\":\"demo-pass\",\"timeZone\":\"America/New_York\"}" + CHANNELS);
        await(() -> find(playback.getWindow().getDecorView(), TextView.class, "News One\nNow: ") != null);
        String titles = "(Morning News|Café Cooking|Matinee Movie|Weather Update)";
        assertTrue(find(playback.getWindow().getDecorView(), TextView.class, "News One\nNow: ").getText().toString().matches("News One\nNow: " + titles + "\nUp next: " + titles));
    }

    @Test public void showsScoresLiveGamesFirst() throws Exception {
        PlaybackActivity playback = play(launch(), "{\"id\":\"m1\",\"url\":\"" + TEASER + "\",\"sports\":{\"leagues\":[\"nba\",\"nfl\"]}}");
        await(() -> find(playback.getWindow().getDecorView(), TextView.class, "MY SPORTS  ·  Updated") != null);
        TextView ticker = find(playback.getWindow().getDecorView(), TextView.class, "MY SPORTS");
        assertTrue(ticker.getText().toString().endsWith("|     NBA  DEN 71   /   MIA 68   Q3 4:12     •     NBA  BOS 102   /   LAL 99   Final     •     NFL  KC —   /   BUF —   8:15 PM"));
        assertEquals(View.VISIBLE, ticker.getVisibility());
        find(playback.getWindow().getDecorView(), TextView.class, "Scores").performClick();
        assertEquals(View.GONE, ticker.getVisibility());
    }

    @Test public void showsCurrentAnnouncementsAndEndsForADisabledBrand() throws Exception {
        PlaybackActivity playback = play(launch(), "{\"id\":\"m1\",\"url\":\"" + TEASER + "\",\"configUrl\":\"https://player.streamhub.example/api/config?brand=media4ux\"}");
        await(() -> find(playback.getWindow().getDecorView(), TextView.class, "Welcome") != null);
        assertEquals("Welcome  ·  Channel lists now refresh every night.", find(playback.getWindow().getDecorView(), TextView.class, "Welcome").getText().toString());
        find(playback.getWindow().getDecorView(), TextView.class, "Scores").performClick();
        assertEquals("Choose Favorite Sports on the home screen first.", ShadowToast.getTextOfLatestToast());
        PlaybackActivity paused = play(launch(), "{\"id\":\"m2\",\"url\":\"" + TEASER + "\",\"configUrl\":\"https://player.streamhub.example/api/config?brand=paused\"}");
        await(paused::isFinishing);
        assertEquals("m2", shadowOf(paused).getResultIntent().getStringExtra("itemId"));
    }

    @Test public void choosesVideoQuality() throws Exception {
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, "video/avc");
        MediaCodecInfo.CodecProfileLevel high = new MediaCodecInfo.CodecProfileLevel();
        high.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        high.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        MediaCodecUtil.clearDecoderInfoCache();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc").setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(avc).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{high}).setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        PlaybackActivity playback = play(launch(), "{\"id\":\"c0\",\"url\":\"" + TEASER + "\"" + CHANNELS);
        await(() -> !player(playback).getCurrentTracks().isEmpty());
        View screen = playback.getWindow().getDecorView();
        find(screen, TextView.class, "Quality").performClick();
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(List.of("Auto — adapts to your connection", "Best available — needs more bandwidth", "320 × 180 · 10 fps · 0.0 Mbps"),
                List.of(choices.getItemAtPosition(0), choices.getItemAtPosition(1), choices.getItemAtPosition(2)));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("Quality · Selected", find(screen, TextView.class, "Quality").getText().toString());
        find(screen, TextView.class, "CH +").performClick();
        assertEquals("Quality · Auto", find(screen, TextView.class, "Quality").getText().toString());
        find(screen, TextView.class, "Quality").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        PlaybackActivity next = play(launch(), "{\"id\":\"m1\",\"url\":\"" + TEASER + "\"}");
        assertEquals("Quality · Best", find(next.getWindow().getDecorView(), TextView.class, "Quality").getText().toString());
    }
}
