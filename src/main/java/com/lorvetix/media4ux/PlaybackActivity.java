/*
 * Plays one item from a PlaybackSession, looked up by the sessionId intent extra, full screen with
 * a scores ticker, an announcement strip and a program banner over the video. onCreate only builds
 * views. onStart creates the ExoPlayer and starts Handler loops that repeat only while active is
 * true; onStop clears that flag, cancels them and releases the player, keeping its position.
 * Network reads run on single-thread executors and post back to the main thread, where late
 * results are dropped once the screen is inactive. PlaybackControls reaches the player and channel
 * switching through its Host callbacks.
 */
package com.lorvetix.media4ux;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaybackActivity extends Activity {
    /**
     * Used both as PlayerView's own auto-hide timeout and as the delay of the hideControls
     * runnable; interacted() swaps it for 0 while a controls dialog is open.
     */
    private static final int CONTROLS_TIMEOUT_MS = 3000;
    private PlayerView view;
    private ExoPlayer player;
    private PlaybackSession session;
    private String sessionId;
    private JSONObject item,sports;
    private TextView ticker;
    private LinearLayout topOverlay;
    private TextView announcement,programBanner;
    private PlaybackControls controls;
    private final ExecutorService guidePool=Executors.newSingleThreadExecutor();
    /**
     * guideJob is the latest guide fetch. guideEpoch rises on every loadProgram call and in
     * onStop, so a fetch that finishes after a newer request or after stopping sees a different
     * epoch and discards its result.
     */
    private Future<?> guideJob;
    private long guideEpoch=0L;
    private final Runnable hideProgram=()->{if(programBanner!=null)programBanner.setVisibility(android.view.View.GONE);};
    /**
     * Reschedules itself only while active, so once onStop clears the flag the loop ends on its
     * next tick even if removeCallbacks missed it; loadProgram(false) refreshes the controls'
     * program text without showing the banner.
     */
    private final Runnable refreshProgram=new Runnable(){public void run(){if(active){loadProgram(false);handler.postDelayed(this,60000L);}}};
    /**
     * Conditions are checked again when the runnable fires, because playback, focus or an opened
     * dialog may have changed during the delay.
     */
    private final Runnable hideControls=()->{if(this.active&&player!=null&&player.isPlaying()&&view.hasWindowFocus()&&(controls==null||!controls.isDialogOpen()))view.hideController();};
    private final ExecutorService announcementPool=Executors.newSingleThreadExecutor();
    /**
     * announcementBusy stops a 20-second tick from starting a second fetch while one is still
     * running. announcementUpdated records the last successful fetch, so the strip is hidden only
     * after five minutes of failures.
     */
    private boolean announcementBusy=false; private long announcementUpdated=0L;
    /**
     * position and duration are milliseconds. The item's "position" is in seconds, so 12.5 becomes
     * 12500.
     */
    private long position=0L,duration=0L; private boolean showScores=true, active=false; private final Handler handler=new Handler(Looper.getMainLooper());
    private final ExecutorService scoresPool=Executors.newSingleThreadExecutor(); private final Runnable refreshAnnouncements=new Runnable(){public void run(){if(active){loadAnnouncements();handler.postDelayed(this,20*1000);}}};
    /**
     * Maps league keys to scoreboard path segments; loadScores skips any league missing from this
     * map.
     */
    private final Map<String,String> paths=new LinkedHashMap<>(); private final Runnable refreshScores=new Runnable(){public void run(){if(active){loadScores();handler.postDelayed(this,60000);}}};
    @Override public void onCreate(Bundle s){super.onCreate(s);updates=new AppUpdates(this);getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Without a session, or if reading it throws, the activity finishes before any view exists.
    // onStart's item null check covers the first case.
    try{sessionId=getIntent().getStringExtra("sessionId");session=PlaybackSession.get(sessionId);if(session==null){finish();return;}item=session.item;sports=item.optJSONObject("sports");if(sports==null)sports=new JSONObject();position=(long)(item.optDouble("position",0)*1000);showScores=sports.optBoolean("overlay",true);}catch(Exception e){finish();return;}
    paths.put("nfl","football/nfl");paths.put("nba","basketball/nba");paths.put("wnba","basketball/wnba");paths.put("mlb","baseball/mlb");paths.put("nhl","hockey/nhl");paths.put("ncaaf","football/college-football");paths.put("ncaab","basketball/mens-college-basketball");paths.put("epl","soccer/eng.1");paths.put("mls","soccer/usa.1");
    // Live items do not auto-show the controller when playback state changes.
    FrameLayout root=new FrameLayout(this);root.setBackgroundColor(Color.BLACK);view=new PlayerView(this);view.setControllerShowTimeoutMs(CONTROLS_TIMEOUT_MS);view.setControllerAutoShow(!item.optBoolean("live",false));view.setControllerHideOnTouch(true);view.setControllerAnimationEnabled(false);view.setShowSubtitleButton(true);root.addView(view,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
    // A marquee scrolls only while the TextView is selected; a repeat limit of -1 makes it scroll
    // indefinitely.
    ticker=new TextView(this);ticker.setTextColor(0xfff2d398);ticker.setTextSize(13);ticker.setBackgroundColor(0xed0b0c0e);ticker.setGravity(Gravity.CENTER_VERTICAL);ticker.setPadding(dp(20),0,dp(20),0);ticker.setSingleLine(true);ticker.setEllipsize(TextUtils.TruncateAt.MARQUEE);ticker.setMarqueeRepeatLimit(-1);ticker.setSelected(true);ticker.setText("MY SPORTS   ·   Updating scores…");
    topOverlay=new LinearLayout(this);topOverlay.setOrientation(LinearLayout.VERTICAL);
    announcement=new TextView(this);announcement.setTextColor(0xffffe7bc);announcement.setTextSize(14);announcement.setPadding(dp(18),dp(10),dp(18),dp(10));announcement.setBackgroundColor(0xf0322818);announcement.setMaxLines(5);announcement.setVisibility(android.view.View.GONE);topOverlay.addView(announcement,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
    // topOverlay stacks the announcement, then the ticker, then the controls layout added next,
    // all pinned to the top.
    topOverlay.addView(ticker,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(46)));root.addView(topOverlay,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.TOP));
    // The Host returns the current player field each time, because onStart builds a new player
    // after each stop.
    controls=new PlaybackControls(this,session,new PlaybackControls.Host(){public void interacted(){PlaybackActivity.this.interacted();}public ExoPlayer player(){return player;}public void scores(){toggleScores();}public void select(PlaybackSession.Channel channel){switchChannel(channel);}});topOverlay.addView(controls.layout);
    view.setShowPreviousButton(false);view.setShowNextButton(false);if(item.optBoolean("live",false)){view.setShowFastForwardButton(false);view.setShowRewindButton(false);}
    // Keeps the custom controls layout shown or hidden together with PlayerView's controller, and
    // rearms the hide timer.
    view.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener)visibility->{controls.layout.setVisibility(visibility);scheduleControlsHide();});
    programBanner=new TextView(this);programBanner.setTextColor(0xffffffff);programBanner.setTextSize(16);programBanner.setPadding(dp(22),dp(12),dp(22),dp(12));programBanner.setBackgroundColor(0xe00b0c0e);programBanner.setMaxLines(4);programBanner.setVisibility(android.view.View.GONE);FrameLayout.LayoutParams banner=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM);banner.bottomMargin=dp(20);root.addView(programBanner,banner);
    setContentView(root);applyVisibility();}
    /**
     * Rounds to the nearest pixel: 20 dp at density 1.5 is 30.0 + 0.5, giving 30; 46 dp at 2.625
     * is 120.75 + 0.5, giving 121.
     */
    private int dp(int v){return(int)(v*getResources().getDisplayMetrics().density+0.5f);}
    private boolean hasLeagues(){return sports!=null&&sports.optJSONArray("leagues")!=null&&sports.optJSONArray("leagues").length()>0;}
    /**
     * The ticker shows only when scores are switched on and at least one league is chosen.
     */
    private void applyVisibility(){if(ticker!=null)ticker.setVisibility(showScores&&hasLeagues()?android.view.View.VISIBLE:android.view.View.GONE);}
    /**
     * The flag flips even without leagues; the toast only explains why nothing appears.
     */
    private void toggleScores(){showScores=!showScores;applyVisibility();if(!hasLeagues())Toast.makeText(this,"Choose Favorite Sports on the home screen first.",Toast.LENGTH_LONG).show();}
    /**
     * For live items the buffer is 10 to 30 seconds, and playback starts after 0.5 s, or 1.5 s
     * after a rebuffer. Saved positions are restored only for non-live items. Scores and
     * announcements load at once and then repeat; the guide loads now and refreshes every minute.
     */
    @Override protected void onStart(){super.onStart();if(item==null)return;active=true;DefaultLoadControl.Builder builder=new DefaultLoadControl.Builder();ExoPlayer.Builder b=new ExoPlayer.Builder(this);if(item.optBoolean("live",false)){builder.setBufferDurationsMs(10_000,30_000,500,1_500).setPrioritizeTimeOverSizeThresholds(true);b.setLoadControl(builder.build());}player=b.build();view.setPlayer(player);controls.changedChannel();player.setMediaItem(MediaItem.fromUri(item.optString("url")));if(!item.optBoolean("live",false))player.seekTo(position);player.addListener(new Player.Listener(){public void onIsPlayingChanged(boolean playing){scheduleControlsHide();}public void onVideoSizeChanged(VideoSize videoSize){controls.videoSize(videoSize);}public void onTracksChanged(Tracks tracks){controls.updateTitle();}public void onPlayerError(PlaybackException error){Toast.makeText(PlaybackActivity.this,"Could not play this stream. Check your source and connection.",Toast.LENGTH_LONG).show();}});player.prepare();player.play();handler.post(refreshScores);handler.post(refreshAnnouncements);loadProgram(true);handler.postDelayed(refreshProgram,60000L);}
    /**
     * active is cleared first so any loop already queued stops rescheduling. The saved position
     * feeds the seek in the next onStart.
     */
    @Override protected void onStop(){active=false;guideEpoch++;if(guideJob!=null)guideJob.cancel(true);handler.removeCallbacks(refreshProgram);handler.removeCallbacks(hideProgram);if(controls!=null)controls.closeDialog();handler.removeCallbacks(hideControls);handler.removeCallbacks(refreshScores);handler.removeCallbacks(refreshAnnouncements);if(player!=null){position=player.getCurrentPosition();duration=Math.max(0,player.getDuration());player.release();player=null;view.setPlayer(null);}super.onStop();}
    /**
     * Back first closes an open dialog, then hides a visible controller, and only then ends
     * playback.
     */
    @Override public void onBackPressed(){if(controls!=null&&controls.closeDialog())return;if(view!=null&&view.isControllerFullyVisible()){view.hideController();handler.removeCallbacks(hideControls);return;}finishPlayback();}
    /**
     * ExoPlayer reports an unknown duration as a negative constant, so it is clamped to 0 before
     * being returned with the position and item id.
     */
    private void finishPlayback(){if(player!=null){position=player.getCurrentPosition();duration=Math.max(0,player.getDuration());}Intent result=new Intent();result.putExtra("position",position);result.putExtra("duration",duration);result.putExtra("itemId",item.optString("id",""));setResult(RESULT_OK,result);finish();}
    /**
     * Choosing the channel already playing does nothing. Otherwise the position resets to 0, the
     * new URL is prepared, and the controller and program banner are shown.
     */
    private void switchChannel(PlaybackSession.Channel next){if(player==null||next==null||session.current()==next)return;session.select(next);position=0L;duration=0L;player.stop();controls.changedChannel();player.setMediaItem(MediaItem.fromUri(next.url));player.prepare();player.play();view.showController();scheduleControlsHide();loadProgram(true);}

    /**
     * Fetches each chosen league's scoreboard for today's date in the device time zone. Only
     * events with exactly two competitors are listed. Scores show as a dash before the game, and
     * status falls back from competition to event. Live games are inserted at the front, so two
     * live games appear in reverse order. failed counts leagues whose fetch or parse threw. With
     * three leagues and one failure the label reads "Some leagues unavailable"; only when every
     * listed league fails does it read "Scores unavailable".
     */
    private void loadScores(){if(!hasLeagues())return;scoresPool.execute(()->{try{JSONArray leagues=sports.getJSONArray("leagues");String day=new SimpleDateFormat("yyyyMMdd",Locale.US).format(new Date());List<String>games=new ArrayList<>();int failed=0;for(int i=0;i<leagues.length();i++){String league=leagues.optString(i);if(!paths.containsKey(league))continue;try{JSONObject scores=new JSONObject(Network.get("https://site.api.espn.com/apis/site/v2/sports/"+paths.get(league)+"/scoreboard?dates="+day+"&limit=100"));JSONArray events=scores.optJSONArray("events");if(events==null)continue;for(int j=0;j<events.length();j++){JSONObject event=events.getJSONObject(j);JSONArray competitions=event.optJSONArray("competitions");if(competitions==null||competitions.length()==0)continue;JSONObject competition=competitions.getJSONObject(0);JSONObject status=competition.optJSONObject("status");if(status==null)status=event.optJSONObject("status");JSONObject type=status==null?null:status.optJSONObject("type");String state=type==null?"pre":type.optString("state","pre");JSONArray competitors=competition.optJSONArray("competitors");if(competitors==null||competitors.length()!=2)continue;StringBuilder line=new StringBuilder(league.toUpperCase(Locale.US)+"  ");for(int k=0;k<2;k++){JSONObject entry=competitors.getJSONObject(k);JSONObject team=entry.optJSONObject("team");if(k>0)line.append("   /   ");line.append(team==null?"TBD":team.optString("abbreviation","TBD")).append(" ").append("pre".equals(state)?"—":entry.optString("score","—"));}line.append("   ").append(type==null?"Scheduled":type.optString("shortDetail",""));if("in".equals(state))games.add(0,line.toString());else games.add(line.toString());}}catch(Exception ignored){failed++;}}String timestamp=new SimpleDateFormat("h:mm a",Locale.getDefault()).format(new Date());String label=failed==leagues.length()?"MY SPORTS  ·  Scores unavailable · retrying automatically":(failed>0?"MY SPORTS  ·  Some leagues unavailable · "+timestamp:"MY SPORTS  ·  Updated "+timestamp);String text=label+"     |     "+(games.isEmpty()?(failed>0?"Unable to load selected scores":"No games scheduled today"):TextUtils.join("     •     ",games));runOnUiThread(()->{if(active)ticker.setText(text);});}catch(Exception e){runOnUiThread(()->{if(active)ticker.setText("MY SPORTS  ·  Scores unavailable · retrying automatically");});}});}
    /**
     * Only config URLs with the expected prefix are fetched. An announcement shows when startAt is
     * at or before now and endAt is 0 or still ahead; both missing means always shown. A brand
     * with enabled false ends playback. On failure the old text stays unless the last success is
     * over five minutes old. The finally block releases the busy flag on the worker thread.
     */
    private void loadAnnouncements(){if(announcementBusy)return;String u=item.optString("configUrl","");if(!u.startsWith("https://player.streamhub.example/api/config?"))return;announcementBusy=true;announcementPool.execute(()->{try{JSONObject d=new JSONObject(Network.get(u));JSONArray a=d.getJSONArray("announcements");JSONObject brand=d.getJSONObject("brand");long now=System.currentTimeMillis();List<String> lines=new ArrayList<>();for(int i=0;i<a.length();i++){JSONObject o=a.getJSONObject(i);long end=o.optLong("endAt",0);long start=o.optLong("startAt",0);if((end<=0||end>now)&&start<=now)lines.add(o.optString("title")+"  ·  "+o.optString("message"));}String text=TextUtils.join("\n",lines);runOnUiThread(()->{if(!active)return;updates.offer(brand.optJSONObject("appUpdate"));announcementUpdated=System.currentTimeMillis();announcement.setText(text);announcement.setVisibility(text.isEmpty()?android.view.View.GONE:android.view.View.VISIBLE);if(!brand.optBoolean("enabled",true)){Toast.makeText(this,"This player is temporarily unavailable. Please check your provider's announcement.",Toast.LENGTH_LONG).show();finishPlayback();}});}catch(Exception ignored){runOnUiThread(()->{if(System.currentTimeMillis()-announcementUpdated>5*60*1000&&announcement!=null)announcement.setVisibility(android.view.View.GONE);});}finally{announcementBusy=false;}});}

 private AppUpdates updates;
 /**
  * Forwards resume to AppUpdates, which announcement fetches may have offered an update to.
  */
 @Override protected void onResume(){super.onResume();if(updates!=null)updates.resume();}
 /**
  * The session is released only when the activity is really finishing, so a recreated activity can
  * still look it up by id. shutdownNow interrupts any fetch still running.
  */
 @Override protected void onDestroy(){if(controls!=null)controls.destroy();if(isFinishing())PlaybackSession.release(sessionId);if(updates!=null)updates.destroy();scoresPool.shutdownNow();announcementPool.shutdownNow();guidePool.shutdownNow();super.onDestroy();}
    /**
     * Records a key whose down event dispatchKeyEvent consumed, so its matching up event is
     * swallowed too instead of reaching the player view. Repeated down events are consumed without
     * stepping again, so holding a key moves one channel. Menu opens the channel list on live
     * items. Center, Enter or Info with the controller hidden shows it and focuses the controls.
     */
    private int consumedKey=-1;
    // While live, channel/next/page keys (and up/down with hidden controls) step through channels.
    @Override public boolean dispatchKeyEvent(KeyEvent event){int key=event.getKeyCode();if(event.getAction()==KeyEvent.ACTION_UP&&consumedKey==key){consumedKey=-1;scheduleControlsHide();return true;}if(controls!=null&&player!=null&&!controls.isDialogOpen()&&event.getAction()==KeyEvent.ACTION_DOWN){boolean live=item.optBoolean("live",false),hidden=!view.isControllerFullyVisible(),next=false,previous=false;if(live&&(key==KeyEvent.KEYCODE_CHANNEL_UP||key==KeyEvent.KEYCODE_MEDIA_NEXT||key==KeyEvent.KEYCODE_PAGE_UP||hidden&&key==KeyEvent.KEYCODE_DPAD_UP))next=true;else if(live&&(key==KeyEvent.KEYCODE_CHANNEL_DOWN||key==KeyEvent.KEYCODE_MEDIA_PREVIOUS||key==KeyEvent.KEYCODE_PAGE_DOWN||hidden&&key==KeyEvent.KEYCODE_DPAD_DOWN))previous=true;if(next||previous){if(event.getRepeatCount()==0){controls.step(next?1:-1);if(hidden){view.hideController();Toast.makeText(this,item.optString("title","Channel"),Toast.LENGTH_SHORT).show();}}consumedKey=key;return true;}if(live&&key==KeyEvent.KEYCODE_MENU){if(event.getRepeatCount()==0){view.showController();controls.showChannels();interacted();}consumedKey=key;return true;}if(hidden&&(key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER||key==KeyEvent.KEYCODE_INFO)){if(event.getRepeatCount()==0){view.showController();controls.focus();}consumedKey=key;return true;}}boolean handled=super.dispatchKeyEvent(event);if(event.getAction()==KeyEvent.ACTION_UP)scheduleControlsHide();return handled;}
    /**
     * A timeout of 0 keeps PlayerView's controller on screen while a dialog is open; otherwise the
     * normal timeout is restored.
     */
    private void interacted(){if(view==null)return;view.setControllerShowTimeoutMs(controls!=null&&controls.isDialogOpen()?0:CONTROLS_TIMEOUT_MS);view.showController();scheduleControlsHide();}
    /**
     * Lifting a finger restarts the hide timer after the view has handled the touch.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event){boolean result=super.dispatchTouchEvent(event);if(event.getActionMasked()==MotionEvent.ACTION_UP)scheduleControlsHide();return result;}
    @Override public void onWindowFocusChanged(boolean hasFocus){super.onWindowFocusChanged(hasFocus);if(hasFocus&&view!=null){scheduleControlsHide();}}
    /**
     * Any pending hide is removed first, so only one timer exists. A new one is armed only while
     * playing with the controller fully visible and no dialog open.
     */
    private void scheduleControlsHide(){handler.removeCallbacks(hideControls);if(active&&player!=null&&player.isPlaying()&&view.isControllerFullyVisible()&&(controls==null||!controls.isDialogOpen()))handler.postDelayed(hideControls,CONTROLS_TIMEOUT_MS);}

    /**
     * Starts from the channel's embedded guide as a fallback. A remote lookup happens only with a
     * guide provider and a numeric stream id of 1 to 20 digits. Trailing slashes are trimmed from
     * the server, so one ending "//" loses both. Credentials are URL-encoded. Any error keeps the
     * fallback line, which is shown only if the screen is active, the epoch still matches and the
     * same channel is current.
     */
    private void loadProgram(boolean announce){PlaybackSession.Channel channel=session.current();if(channel==null)return;final long epoch=++guideEpoch;JSONObject provider=item.optJSONObject("guideProvider");String fallback=ProgramGuide.line(ProgramGuide.parse(channel.guide,"",false),System.currentTimeMillis());if(provider==null||!channel.streamId.matches("[0-9]{1,20}")){showProgram(fallback,announce);return;}if(guideJob!=null)guideJob.cancel(true);if(announce)showProgram("Loading program guide…",true);guideJob=guidePool.submit(()->{String result=fallback;try{String server=provider.optString("server","");if(!Network.valid(server))throw new Exception();String url=server.replaceAll("/+$","")+"/player_api.php?username="+URLEncoder.encode(provider.optString("username"),"UTF-8")+"&password="+URLEncoder.encode(provider.optString("password"),"UTF-8")+"&action=get_simple_data_table&stream_id="+channel.streamId;List<ProgramGuide.Program>epg=ProgramGuide.parse(new JSONObject(Network.get(url)).optJSONArray("epg_listings"),provider.optString("timeZone"),true);if(!epg.isEmpty())result=ProgramGuide.line(epg,System.currentTimeMillis());}catch(Exception ignored){}String line=result;runOnUiThread(()->{if(active&&epoch==guideEpoch&&session.current()==channel)showProgram(line,announce);});});}
    /**
     * The controls always get the new line. The banner appears only when asked, and removing the
     * pending hide first restarts its full six-second timer.
     */
    private void showProgram(String line,boolean show){controls.setProgram(line);if(show){programBanner.setText(item.optString("title","Channel")+"\n"+line);programBanner.setVisibility(android.view.View.VISIBLE);handler.removeCallbacks(hideProgram);handler.postDelayed(hideProgram,6000);}}
}
