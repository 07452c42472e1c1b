/*
 * Builds the on-screen playback control bar (title with video size, live program text and a row of
 * focusable buttons) and the channel and quality pickers it opens. Channel data comes from the
 * PlaybackSession; the player, channel switching, scores and activity tracking go through the
 * Host. At most one picker is tracked in `dialog`, and closing it returns focus to the bar.
 * Quality is one of "auto", "best" or "manual"; only the first two are saved to preferences and
 * restored by the constructor.
 */
package com.lorvetix.media4ux;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class PlaybackControls {
    /**
     * Callbacks supplied by the owner: `player()` may return null, `select` performs the actual
     * channel switch, and `interacted()` is called after every button click and picker close.
     */
    interface Host { ExoPlayer player(); void select(PlaybackSession.Channel channel); void scores(); void interacted(); }

    private final Activity activity;
    private final PlaybackSession session;
    private final Host host;
    final LinearLayout layout;
    private final TextView nowPlaying;
    private final TextView programInfo;
    private final Button channelsButton;
    private final Button qualityButton;
    /**
     * Holds "auto", "best" or "manual"; `updateTitle` turns it into the quality button's label.
     */
    private String quality;
    /**
     * Last reported video size; stays UNKNOWN until `videoSize` is called and is reset on every
     * channel change.
     */
    private VideoSize size = VideoSize.UNKNOWN;
    /**
     * The picker currently shown, or null; `closed()` clears it when the picker is dismissed.
     */
    private Dialog dialog;

    PlaybackControls(Activity activity, PlaybackSession session, Host host) {
        this.activity = activity; this.session = session; this.host = host;
        quality = activity.getSharedPreferences("playback", Context.MODE_PRIVATE).getString("quality", "auto");
        // A saved "manual" or any unknown value falls back to "auto", so a per-track choice never
        // carries over to a new start.
        if (!quality.equals("best")) quality = "auto";
        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(dp(16), dp(8), dp(16), dp(10));
        layout.setBackgroundColor(0xDC0B0C0E);
        nowPlaying = new TextView(activity); nowPlaying.setTextColor(0xFFFFFFFF); nowPlaying.setTextSize(16);
        nowPlaying.setMaxLines(2); layout.addView(nowPlaying);
        programInfo = new TextView(activity); programInfo.setTextColor(0xFFFFE1A3); programInfo.setTextSize(15);
        // The program line only appears for live items; its text arrives later through
        // `setProgram`.
        programInfo.setMaxLines(3); programInfo.setVisibility(session.item.optBoolean("live") ? View.VISIBLE : View.GONE); layout.addView(programInfo);
        HorizontalScrollView scroll = new HorizontalScrollView(activity); scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL); scroll.addView(row); layout.addView(scroll);
        boolean live = session.item.optBoolean("live");
        Button previous = button("CH −", () -> step(-1)), next = button("CH +", () -> step(1));
        channelsButton = button("Channels", this::showChannels); qualityButton = button("Quality", this::showQuality);
        if (live) { row.addView(previous); row.addView(channelsButton); row.addView(next);
            // Stepping needs at least two channels, matching `session.adjacent`, which returns
            // null below two.
            previous.setEnabled(session.channels.size() > 1); next.setEnabled(session.channels.size() > 1); }
        row.addView(qualityButton); row.addView(button("Scores", host::scores));
        if (live) { TextView hint = new TextView(activity); hint.setText("OK: controls  ·  ↑ / ↓: switch when controls are hidden  ·  Back: close controls");
            hint.setTextSize(11); hint.setTextColor(0xFFC3C5C5); layout.addView(hint); }
        updateTitle();
    }

    /**
     * Converts dp to pixels and rounds by adding 0.5 before truncating, e.g. at density 1.35,
     * dp(16) = 21.6 + 0.5 → 22.
     */
    private int dp(int value) { return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f); }
    private Button button(String title, Runnable action) {
        Button b = new Button(activity); b.setText(title); b.setTextSize(13); b.setAllCaps(false); b.setTextColor(0xFFFFFFFF);
        b.setMinWidth(dp(82)); b.setMinimumHeight(dp(44));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(46));
        p.setMargins(0, dp(5), dp(8), dp(5)); b.setLayoutParams(p);
        StateListDrawable bg = new StateListDrawable(); GradientDrawable focused = new GradientDrawable(); focused.setColor(0xFF68532A); focused.setCornerRadius(dp(6)); focused.setStroke(dp(3), 0xFFFFDA89);
        GradientDrawable plain = new GradientDrawable(); plain.setColor(0xFF25272B); plain.setCornerRadius(dp(6));
        // Focused and pressed share the highlighted drawable so D-pad focus is visible; the empty
        // state set goes last because the first matching state wins.
        bg.addState(new int[]{android.R.attr.state_focused}, focused); bg.addState(new int[]{android.R.attr.state_pressed}, focused); bg.addState(new int[0], plain);
        // The action runs before `host.interacted()`, so the host is notified even when the action
        // returns early.
        b.setBackground(bg); b.setOnClickListener(v -> { action.run(); host.interacted(); }); return b;
    }

    /**
     * Live items focus Channels first; other items have no channel buttons, so Quality takes
     * focus.
     */
    void focus() { (session.item.optBoolean("live") ? channelsButton : qualityButton).requestFocus(); }
    boolean isDialogOpen() { return dialog != null && dialog.isShowing(); }
    /**
     * Returns true only when a picker was actually showing and was dismissed, so callers can treat
     * the key press as consumed.
     */
    boolean closeDialog() { if (!isDialogOpen()) return false; dialog.dismiss(); return true; }
    void destroy() { if (dialog != null) dialog.dismiss(); dialog = null; }
    /**
     * Does nothing when there is no neighbour; otherwise the host decides how to switch.
     */
    void step(int direction) { PlaybackSession.Channel channel = session.adjacent(direction); if (channel != null) host.select(channel); }
    /**
     * A manual override points at the previous channel's track group, so it falls back to auto;
     * "best" is kept and reapplied.
     */
    void changedChannel() { size = VideoSize.UNKNOWN; if (quality.equals("manual")) quality = "auto"; applyQuality(); updateTitle(); }
    void setProgram(String text) { programInfo.setText(text); }
    void videoSize(VideoSize value) { size = value; updateTitle(); }
    /**
     * Shows e.g. "News   ·   1920 × 1080", or "Detecting resolution…" until both dimensions are
     * positive.
     */
    void updateTitle() { nowPlaying.setText((session.item.optString("title", "Media4UX")) + "   ·   " + (size.width > 0 && size.height > 0 ? (size.width + " × " + size.height) : "Detecting resolution…"));
        qualityButton.setText("Quality · " + (quality.equals("best") ? "Best" : quality.equals("manual") ? "Selected" : "Auto")); }
    /**
     * Clears any per-track video override and forces the highest supported bitrate only for
     * "best"; does nothing before a player exists.
     */
    void applyQuality() { ExoPlayer p = host.player(); if (p == null) return; p.setTrackSelectionParameters(p.getTrackSelectionParameters().buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO).setForceHighestSupportedBitrate(quality.equals("best")).build()); }
    /**
     * Dismiss listener shared by both pickers: frees the slot, restores focus to the bar and
     * reports activity.
     */
    private void closed() { dialog = null; focus(); host.interacted(); }

    void showChannels() {
        // Nothing opens when there are no channels or another picker is already showing.
        if (session.channels.isEmpty() || isDialogOpen()) return;
        LinearLayout body = new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(20), dp(12), dp(20), dp(10));
        EditText search = new EditText(activity); search.setSingleLine(true); search.setHint("Search channels or categories"); search.setTextSize(16); body.addView(search);
        Spinner groups = new Spinner(activity); List<String> names = new ArrayList<>(); names.add("All categories"); Set<String> unique = new LinkedHashSet<>();
        // Position 0 is "All categories"; the remaining entries are distinct groups in first-seen
        // order, so position p > 0 maps to `names.get(p)`.
        for (PlaybackSession.Channel c : session.channels) unique.add(c.group); names.addAll(unique);
        ArrayAdapter<String> groupAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, names); groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); groups.setAdapter(groupAdapter); body.addView(groups, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(46)));
        TextView count = new TextView(activity); body.addView(count); ListView list = new ListView(activity); list.setChoiceMode(ListView.CHOICE_MODE_SINGLE); list.setFastScrollEnabled(true); body.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        List<PlaybackSession.Channel> matches = new ArrayList<>();
        // The adapter wraps `matches`, which `filter` refills in place before calling
        // `notifyDataSetChanged`.
        ArrayAdapter<PlaybackSession.Channel> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_2, android.R.id.text1, matches) {
            // Each row shows the title, then the group, with "Watching" added when the id matches
            // the current channel.
            @Override public View getView(int position, View recycled, ViewGroup parent) { View row = super.getView(position, recycled, parent); PlaybackSession.Channel c = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(c.title); ((TextView) row.findViewById(android.R.id.text2)).setText(c.group + (session.current() != null && c.id.equals(session.current().id) ? "  ·  Watching" : "")); row.setMinimumHeight(dp(58)); return row; }
        };
        // Selecting category 0 passes a null group, which `session.search` treats as no group
        // filter.
        list.setAdapter(adapter); Runnable filter = () -> { matches.clear(); matches.addAll(session.search(search.getText().toString(), groups.getSelectedItemPosition() == 0 ? null : names.get(groups.getSelectedItemPosition()))); adapter.notifyDataSetChanged(); count.setText(matches.isEmpty() ? "No channels found" : matches.size() + " channels"); };
        search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){filter.run();} public void afterTextChanged(Editable e){} });
        groups.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> a,View v,int p,long id){filter.run();} public void onNothingSelected(AdapterView<?> a){} });
        AlertDialog picker = new AlertDialog.Builder(activity).setTitle("Switch channel").setView(body).setNegativeButton("Back to video", (d,w)->{}).create(); dialog = picker;
        // Hides the keyboard and closes the picker; choosing the channel already playing only
        // closes it without calling `host.select`.
        list.setOnItemClickListener((parent,row,pos,id) -> { PlaybackSession.Channel channel = matches.get(pos); ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(search.getWindowToken(), 0); picker.dismiss(); if (session.current()==null||!session.current().id.equals(channel.id)) host.select(channel); });
        picker.setOnDismissListener(d -> closed()); picker.show(); Window window = picker.getWindow();
        // Sized to fit the screen with a margin, e.g. 1920×1080 at density 2 gives min(1856, 1240)
        // × min(1008, 1160) = 1240 × 1008 px.
        if (window != null) { window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); window.setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels-dp(32), dp(620)), Math.min(activity.getResources().getDisplayMetrics().heightPixels-dp(36), dp(580))); }
        // The first `filter.run()` fills the list; the current channel is preselected when it is
        // in the matches, and focus goes to the list so the keyboard stays closed; Done in the
        // search field sends focus back to the list.
        filter.run(); int selected = matches.indexOf(session.current()); if (selected >= 0) list.setSelection(selected); list.requestFocus(); search.setOnEditorActionListener((v,a,k)->{((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(search.getWindowToken(),0);list.requestFocus();return true;});
    }

    /**
     * Example: 1280×720, 29.97 fps, 3,500,000 bps gives "1280 × 720 · 30 fps · 3.5 Mbps";
     * Locale.US keeps the decimal point a dot.
     */
    private String format(Format f) { String resolution = f.width > 0 && f.height > 0 ? (f.width + " × " + f.height) : "Source video"; if (f.frameRate > 0) resolution += " · " + Math.round(f.frameRate) + " fps"; if (f.bitrate>0) resolution += String.format(Locale.US," · %.1f Mbps", f.bitrate/1_000_000d); return resolution; }
    /**
     * A single selectable video track: its group, its index within that group, and that track's
     * format.
     */
    private static final class Choice { final Tracks.Group group; final int index; final Format format; Choice(Tracks.Group group, int index){this.group=group;this.index=index;format=group.getTrackFormat(index);} }
    void showQuality() {
        ExoPlayer p = host.player(); if (p == null || isDialogOpen()) return; List<Choice> tracks = new ArrayList<>();
        // Only supported tracks from video groups are offered.
        for (Tracks.Group group : p.getCurrentTracks().getGroups()) if (group.getType()==C.TRACK_TYPE_VIDEO) for (int i=0;i<group.length;i++) if (group.isTrackSupported(i)) tracks.add(new Choice(group,i));
        // Sorted by pixel area, largest first (computed in long to avoid int overflow), then by
        // bitrate, highest first, so 1920×1080 is listed above 1280×720.
        tracks.sort((a,b)->{ int area=Long.compare((long)b.format.width*b.format.height,(long)a.format.width*a.format.height); return area!=0?area:Integer.compare(b.format.bitrate,a.format.bitrate); });
        // Rows 0 and 1 are fixed, so the track at list index i appears at row i + 2.
        List<String> labels = new ArrayList<>(); labels.add("Auto — adapts to your connection"); labels.add("Best available — needs more bandwidth"); for (Choice c: tracks) labels.add(format(c.format));
        // In manual mode the first currently selected track is checked; if none is selected, Auto
        // (row 0) stays checked.
        int checked = quality.equals("best") ? 1 : 0; if (quality.equals("manual")) for (int i=0;i<tracks.size();i++) if (tracks.get(i).group.isTrackSelected(tracks.get(i).index)) { checked=i+2; break; }
        AlertDialog choices = new AlertDialog.Builder(activity).setTitle("Video quality · source resolution").setSingleChoiceItems(labels.toArray(new String[0]), checked, (d,which)-> {
            // Auto and Best are saved to preferences and applied through `applyQuality`.
            if (which<2) { quality = which==1?"best":"auto"; activity.getSharedPreferences("playback",Context.MODE_PRIVATE).edit().putString("quality",quality).apply(); applyQuality(); }
            else { Choice c=tracks.get(which-2); quality="manual"; p.setTrackSelectionParameters(p.getTrackSelectionParameters().buildUpon().setForceHighestSupportedBitrate(false).clearOverridesOfType(C.TRACK_TYPE_VIDEO).setOverrideForType(new TrackSelectionOverride(c.group.getMediaTrackGroup(), c.index)).build()); }
            // Refreshes the quality label before closing, whichever row was chosen.
            updateTitle(); d.dismiss();
        }).setNegativeButton("Back to video", (d,w)->{}).create(); dialog=choices; choices.setOnDismissListener(d->closed()); choices.show();
        // With fewer than two supported tracks there is nothing to choose between, so the message
        // points to other versions of the channel.
        Toast.makeText(activity, tracks.size()<2 ? "This channel provides one video quality. Try its HD/FHD version in Channels if available." : "Quality depends on the provider’s source. Choose Auto if Best buffers.", Toast.LENGTH_LONG).show();
    }
}
