/*
 * Checks that formatDuration splits milliseconds into hh:mm:ss.mmm, such as 3723004 into 1 h, 2
 * min, 3 s and 4 ms, with hours going past 24.
 */
package com.manager.appgo.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The duration shown in an app's usage details.
 */
public class CommonUtilsTest {

    @Test
    public void durationHoursGoPastADay() {
        assertEquals("01:02:03.004", CommonUtils.formatDuration(3723004));
        assertEquals("25:00:00.000", CommonUtils.formatDuration(90000000));
    }
}
