/*
 * Stateless static helpers estimate calories burned and distance walked from step data, and define
 * a ladder of sensitivity levels. Calories come from a multiplier chosen by cadence band times a
 * factor from a sex-specific weight-by-height table, with out-of-range body sizes clamped to the
 * table edges. Distance multiplies a height-derived stride length by the step count. Neither
 * method keeps state or depends on call order.
 */
package com.alrevik.motionsdk.utils;

public class StepUtils {
    /**
     * Each level is about 1.5 times the one before it, e.g. 1.97 × 1.5 ≈ 2.96 and 10 × 1.5 = 15.
     */
    public static final float SENSITIVITY_1 = 1.97f;
    public static final float SENSITIVITY_2 = 2.96f;
    public static final float SENSITIVITY_3 = 4.44f;
    public static final float SENSITIVITY_4 = 6.66f;
    public static final float SENSITIVITY_5 = 10f;
    public static final float SENSITIVITY_6 = 15f;
    public static final float SENSITIVITY_7 = 22.5f;
    public static final float SENSITIVITY_8 = 33.75f;
    public static final float SENSITIVITY_9 = 50.62f;

    public static final float SENSITIVITY_MINIMUM = SENSITIVITY_1;
    public static final float SENSITIVITY_DEFAULT = SENSITIVITY_5;
    public static final float SENSITIVITY_MAXIMUM = SENSITIVITY_9;

    // rows: weight in steps of 10 starting at 50, columns: height in steps of 10 starting at 140
    private static final float[][] FEMALE_CALORIE_FACTORS = {{6.39f, 6.52f, 6.73f, 7.01f, 7.37f, 7.79f},
            {7.67f, 7.82f, 8.07f, 8.42f, 8.85f, 9.35f}, {8.95f, 9.12f, 9.42f, 9.82f, 10.32f, 10.91f},
            {10.23f, 10.43f, 10.46f, 11.22f, 11.79f, 12.47f}, {11.5f, 11.73f, 12.11f, 12.63f, 13.27f, 14.02f},
            {12.78f, 13.03f, 13.45f, 14.03f, 14.74f, 15.58f}, {14.06f, 14.34f, 14.8f, 15.43f, 16.22f, 17.14f},
            {15.34f, 15.64f, 16.15f, 16.84f, 17.64f, 18.7f}, {15.34f, 15.64f, 16.15f, 16.84f, 17.64f, 18.7f}};
    private static final float[][] MALE_CALORIE_FACTORS = {{7.86f, 7.94f, 8.11f, 8.36f, 8.68f, 9.07f},
            {7.86f, 7.94f, 8.11f, 8.36f, 8.68f, 9.07f}, {9.43f, 9.52f, 9.73f, 10.03f, 10.42f, 10.8f},
            {11.0f, 11.11f, 11.35f, 11.7f, 12.15f, 12.69f}, {12.57f, 12.7f, 12.97f, 13.37f, 13.89f, 14.51f},
            {14.14f, 14.28f, 14.59f, 15.04f, 15.62f, 16.32f}, {15.71f, 15.87f, 16.21f, 16.71f, 17.36f, 18.14f},
            {17.28f, 17.46f, 17.83f, 18.39f, 19.09f, 19.95f}, {18.85f, 19.05f, 19.46f, 20.06f, 20.83f, 21.76f}};

    public static int getCaloriesPerMinute(int stepsPerMinute, boolean isMale, int weight, int height) {
        int caloriesRateMultiplier = 0;
        int stepRate = stepsPerMinute;

        // Bands use strict greater-than, so exactly 145 gets 36, and any rate of 65 or less,
        // including zero or negative, gets 5.
        if (stepRate > 145) {
            caloriesRateMultiplier = 38;
        } else if (stepRate > 135) {
            caloriesRateMultiplier = 36;
        } else if (stepRate > 125) {
            caloriesRateMultiplier = 32;
        } else if (stepRate > 115) {
            caloriesRateMultiplier = 28;
        } else if (stepRate > 105) {
            caloriesRateMultiplier = 23;
        } else if (stepRate > 95) {
            caloriesRateMultiplier = 19;
        } else if (stepRate > 85) {
            caloriesRateMultiplier = 15;
        } else if (stepRate > 75) {
            caloriesRateMultiplier = 11;
        } else if (stepRate > 65) {
            caloriesRateMultiplier = 8;
        } else {
            caloriesRateMultiplier = 5;
        }

        float[][] factors = isMale ? MALE_CALORIE_FACTORS : FEMALE_CALORIE_FACTORS;
        // Rounding to the nearest 10 then offsetting maps 50 kg and 140 cm to index 0; e.g. 74 kg
        // rounds to 70, row 2, and 176 cm rounds to 180, column 4.
        int weightIndex = Math.round(weight / 10.0f) - 5;
        int heightIndex = Math.round(height / 10.0f) - 14;

        // clamp both indices into the table
        if (weightIndex < 0) {
            weightIndex = 0;
        } else if (weightIndex > factors.length - 1) {
            weightIndex = factors.length - 1;
        }
        // The column bound is read from the chosen row; every row in both tables has six entries,
        // covering 140 to 190 cm.
        if (heightIndex < 0) {
            heightIndex = 0;
        } else if (heightIndex > factors[weightIndex].length - 1) {
            heightIndex = factors[weightIndex].length - 1;
        }

        // The cast truncates before multiplying by the rate: 100 steps/min gives 19; female, 70
        // kg, 160 cm gives 9.42; 19 × 9.42 = 178.98 → 178; × 100 = 17800.
        return (int) (caloriesRateMultiplier * factors[weightIndex][heightIndex]) * stepsPerMinute;
    }

    public static int getDistanceMeters(int stepsCount, boolean isMale, int height) {
        int distance;

        float stepSize = height;

        float distanceM;

        // Stride in centimeters is a fixed fraction of height; e.g. a 180 cm male with 1000 steps
        // gets 74.7 cm, so 74700 / 100 → 747 m after truncation.
        if (isMale) {
            // for men = height * 0.415
            distanceM = stepSize * 0.415f;

        } else {
            // for women = height * 0.413
            distanceM = stepSize * 0.413f;
        }

        // height is in centimeters, divide by 100 to get meters
        distance = (int)((stepsCount * distanceM)/100);

        return distance;
    }

}
