/*
 * Checks RuntimePermissions on a Robolectric activity. request returns false when every added
 * permission is already granted. It returns true when some are missing and asks the system only
 * for those. verifyPermissions is true only for a non-empty result array in which every entry is
 * PERMISSION_GRANTED.
 */
package com.cysavik.wansdk.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RuntimePermissionsTest {

    @Test
    public void asksOnlyForWhatIsMissingAndVerifiesEveryResult() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only READ_PHONE_STATE is granted, so the second request must list just the storage
        // permission even though both were added.
        shadowOf(activity).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        RuntimePermissions granted = new RuntimePermissions(activity).add(Manifest.permission.READ_PHONE_STATE);
        assertFalse(granted.request(activity, RuntimePermissions.REQUEST_READ_PHONE_STATE));

        RuntimePermissions missing = new RuntimePermissions(activity)
                .add(Manifest.permission.READ_PHONE_STATE)
                .add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(missing.request(activity, RuntimePermissions.REQUEST_WRITE_EXTERNAL_STORAGE));
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        int ok = PackageManager.PERMISSION_GRANTED;
        int no = PackageManager.PERMISSION_DENIED;
        // One denied entry is enough to fail, and an empty array also counts as not granted.
        assertTrue(RuntimePermissions.verifyPermissions(new int[]{ok, ok}));
        assertFalse(RuntimePermissions.verifyPermissions(new int[]{ok, no}));
        assertFalse(RuntimePermissions.verifyPermissions(new int[0]));
    }
}
