package nl.evvilio.android.thuisarts.views.pickerdialog;

/**
 * The {@link DateTimeDialogCallback} interface ensures that the activity or fragment implements
 * a onDateTimeSet method to handle the users selection.
 */
public interface DateTimeDialogCallback {
    /**
     * Called upon completion of a dialog that offers a date selection. The target fragment, or
     * otherwise the activity, of the {@link DatePickerDialogFragment} must implement this interface,
     * otherwise the DialogFragment will throw an exception.
     *
     * @param timeInMillis The selected date and time in milliseconds since the epoch.
     * @param referencedViewId  The resource identifier the view that originally called up
     *                          the DialogFragment.
     */
    void onDateTimeSet(Long timeInMillis, int referencedViewId);
}
