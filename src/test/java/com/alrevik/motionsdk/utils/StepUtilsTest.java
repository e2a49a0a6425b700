/*
 * Checks StepUtils' calorie and distance formulas against worked values, including step rates,
 * weights and heights at or past the edges of its tables.
 */
package com.alrevik.motionsdk.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StepUtilsTest {

    @Test
    public void caloriesFollowStepRateAndTheTables() {
        assertEquals(17300, StepUtils.getCaloriesPerMinute(100, false, 70, 150));
        assertEquals(0, StepUtils.getCaloriesPerMinute(0, true, 70, 150));
        // 145 steps is still in the 36 band; weight and height beyond the tables take their edges.
        assertEquals((int) (36 * 21.76f) * 145, StepUtils.getCaloriesPerMinute(145, true, 300, 260));
        assertEquals((int) (5 * 7.86f) * 10, StepUtils.getCaloriesPerMinute(10, true, 20, 100));
    }

    @Test
    public void distanceIsAShareOfHeight() {
        // At height 200, the flag changes the distance for 1000 steps only slightly: 830 against
        // 826 metres.
        assertEquals(830, StepUtils.getDistanceMeters(1000, true, 200));
        assertEquals(826, StepUtils.getDistanceMeters(1000, false, 200));
    }
}
