/*
 * Runs under Robolectric and checks ID-number validation, the masking of mobile numbers, names and
 * ID numbers, the one-second countdown of Scheduler, and how the channel and version are read from
 * the names of asset files.
 */
package com.cysavik.wansdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that sign-up, identity authentication, the account screens and init rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void idCardChecksLengthDigitsBirthDateAndCheckDigit() {
        // The trailing check character X passes in both upper and lower case.
        assertTrue(IDCard.IDCardValidate("11010519491231002X"));
        assertTrue(IDCard.IDCardValidate("11010519491231002x"));
        assertTrue(IDCard.IDCardValidate("440304199001010011"));
        // The 15-character form is accepted as well as the 18-character one.
        assertTrue(IDCard.IDCardValidate("110105491231002"));
        assertFalse(IDCard.IDCardValidate("110105194912310021"));   // wrong check digit
        assertFalse(IDCard.IDCardValidate("110101199902300016"));   // 30 February
        assertFalse(IDCard.IDCardValidate("110101209901010011"));   // born in the future
        assertFalse(IDCard.IDCardValidate("1101051949123100"));     // wrong length
        assertFalse(IDCard.IDCardValidate("11010519491231X02X"));   // a letter inside
        // A null number gives false rather than an exception.
        assertFalse(IDCard.IDCardValidate(null));
    }

    @Test
    public void maskingHidesTheMiddle() {
        // A mobile keeps its first three and last four digits, a name keeps only its last
        // character, and an ID number keeps only its first and last.
        assertEquals("138****8000", StringUtils.asteriskMobile("13800138000"));
        assertEquals("**丰", StringUtils.asteriskName("张三丰"));
        assertEquals("1****************X", StringUtils.asteriskIDNumber("11010519491231002X"));
        // Null masks to an empty string, not to null.
        assertEquals("", StringUtils.asteriskMobile(null));
        assertTrue(StringUtils.isEmpty(""));
        assertFalse(StringUtils.isEmpty("a"));
    }

    @Test
    public void aCountdownTicksEachSecondAndFinishesOnce() {
        final List<String> heard = new ArrayList<>();
        // Counting from 2 reports 1 and then 0, so a count of n gives n updates ending at 0. Start
        // comes before the first update and finish after the last.
        new Scheduler().start(2, new Scheduler.OnScheduleListener() {
            @Override
            public void onStart() {
                heard.add("start");
            }

            @Override
            public void onUpdate(int dt) {
                heard.add(String.valueOf(dt));
            }

            @Override
            public void onFinish() {
                heard.add("finish");
            }
        });
        // Advancing the main looper's clock by 10 seconds, far beyond the 2-second count, runs
        // every tick the countdown posted there. A second finish would then show up in the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList("start", "1", "0", "finish"), heard);
    }

    @Test
    public void channelAndVersionComeFromAssetFileNames() {
        Context context = RuntimeEnvironment.getApplication();
        // The whole asset file name comes back, prefix included, not only the part after it.
        assertEquals("wan_channel_1002_5", SystemUtils.getChannelFromAssets(context));
        assertEquals("wan_version_3", SystemUtils.getVersionFromAssets(context));
    }
}
