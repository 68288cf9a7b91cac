package com.cysavik.wansdk.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.cysavik.wansdk.SdkTest;
import com.cysavik.wansdk.api.WanApi;

import org.junit.Test;

public class LoginTest extends SdkTest {

    @Test
    public void usernameLoginThenNewSubAccountThenEnterGameReportsThePlayer() {
        String username = loginAsNewAccount();
        assertEquals(username, player.getNickName());
        assertEquals(player.getUid(), WanApi.getPlay().getUid());
        assertTrue(events.get(events.size() - 1).startsWith("loginSuccess "));
        assertEquals(View.VISIBLE, floatButton().getVisibility());
    }
}
