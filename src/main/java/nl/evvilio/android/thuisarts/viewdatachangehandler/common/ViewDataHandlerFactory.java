package nl.evvilio.android.thuisarts.viewdatachangehandler.common;

import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.util.List;

import nl.evvilio.android.thuisarts.views.DateTimeFormatTextView;
import nl.evvilio.android.thuisarts.views.NumberFormatTextView;

/**
 * A factory that creates the right AbstractViewDataChangeHandler based on the view type.
 */
public class ViewDataHandlerFactory {

    /**
     * Returns a Handler that handles data change.
     * @param view may be a view already tagged with a viewDataChangeHandler but this does not have
     * to be the case.
     * @param recordId on the same dataSource data has to be fetched from
     * @param columnName of the column in the database table.
     * @param interpreters may be an empty list, but not necessarily.
     * @param listener that will be informed about data changes (includes: added, refreshed and removed)
     * @return the new handler, which is also set as tag of the view.
     */
    public static AbstractViewDataChangeHandler handle(View view, long recordId,
            HandledDataSource dSource, String columnName,
            List<AbstractViewDataChangeHandler.ViewInterpreter> interpreters,
            AbstractViewDataChangeHandler.DataChangedListener listener) {
        // The record is fetched by id on the calling thread, then the Cursor overload builds the
        // handler.
        return handle(view, dSource.getRecord(recordId), dSource, columnName, interpreters, listener);
    }


    /**
     * Returns a Handler that handles data change.
     * @param view may be a view already tagged with a viewDataChangeHandler but this does not have
     * to be the case.
     * @param c cursor containing current record data.
     * @return the new handler, which is also set as tag of the view.
     */
    public static AbstractViewDataChangeHandler handle(View view, Cursor c,
            HandledDataSource dSource, String columnName,
            List<AbstractViewDataChangeHandler.ViewInterpreter> interpreters,
            AbstractViewDataChangeHandler.DataChangedListener listener) {
        AbstractViewDataChangeHandler handler;
        ViewType viewType = getViewType(view);

        if (viewType == ViewType.CHECKBOX) {
            handler = new CheckBoxDataHandler(view, c, dSource, columnName, interpreters);
        } else if (viewType == ViewType.SPINNER) {
            handler = new SpinnerDataHandler(view, c, dSource, columnName, interpreters);
        } else if (viewType == ViewType.RADIO_GROUP) {
            handler = new RadioGroupDataHandler(view, c, dSource, columnName, interpreters);
        } else if (viewType == ViewType.EDIT_TEXT) {
            handler = new EditTextDataHandler(view, c, dSource, columnName, interpreters);
        } else if (viewType == ViewType.DATETIME_TEXT_VIEW) {
            handler = new DateTimeDataHandler(view, c, dSource, columnName, interpreters);
        } else if (viewType == ViewType.FORMATTED_NUMBER_TEXT_VIEW) {
            handler = new FormattedNumberTextViewHandler(view, c, dSource, columnName, interpreters);
        } else {
            // Any view that matches none of the checks gets a TextViewDataHandler, including views
            // that are not TextViews at all.
            handler = new TextViewDataHandler(view, c, dSource, columnName, interpreters);
        }
        // The listener is registered before the handler is returned, so the caller cannot miss a
        // change by adding it later.
        handler.addListener(listener);
        // This replaces whatever tag the view had, including a handler from an earlier call. The
        // view ends up tagged with the handler built last.
        view.setTag(handler);
        return handler;
    }

    
    /**
     * Returns a Handler that handles data change.
     * @param view may be a view already tagged with a viewDataChangeHandler but this does not have
     * to be the case.
     * @param r record containing current data.
     * @param columnName of the column in the database table.
     * @param interpreters may be an empty list, but not necessarily.
     * @return the new handler, which is also set as tag of the view.
     */
    public static AbstractViewDataChangeHandler handle(View view, DatabaseRecord r,
            HandledDataSource dSource, String columnName,
            List<AbstractViewDataChangeHandler.ViewInterpreter> interpreters,
            AbstractViewDataChangeHandler.DataChangedListener listener) {
        AbstractViewDataChangeHandler handler;
        ViewType viewType = getViewType(view);

        if (viewType == ViewType.CHECKBOX) {
            handler = new CheckBoxDataHandler(view, r, dSource, columnName, interpreters);
        } else if (viewType == ViewType.SPINNER) {
            handler = new SpinnerDataHandler(view, r, dSource, columnName, interpreters);
        } else if (viewType == ViewType.RADIO_GROUP) {
            handler = new RadioGroupDataHandler(view, r, dSource, columnName, interpreters);
        } else if (viewType == ViewType.EDIT_TEXT) {
            handler = new EditTextDataHandler(view, r, dSource, columnName, interpreters);
        } else if (viewType == ViewType.DATETIME_TEXT_VIEW) {
            handler = new DateTimeDataHandler(view, r, dSource, columnName, interpreters);
        } else if (viewType == ViewType.FORMATTED_NUMBER_TEXT_VIEW) {
            handler = new FormattedNumberTextViewHandler(view, r, dSource, columnName, interpreters);
        } else {
            handler = new TextViewDataHandler(view, r, dSource, columnName, interpreters);
        }

        // The DatabaseRecord overload has the same branching as the Cursor overload. A view type
        // added to one must be added to the other too.
        handler.addListener(listener);
        view.setTag(handler);
        return handler;
    }
    
    private static ViewType getViewType(View view) {
        // The first check that matches decides the type. A view that is an instance of two tested
        // classes gets the earlier one's type, so a subclass must be tested before its superclass.
        return (view instanceof CheckBox) ? ViewType.CHECKBOX
                : (view instanceof RadioGroup) ? ViewType.RADIO_GROUP
                : (view instanceof EditText) ? ViewType.EDIT_TEXT
                : (view instanceof Spinner) ? ViewType.SPINNER
                : (view instanceof DateTimeFormatTextView) ? ViewType.DATETIME_TEXT_VIEW
                : (view instanceof NumberFormatTextView) ? ViewType.FORMATTED_NUMBER_TEXT_VIEW
                : ViewType.TEXT_VIEW;
    }

    /**
     * Add new views in this enum to also add them in getViewType() above. This is used by handle()
     *
     */
    private enum ViewType {
        /**
         * getViewType never returns RADIO_BUTTON, so handle() has no branch for it.
         */
        TEXT_VIEW, EDIT_TEXT, CHECKBOX, SPINNER, RADIO_BUTTON, RADIO_GROUP, 
        DATETIME_TEXT_VIEW, FORMATTED_NUMBER_TEXT_VIEW;
    }


}
