/*
 * Checks the state that WanApi.init leaves after the base class's setup. The base URL property
 * points at the local machine. Channel and sub-channel ids are set, and the stored profile holds
 * the channel and the customer-service phone from the server. The floating button exists but is
 * hidden. Old stored user JSON moves to profile version 1.
 */
package com.cysavik.wansdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.cysavik.wansdk.SdkTest;
import com.cysavik.wansdk.floatwindow.FloatWindow;
import com.cysavik.wansdk.storage.UserProfile;

import org.junit.Test;

public class WanApiInitTest extends SdkTest {

    @Test
    public void initTakesTheChannelFromAssetsReachesTheServerAndBuildsTheButtonHidden() {
        assertTrue(System.getProperty("wansdk.base_url").startsWith("http://127.0.0.1:"));
        // Both ids come from the wan_channel_ asset name of the test build, split into channel and
        // sub-channel.
        assertEquals("1002", WanApi.getChannelId());
        assertEquals("5", WanApi.getSubChannelId());
        assertEquals("1002", UserProfile.getInstance().getChannelId());
        // customer-service info came from the gateway on this machine
        assertEquals(server.kefuTel, UserProfile.getInstance().getCustomerServiceTel());
        assertNotNull(FloatWindow.get());
        assertEquals(View.GONE, floatButton().getVisibility());
    }

    @Test
    public void initMigratesTheOldUserJson() {
        // Writes a version-0 profile in the old JSON shape, then runs init a second time so it
        // reads that profile.
        host.getSharedPreferences("user_profile", Context.MODE_PRIVATE).edit()
                .putInt("profile_version", 0)
                .putString("user", "{\"username\":\"old\",\"mobile\":\"13800138000\",\"autoLogin\":true}")
                .commit();
        WanApi.init(host, "1", null);

        UserProfile profile = UserProfile.getInstance();
        assertEquals("old", profile.getUsername());
        assertEquals(2, profile.getAutoLogin());
        assertEquals(1, profile.getProfileVersion());
        assertEquals("13800138000", profile.getMobile());
    }
}
