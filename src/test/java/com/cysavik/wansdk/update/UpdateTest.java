/*
 * Drives the app-update flow. The test server offers a version newer than the assets' version 3,
 * either at login or through UpdateChecker. UpdateActivity shows the server's notes and downloads
 * the file with a progress bar. The file is then installed through a view intent only when the
 * archive's package name and signer both match the running app; otherwise it is deleted and a
 * failure toast is shown. After each test, resetUpdateSettings clears the server's update fields
 * so later logins in the run are not diverted to the update screen.
 */
package com.cysavik.wansdk.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cysavik.wansdk.SdkTest;
import com.cysavik.wansdk.api.WanApi;
import com.cysavik.wansdk.user.LoginActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends SdkTest {

    /**
     * The signer given to the running app in download; an archive counts as ours only when it
     * carries this same signature.
     */
    private static final Signature OURS = new Signature(new byte[] {1, 2, 3});

    @After
    public void resetUpdateSettings() {
        server.latestVersion = null;
        server.refusedVersion = null;
        server.updateAbsolute = false;
    }

    /**
     * Offers version 4 and expects login to open UpdateActivity instead of the login screen; the
     * note includes the flag so two offers in one test can be told apart.
     */
    private UpdateActivity loginOffered(boolean absolute) {
        server.latestVersion = "4";
        server.updateAbsolute = absolute;
        server.updateNote = "note " + absolute;
        WanApi.login(loginListener());
        UpdateActivity update = next(UpdateActivity.class);
        assertEquals("note " + absolute, SdkTest.<TextView>view(update, "updateNotesTextView").getText().toString());
        return update;
    }

    /** Clicks "update" with the given archive info for the downloaded file; waits for the outcome. */
    private File download(UpdateActivity update, PackageInfo archive) throws Exception {
        // A fixed seed of 7 serves identical bytes on every run, so the written file can be
        // compared with them byte for byte.
        server.updateFile = new byte[200000];
        new Random(7).nextBytes(server.updateFile);
        File file = new File(update.path);
        // The download path is fixed when the class is loaded (once a run); a device has one
        // external storage, so it stands for this test's too.
        ShadowEnvironment.setExternalStorageDirectory(file.getParentFile().getParentFile().getParentFile().toPath());
        ShadowPackageManager pm = shadowOf(update.getPackageManager());
        // The running package gets the OURS signature, which the install tests below compare
        // against the archive's signer.
        pm.getInternalMutablePackageInfo(update.getPackageName()).signatures = new Signature[] {OURS};
        // With a null archive no package info is registered for the path, so nothing can be read
        // from the downloaded bytes.
        if (archive != null) {
            pm.setPackageArchiveInfo(file.getAbsolutePath(), archive);
        }
        // Deleting any earlier file and resetting toasts lets the checks after this call see only
        // this download's file and toast.
        file.delete();
        ShadowToast.reset();
        click(update, "updateButton");
        // The click swaps the offer layout for the progress layout at once, before the download
        // ends.
        assertEquals(View.GONE, view(update, "newLinearLayout").getVisibility());
        assertEquals(View.VISIBLE, view(update, "updatingLinearLayout").getVisibility());
        // A download ends either with a failure toast or with a started install activity, so the
        // wait stops on whichever comes first.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return toast() != null
                        || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        // The bar reaches 100 in every outcome, including the failing ones, because the file is
        // fully downloaded before the archive is checked.
        assertEquals(100, SdkTest.<ProgressBar>view(update, "downloadProgressBar").getProgress());
        return file;
    }

    private static PackageInfo archive(String packageName, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {signature};
        return info;
    }

    @Test
    public void loginOffersAnUpdateThatDownloadsWithProgressAndInstallsOurSignedApk() throws Exception {
        UpdateActivity update = loginOffered(false);
        File file = download(update, archive(update.getPackageName(), OURS));

        assertTrue(file.getPath().endsWith("/yqwb/apps/update.apk"));
        assertArrayEquals(server.updateFile, Files.readAllBytes(file.toPath()));
        // The install intent opens the file through a content URI whose authority is the package
        // name plus ".fileProvider".
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(update.getPackageName() + ".fileProvider", install.getData().getAuthority());
        assertNull(toast());
    }

    @Test
    public void anApkNotOursOrNotSignedByUsIsDeletedAndNotInstalled() throws Exception {
        UpdateActivity update = loginOffered(false);
        // plain bytes: no package can be read from them
        File file = download(update, null);
        assertEquals("安装失败", toast());
        assertFalse(file.exists());
        // this app, another signer
        file = download(update, archive(update.getPackageName(), new Signature(new byte[] {9})));
        assertEquals("安装失败", toast());
        assertFalse(file.exists());
        // another app, our signer
        file = download(update, archive("com.other.game", OURS));
        assertEquals("安装失败", toast());
        assertFalse(file.exists());
        // None of the three rejected downloads started any activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aForcedUpdateIgnoresBackAndAnOptionalOneCloses() {
        UpdateActivity forced = loginOffered(true);
        // A forced update stays open on back, while an optional one finishes.
        forced.onBackPressed();
        assertFalse(forced.isFinishing());

        UpdateActivity optional = loginOffered(false);
        optional.onBackPressed();
        assertTrue(optional.isFinishing());
    }

    @Test
    public void withoutANewerVersionLoginGoesOnAndARefusedVersionShowsItsMessageFirst() {
        // the assets say version 3
        server.latestVersion = "3";
        WanApi.login(loginListener());
        next(LoginActivity.class);

        // A refused version still lands on the login screen, but its message is toasted first.
        server.refusedVersion = "3";
        WanApi.login(loginListener());
        next(LoginActivity.class);
        assertEquals("当前版本已停用，请下载新版本", toast());
    }

    @Test
    public void updateCheckerOpensTheUpdateScreenOnlyWhenAnUpdateIsOffered() {
        server.latestVersion = "3";
        UpdateChecker.check(host, "1", "1002", "5");
        // idle lets the check's response arrive; with no newer version no activity is started.
        idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        server.refusedVersion = "3";
        UpdateChecker.check(host, "1", "1002", "5");
        idle();
        assertEquals("当前版本已停用，请下载新版本", toast());
        // A refused version only toasts and does not open the update screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        server.refusedVersion = null;
        server.latestVersion = "4";
        server.updateAbsolute = true;
        UpdateChecker.check(host, "1", "1002", "5");
        UpdateActivity update = next(UpdateActivity.class);
        // The server's forced flag arrives in UpdateActivity as the value 1, and the download URL
        // points at update.apk.
        assertEquals(1, update.absolute);
        assertTrue(update.url.endsWith("/update.apk"));
    }
}
