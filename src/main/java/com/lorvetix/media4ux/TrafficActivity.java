/*
 * Shows local traffic for the coordinates that openTraffic hands over: a public web map's live
 * traffic view centred on "lat" and "lon", under the "label" extra as its title.
 */
package com.lorvetix.media4ux;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class TrafficActivity extends Activity {
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        double latitude = getIntent().getDoubleExtra("lat", 0);
        double longitude = getIntent().getDoubleExtra("lon", 0);
        setTitle(getIntent().getStringExtra("label"));
        WebView web = new WebView(this);
        web.setBackgroundColor(0xFF0B0C0E);
        web.getSettings().setJavaScriptEnabled(true);
        // The map's own redirects stay inside this view.
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        // Locale.US keeps a decimal point in the coordinates.
        web.loadUrl(String.format(Locale.US, "https://www.google.com/maps/@%.6f,%.6f,14z/data=!5m1!1e1", latitude, longitude));
    }
}
