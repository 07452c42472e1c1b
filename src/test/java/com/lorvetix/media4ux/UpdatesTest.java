package com.lorvetix.media4ux;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.file.Files;
import java.nio.file.Paths;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UpdatesTest.ShadowIncrementalManager.class, UpdatesTest.ShadowArchiveSigningInfo.class})
public class UpdatesTest extends AppTest {
    /** Host only: lets the framework read a signed APK with Os.pread, so its signature is parsed. */
    @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
    public static class ShadowIncrementalManager {
        @Implementation public static boolean isIncrementalFileFd(FileDescriptor fd) { return true; }
    }

    /** Host only: a parsed APK's SigningInfo answers the signers that the framework read. */
    @Implements(SigningInfo.class)
    public static class ShadowArchiveSigningInfo extends ShadowSigningInfo {
        @RealObject SigningInfo real;

        @Override @Implementation protected Signature[] getApkContentsSigners() {
            Signature[] set = super.getApkContentsSigners();
            return set != null ? set : ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callInstanceMethod(real, "getSigningDetails"), "getSignatures");
        }
    }

    /** The device: this app installed, signed with the update's certificate, may install or not. */
    static MainActivity device(boolean mayInstall) throws Exception {
        // FileProvider keeps the first test's cache folder; each test's app has its own.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[]{new Signature(Files.readAllBytes(Paths.get("stubs/target/update.der")))});
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.lorvetix.media4ux").signingInfo = signing;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(mayInstall);
        return focused(launch());
    }

    static MainActivity focused(MainActivity activity) {
        ((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static JSONObject announced() throws Exception {
        return new JSONObject(Network.get("https://player.example/api/config?brand=media4ux")).getJSONObject("brand").getJSONObject("appUpdate");
    }

    static AlertDialog offered(MainActivity activity, JSONObject update) {
        ShadowAlertDialog.reset();
        bridge(activity).offerUpdate(update.toString());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertInstallerStarted(MainActivity activity) throws Exception {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(installer.getDataString().startsWith("content://com.lorvetix.media4ux.updates/"));
        assertTrue(new File(activity.getCacheDir(), "updates/update.apk").isFile());
        assertFalse(new File(activity.getCacheDir(), "updates/candidate.apk").exists());
    }

    @Test public void checkForUpdateAnswersWhetherACompatibleUpdateExists() throws Exception {
        MainActivity activity = focused(launch());
        bridge(activity).checkForUpdate();
        assertEquals("Checking for an app update…", ShadowToast.getTextOfLatestToast());
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("No newer"));
        assertEquals("No newer compatible app update has been published.", ShadowToast.getTextOfLatestToast());
        MainActivity signed = device(false);
        bridge(signed).checkForUpdate();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Media4UX update available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test public void updateIsVerifiedAndHandedToTheInstaller() throws Exception {
        MainActivity activity = device(true);
        AlertDialog dialog = offered(activity, announced());
        assertEquals("Media4UX update available", shadowOf(dialog).getTitle());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertInstallerStarted(activity);
    }

    @Test public void tamperedUpdateLeavesNothingBehind() throws Exception {
        MainActivity activity = device(true);
        press(offered(activity, announced().put("sha256", "0".repeat(64))), DialogInterface.BUTTON_POSITIVE);
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("The update could not be verified"));
        assertArrayEquals(new String[0], new File(activity.getCacheDir(), "updates").list());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void installWaitsForThePermission() throws Exception {
        MainActivity activity = device(false);
        press(offered(activity, announced()), DialogInterface.BUTTON_POSITIVE);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Allow Media4UX updates".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.onResume();
        assertInstallerStarted(activity);
    }

    @Test public void offersOnlyNewerUpdatesOfThisAppFromItsSigner() throws Exception {
        MainActivity activity = device(false);
        JSONObject update = announced();
        assertNull(offered(activity, new JSONObject(update.toString()).put("versionCode", 15)));
        assertNull(offered(activity, new JSONObject(update.toString()).put("packageId", "com.example.other")));
        assertNull(offered(activity, new JSONObject(update.toString()).put("sha256", "abc")));
        assertNull(offered(activity, new JSONObject(update.toString()).put("certificateSha256", "0".repeat(64))));
        assertNull(offered(activity, new JSONObject(update.toString()).put("minSdk", 99)));
        assertNull(offered(activity, new JSONObject(update.toString()).put("apkPath", "/downloads/../x.apk")));
        press(offered(activity, update), DialogInterface.BUTTON_NEGATIVE);
        MainActivity later = device(false);
        assertNull(offered(later, update));
        bridge(later).checkForUpdate();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }
}
