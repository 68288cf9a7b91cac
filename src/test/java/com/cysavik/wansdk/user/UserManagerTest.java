/*
 * Takes one user through login, passive and active logout, auto-login and sign-up against the test
 * server, and checks the auto-login status and saved password after each step. Every step reads
 * and writes the same UserProfile singleton, so each one starts from the state the step before it
 * left.
 */
package com.cysavik.wansdk.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cysavik.wansdk.SdkTest;
import com.cysavik.wansdk.storage.UserProfile;

import org.junit.Test;

/** The auto-login status that WanApi.login reads: 2 means log in with the saved password. */
public class UserManagerTest extends SdkTest {

    @Test
    public void loginMovesOnlyZeroToTwoSignUpForcesTwoActiveLogoutTurnsTwoToZero() {
        UserManager users = UserManager.getInstance();
        UserProfile profile = UserProfile.getInstance();
        String username = unique("user");
        // The account is registered with an empty mobile, so this login goes by username.
        server.addAccount(username, "secret1", "");

        // A status of 1 before login must still be 1 afterwards; only 0 is raised to 2.
        profile.setAutoLogin(1).save();
        users.login(username, "secret1").blockingFirst();
        assertEquals(1, profile.getAutoLogin());
        profile.setAutoLogin(0).save();
        users.login(username, "secret1").blockingFirst();
        assertEquals(2, profile.getAutoLogin());

        // passive logout keeps the password and the status, so auto-login can run again
        users.logout(false);
        assertFalse(users.isLogined());
        assertEquals("secret1", profile.getPassword());
        assertEquals(2, profile.getAutoLogin());
        users.autoLogin().blockingFirst();
        assertTrue(users.isLogined());

        // An active logout clears the saved password and drops status 2 to 0.
        users.logout(true);
        assertNull(profile.getPassword());
        assertEquals(0, profile.getAutoLogin());
        // An active logout leaves any status other than 2 as it is, and the repeat below checks
        // this with 1.
        profile.setAutoLogin(1).save();
        users.logout(true);
        assertEquals(1, profile.getAutoLogin());

        // The username is "s" plus the unique mobile with its first four characters dropped, so it
        // is new on each run. Sign-up is expected to set 2 even though the status is 1 going in.
        users.signUpByUsername("s" + uniqueMobile().substring(4), "secret1").blockingFirst();
        assertEquals(2, profile.getAutoLogin());
        assertTrue(users.isLogined());
    }
}
