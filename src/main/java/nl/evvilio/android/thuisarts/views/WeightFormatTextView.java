/*
 * Shows a weight in kilos using a plural string resource chosen by the number.
 */
package nl.evvilio.android.thuisarts.views;

import android.content.Context;
import android.util.AttributeSet;

import nl.evvilio.android.thuisarts.R;

public class WeightFormatTextView extends NumberFormatTextView {
    private final Context context;

    public WeightFormatTextView(Context context) {
        this(context, null);
    }

    public WeightFormatTextView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public WeightFormatTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Keeps the application context, which setNumber uses only to reach resources.
        this.context = context.getApplicationContext();
    }

    @Override
    public void setNumber(int weightInKilo) {
        mNumber = weightInKilo;
        // getQuantityString picks the plural form for weightInKilo under the current locale's
        // rules, and String.format then fills that same number into the chosen pattern.
        setText(
                String.format(
                        context.getResources().getQuantityString(R.plurals.kilos, weightInKilo),
                        weightInKilo
                )
        );
    }
}
