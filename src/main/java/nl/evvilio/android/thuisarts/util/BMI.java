/*
 * Classifies a body mass index into six weight classes, each with an upper threshold, a message
 * string resource and a flag for whether the message is shown; getWeightClass walks the thresholds
 * in ascending order.
 */
package nl.evvilio.android.thuisarts.util;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import nl.evvilio.android.thuisarts.R;

public enum BMI {
    BELOW(18, false, R.string.underweight),
    NORMAL(25, false, R.string.normal_weight),
    LIGHT(27, true, R.string.slightly_overweight),
    MODERATE(30, true, R.string.moderately_overweight),
    SERIOUS(40, true, R.string.seriously_overweight),
    MORBID(1000, true, R.string.morbidly_obese);

    // Static initialization
    private final static Map<Integer, BMI> thresholdLookup = new LinkedHashMap<>();
    static {
        // LinkedHashMap keeps declaration order, which is ascending, so the first match in
        // getWeightClass is the lowest threshold.
        for (BMI b : EnumSet.allOf(BMI.class))
            thresholdLookup.put(b.getBmiThreshold(), b);
    }

    // Class properties
    private int mMessageResId;
    private boolean mShowSubject;
    private int mBmiThreshold;

    BMI(int bmiThreshold, boolean showSubject, int message) {
        this.mMessageResId = message;
        this.mBmiThreshold = bmiThreshold;
        this.mShowSubject = showSubject;
    }

    public int getMessageResId() {
        return mMessageResId;
    }

    public boolean showMessage() {
       return mShowSubject;
    }

    public int getBmiThreshold() {
        return mBmiThreshold;
    }


    /**
     * Use enumeration ordering to find BMI class
     * @param bmi BMI of the user
     * @return The BMI found, or null if it is not below any threshold.
     */
    public static BMI getWeightClass(double bmi) {
        // A BMI of 26.4 passes 18 and 25 and stops at 27, giving LIGHT; exactly 25 is also LIGHT
        // because the test is strict, and 1000 or more yields null.
        for (int threshold : thresholdLookup.keySet()) {
            if (bmi < threshold) {
                return thresholdLookup.get(threshold);
            }
        }
        return null;
    }
}
