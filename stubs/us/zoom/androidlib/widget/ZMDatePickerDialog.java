// Stand-in for a class of us.zoom.androidlib, a library that is not served: a small working
// replacement with only the members this project calls.
package us.zoom.androidlib.widget;

import android.app.DatePickerDialog;
import android.content.Context;

/** A DatePickerDialog whose bounds are set on the dialog itself. */
public class ZMDatePickerDialog extends DatePickerDialog {

    public ZMDatePickerDialog(Context context, OnDateSetListener listener, int year, int month,
            int dayOfMonth) {
        super(context, listener, year, month, dayOfMonth);
    }

    public void setMinDate(long minDate) {
        getDatePicker().setMinDate(minDate);
    }

    public void setMaxDate(long maxDate) {
        getDatePicker().setMaxDate(maxDate);
    }
}
