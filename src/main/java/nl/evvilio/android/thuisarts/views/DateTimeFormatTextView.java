package nl.evvilio.android.thuisarts.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.text.format.DateUtils;
import android.util.AttributeSet;

import java.util.Formatter;
import java.util.Locale;

import nl.evvilio.android.thuisarts.R;

/**
 * DateTimeFormatTextView formats the date passed through setTime() into a timezone-aware String
 * value, which it sets on itself.
 */
public class DateTimeFormatTextView extends AppCompatTextView {

    private int mDateTimeFormat;
    private String mTimeZone;

    /**
     * Boxed so that null can mean no time has been set yet.
     */
    private Long mTimeInMillis;

	public DateTimeFormatTextView(Context context) {
		this(context, null, 0);
	}

	public DateTimeFormatTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

    public DateTimeFormatTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // recycle() sits in finally so the array is returned even if a read throws.
        TypedArray params = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DateTimeFormatTextView, 0, 0);

        try {
            // Without the attribute, date, time and year are all shown.
            mDateTimeFormat = params.getInt(R.styleable.DateTimeFormatTextView_dateTimeFormat, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR);
            // Null when the attribute is absent, which DateUtils treats as the device's default
            // zone.
            mTimeZone = params.getString(R.styleable.DateTimeFormatTextView_timeZone);
        } finally {
            params.recycle();
        }
    }

    /**
     * Sets the time as milliseconds since the epoch and formats it according to the parameters
     * passed through the xml.
     *
     * @param timeInMillis milliseconds since the epoch
     */
    public void setTime(long timeInMillis) {
        mTimeInMillis = timeInMillis;

        // A new Formatter for every call, so text from an earlier setTime() is not appended to. 50
        // is only the starting capacity.
        Formatter formatter = new Formatter(new StringBuilder(50),
                Locale.getDefault());

        // Start equals end, so this formats a single instant rather than a range.
        formatter = DateUtils.formatDateRange(getContext(), formatter, mTimeInMillis, mTimeInMillis,
                mDateTimeFormat, mTimeZone);

        setText(formatter.toString());
    }

    /**
     * Gets the field's time as milliseconds since the epoch.
     *
     * @return the time, or null if no time has been set
     */
    public Long getTimeInMillis() {
        return mTimeInMillis;
    }
}
