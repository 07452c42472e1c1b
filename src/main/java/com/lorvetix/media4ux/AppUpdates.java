/*
 * Offers, downloads, verifies and hands to the system installer a newer build of this app,
 * described by a JSON object from the web page or from the brand config endpoint. offer checks the
 * announcement and shows a dialog. Choosing Update runs download on the single worker thread,
 * which streams to candidate.apk, checks its size, SHA-256, package name, version and signing
 * certificate, renames it to update.apk and posts back to the UI thread to call install. The busy,
 * dialog, pendingInstall and destroyed fields are only touched on the UI thread; the worker
 * reports through runOnUiThread. If install permission is missing, resume retries once the
 * activity comes back with it granted.
 */
package com.lorvetix.media4ux;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdates {
    private final Activity activity;
    /**
     * A single thread keeps checks and downloads strictly one at a time, and shutdownNow in
     * destroy interrupts it, which the download loop notices between chunks.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private AlertDialog dialog;
    private File pendingInstall;
    /**
     * True from the start of download until its result is posted back to the UI thread; while set,
     * offers, checks and further downloads are refused.
     */
    private boolean busy = false;
    private boolean destroyed = false;
    /**
     * Last version shown in a dialog; automatic offers of that same version are refused for the
     * life of this object, while manual checks ignore it.
     */
    private long offeredVersion = 0;

    AppUpdates(Activity activity) {
        this.activity = activity;
    }

    /**
     * Automatic entry point, subject to offeredVersion and the 24-hour Later snooze.
     */
    void offer(JSONObject update) {
        offer(update, false);
    }

    /**
     * Returns true only when a dialog was actually shown; checkNow relies on false to tell the
     * user nothing was found. Any missing key or parse error lands in the catch and also yields
     * false. Requiring window focus keeps the dialog from appearing while the activity is
     * backgrounded or covered.
     */
    private boolean offer(JSONObject update, boolean manual) {
        if (destroyed || activity.isFinishing() || !activity.hasWindowFocus() || busy || dialog != null || update == null) return false;
        try {
            long version = update.getLong("versionCode");
            // Example: with VERSION_CODE 15, versionCode 16 passes while 15 or lower is refused,
            // as is an announcement naming a different package id.
            if (version <= BuildConfig.VERSION_CODE || (!manual && version == offeredVersion) || !activity.getPackageName().equals(update.getString("packageId"))) return false;
            // minSdk defaults to 26 when the announcement omits it.
            if (update.optInt("minSdk", 26) > android.os.Build.VERSION.SDK_INT) return false;
            String expectedDigest = update.getString("sha256");
            String expectedCertificate = update.getString("certificateSha256");
            // Only offer releases signed with the same certificate as the installed app.
            if (!expectedDigest.matches("[a-fA-F0-9]{64}") || !expectedCertificate.equalsIgnoreCase(certificate(installed()))) return false;
            // Called only to validate apkPath and the scheme; the returned URL is discarded, and
            // an invalid path throws and so suppresses the offer.
            downloadURL(update);
            SharedPreferences prefs = activity.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
            // Time of the last Later press for this exact version, or 0 if never pressed.
            long later = prefs.getLong("later-" + version, 0);
            // Example: Later pressed 10 hours ago gives a difference below 86,400,000 ms, so
            // automatic offers stay quiet; manual checks skip this test.
            if (!manual && System.currentTimeMillis() - later < 24 * 60 * 60 * 1000L) return false;
            // Recorded before showing, so a repeat automatic offer of this version is refused even
            // after the dialog closes.
            offeredVersion = version;
            dialog = new AlertDialog.Builder(activity)
                    .setTitle("Media4UX update available")
                    .setMessage("Version " + update.getString("versionName") + "\n\n"
                            + update.optString("notes", "Improvements are ready.")
                            + "\n\nYour saved accounts and favorites stay on this device. Android will ask you to confirm installation.")
                    .setPositiveButton("Update", (d, choice) -> download(update))
                    .setNegativeButton("Later", (d, choice) -> activity.getSharedPreferences("app-updates", Context.MODE_PRIVATE)
                            .edit().putLong("later-" + version, System.currentTimeMillis()).apply())
                    .create();
            // Clearing the field on dismissal reopens offer, which refuses while any dialog
            // exists.
            dialog.setOnDismissListener(d -> dialog = null);
            dialog.show();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Manual check from the page: fetches the brand config off the UI thread, then offers its
     * appUpdate in manual mode so the snooze and offeredVersion are bypassed.
     */
    void checkNow() {
        if (busy || destroyed) return;
        Toast.makeText(activity, "Checking for an app update…", Toast.LENGTH_SHORT).show();
        worker.execute(() -> {
            try {
                JSONObject brand = new JSONObject(Network.get(BuildConfig.CONFIG_ORIGIN + "/api/config?brand=" + Uri.encode(BuildConfig.BRAND_ID)))
                        .getJSONObject("brand");
                // A brand with enabled set to false yields null, which offer rejects, so the user
                // sees the no-update message.
                JSONObject update = brand.optBoolean("enabled", true) ? brand.optJSONObject("appUpdate") : null;
                activity.runOnUiThread(() -> {
                    // destroyed is checked again because the activity may have been torn down
                    // while the request ran.
                    if (!destroyed && !offer(update, true)) {
                        Toast.makeText(activity, "No newer compatible app update has been published.", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> {
                    if (!destroyed) Toast.makeText(activity, "Could not check for updates. Try again when you are connected.", Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Reads this app's own package info including signer data, which certificate needs.
     */
    private PackageInfo installed() throws Exception {
        return activity.getPackageManager().getPackageInfo(activity.getPackageName(), signatureFlags());
    }

    /**
     * API 28 and above use GET_SIGNING_CERTIFICATES; older versions only support GET_SIGNATURES,
     * matching the branches in certificate.
     */
    private static int signatureFlags() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
    }

    /**
     * Returns the lowercase hex SHA-256 of the single signing certificate. No signer or more than
     * one current signer throws, so offer returns false and download fails instead of comparing
     * just one of several.
     */
    private static String certificate(PackageInfo info) throws Exception {
        if (info == null) throw new IOException("Missing package");
        @SuppressWarnings("deprecation")
        Signature[] signatures = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P && info.signingInfo != null
                ? info.signingInfo.getApkContentsSigners()
                : info.signatures;
        if (signatures == null || signatures.length != 1) throw new IOException("Unsupported signer");
        return hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()));
    }

    /**
     * Two lowercase hex digits per byte; & 0xFF turns a byte of -1 into 255, giving ff rather than
     * a sign-extended value. A 32-byte digest becomes 64 characters, the length the sha256 pattern
     * in offer expects.
     */
    private static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder();
        for (byte currentByte : bytes) {
            output.append(String.format(Locale.ROOT, "%02x", currentByte & 0xFF));
        }
        return output.toString();
    }

    /**
     * Accepts only one file name directly under /downloads/ ending in .apk, for example
     * /downloads/media4ux-16.apk; further slashes are refused. The resulting URL must also use
     * HTTPS.
     */
    private URL downloadURL(JSONObject update) throws Exception {
        String path = update.getString("apkPath");
        if (!path.matches("/downloads/[A-Za-z0-9._-]+\\.apk")) throw new IOException("Invalid download");
        URL url = new URL(BuildConfig.CONFIG_ORIGIN + path);
        if (!"https".equals(url.getProtocol())) throw new IOException("HTTPS required");
        return url;
    }

    /**
     * At most one download runs; busy is set here on the UI thread and cleared there on both
     * success and failure.
     */
    private void download(JSONObject update) {
        if (busy) return;
        busy = true;
        Toast.makeText(activity, "Downloading and checking the update…", Toast.LENGTH_LONG).show();
        worker.execute(() -> {
            File candidate = null;
            HttpURLConnection connection = null;
            try {
                long expectedSize = update.getLong("sizeBytes");
                // Sizes below 1024 bytes or above 100,000,000 bytes are refused before any network
                // traffic.
                if (expectedSize < 1024 || expectedSize > 100_000_000L) throw new IOException("Invalid size");
                File directory = new File(activity.getCacheDir(), "updates");
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Storage unavailable");
                // Data goes to candidate.apk first and becomes update.apk only after every check
                // passes, so a partial or rejected file never sits at the install path.
                candidate = new File(directory, "candidate.apk");
                File pending = new File(directory, "update.apk");
                connection = (HttpURLConnection) downloadURL(update).openConnection();
                // Redirects are not followed, so a 3xx response fails the HTTP_OK test instead of
                // fetching from another location.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(30_000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Download unavailable");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long written = 0;
                try (InputStream remote = connection.getInputStream();
                     OutputStream local = new FileOutputStream(candidate)) {
                    byte[] buffer = new byte[32768];
                    int read;
                    while ((read = remote.read(buffer)) != -1) {
                        // destroy calls shutdownNow, which interrupts this thread; the loop stops
                        // at the next chunk.
                        if (Thread.currentThread().isInterrupted()) throw new IOException("Cancelled");
                        written += read;
                        // Stops as soon as the stream exceeds the announced size instead of
                        // writing an unbounded file.
                        if (written > expectedSize) throw new IOException("Wrong size");
                        digest.update(buffer, 0, read);
                        local.write(buffer, 0, read);
                    }
                }
                // The stream must end at exactly the announced size, and the hash built while
                // streaming must equal the announced digest, ignoring case.
                if (written != expectedSize || !hex(digest.digest()).equalsIgnoreCase(update.getString("sha256"))) {
                    throw new IOException("Integrity check failed");
                }
                // The downloaded archive must be this package, the announced version and the same signer.
                PackageInfo archive = activity.getPackageManager().getPackageArchiveInfo(candidate.getAbsolutePath(), signatureFlags());
                // getLongVersionCode exists from API 28; earlier versions read the int versionCode
                // field. A null archive maps to 0 and is rejected below.
                long archiveVersion = archive == null ? 0
                        : android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ? archive.getLongVersionCode() : archive.versionCode;
                if (archive == null
                        || !activity.getPackageName().equals(archive.packageName)
                        || archiveVersion != update.getLong("versionCode")
                        || archiveVersion <= BuildConfig.VERSION_CODE
                        || !certificate(archive).equals(certificate(installed()))) {
                    throw new IOException("Incompatible update");
                }
                // Any earlier update.apk is removed first so the rename has a free target.
                if (pending.exists() && !pending.delete()) throw new IOException("Storage unavailable");
                if (!candidate.renameTo(pending)) throw new IOException("Storage unavailable");
                // The install only proceeds if the activity is still alive when this runs.
                activity.runOnUiThread(() -> {
                    busy = false;
                    if (!destroyed) {
                        pendingInstall = pending;
                        install();
                    }
                });
            } catch (Exception error) {
                // Removes the partial or rejected candidate file.
                if (candidate != null) candidate.delete();
                activity.runOnUiThread(() -> {
                    busy = false;
                    if (!destroyed) {
                        Toast.makeText(activity, "The update could not be verified or downloaded. Your installed app and saved accounts are unchanged. Try Check for app updates in Settings.", Toast.LENGTH_LONG).show();
                    }
                });
            } finally {
                // Runs after success and failure alike.
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Hands pendingInstall to the system installer through a FileProvider URI. Without the
     * install-unknown-apps permission it shows a dialog leading to that settings screen and keeps
     * pendingInstall so resume can retry; Later discards it.
     */
    private void install() {
        if (pendingInstall == null || destroyed) return;
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            dialog = new AlertDialog.Builder(activity)
                    .setTitle("Allow Media4UX updates")
                    .setMessage("Android needs your permission for Media4UX to open its app installer. Enable Allow from this source, then return here.")
                    .setPositiveButton("Open settings", (d, choice) -> {
                        try {
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception ignored) {
                            Toast.makeText(activity, "Open Android settings → Install unknown apps → Media4UX to allow this update.", Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton("Later", (d, choice) -> pendingInstall = null)
                    .create();
            // Tracked like the offer dialog, so destroy dismisses it.
            dialog.setOnDismissListener(d -> dialog = null);
            dialog.show();
            return;
        }
        try {
            // The authority is the package name plus .updates and must match a FileProvider that
            // covers the cache updates directory, otherwise getUriForFile throws into the catch.
            Uri contentURI = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", pendingInstall);
            Intent installer = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(contentURI, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(installer);
            // Cleared only after the installer launched; on failure it stays set, so a later
            // resume tries again.
            pendingInstall = null;
        } catch (Exception ignored) {
            Toast.makeText(activity, "Android could not open the installer on this device.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called from the activity's onResume: after the user returns from settings with permission
     * granted, the waiting install starts automatically.
     */
    void resume() {
        if (pendingInstall != null && activity.getPackageManager().canRequestPackageInstalls()) install();
    }

    /**
     * Marks the object dead so callbacks already posted to the UI thread do nothing, closes any
     * open dialog and interrupts the worker.
     */
    void destroy() {
        destroyed = true;
        if (dialog != null) dialog.dismiss();
        worker.shutdownNow();
    }
}
