/*
 * Dialog fragment that lets the user pick a time filter, either one of five preset periods or a
 * custom from/to date range, and returns the choice to the hosting activity as a result intent.
 * Callers open it through show(), which passes the current type and bounds as arguments.
 * onActivityCreated reads those arguments only on first creation, while onSaveInstanceState and
 * onCreateView carry the values across recreation. Taps in onClick update the shared whenType,
 * startTime and endTime fields, and refreshSelection redraws the check icons and the from/to
 * panels from whenType. Leaving through the back button or the back key goes through
 * applyAndFinish, which posts RESULT_OK with the three values and closes the fragment.
 */
package com.belrozo.videobox.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belrozo.cmmlib.CmmTime;
import com.belrozo.videobox.SimpleActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import us.zoom.androidlib.app.ZMDialogFragment;
import us.zoom.androidlib.util.ZMLog;
import us.zoom.androidlib.utils.ZmAccessibilityUtils;
import us.zoom.androidlib.utils.ZmLocaleUtils;
import us.zoom.androidlib.widget.ZMDatePickerDialog;
import us.zoom.videomeetings.R;

/**
 * Acts as its own click listener for every panel and the back button, and as a
 * SimpleActivity.Callback so the host can forward back-key and search events to it.
 */
public class WhenFilterFragment extends ZMDialogFragment implements View.OnClickListener, SimpleActivity.Callback {

    @Nullable
    private ImageButton backButton;
    
    @Nullable
    private LinearLayout anyTimePanel;
    @Nullable
    private ImageView anyTimeIcon;

    @Nullable
    private LinearLayout todayPanel;
    @Nullable
    private ImageView todayIcon;

    @Nullable
    private LinearLayout yesterdayPanel;
    @Nullable
    private ImageView yesterdayIcon;

    @Nullable
    private LinearLayout last7DaysPanel;
    @Nullable
    private ImageView last7DaysIcon;

    @Nullable
    private LinearLayout last30DaysPanel;
    @Nullable
    private ImageView last30DaysIcon;

    @Nullable
    private LinearLayout customRangePanel;
    @Nullable
    private ImageView customRangeIcon;

    @Nullable
    private LinearLayout fromPanel;
    /**
     * Shows the custom range start formatted with dateFormat; it is package-visible so the
     * anonymous date listeners can update it.
     */
    @Nullable
    TextView fromTimeText;

    @Nullable
    private LinearLayout toPanel;
    @Nullable
    TextView toTimeText;

    /**
     * Shared, mutable calendar reused by updateDateLabels and toTimeMillis. Each call overwrites
     * its fields, so no caller may rely on its state after calling the other.
     */
    @Nullable
    final Calendar calendar = Calendar.getInstance();
    /**
     * Created in onCreateView, so it is null before the view exists; every use checks for null
     * first.
     */
    @Nullable
    SimpleDateFormat dateFormat;


    /**
     * Selected filter: 0 to 5, matching the any-time, today, yesterday, last-7-days, last-30-days
     * and custom-range panels in that order. Only 5 uses startTime and endTime.
     */
    private int whenType;
    /**
     * Start of the custom range in epoch milliseconds, with 0 meaning unset; every preset choice
     * resets it to 0.
     */
    long startTime;
    /**
     * End of the custom range in epoch milliseconds, with 0 meaning unset. A date picked in the
     * end picker sets it to 23:59:59 of that day.
     */
    long endTime;

    // Start Time Selection
    int fromYear;
    /**
     * Zero-based month, as used by both Calendar and DatePicker. These fields are not saved with
     * the instance state; updateDateLabels refills them on resume.
     */
    int fromMonth;
    int fromDay;

    @Nullable
    private ZMDatePickerDialog fromDatePicker;

    // End Time Selection
    int toYear;
    /**
     * Zero-based month for the end picker's initial date, set by updateDateLabels or by the last
     * date picked in the end picker.
     */
    int toMonth;
    int toDay;

    @Nullable
    private ZMDatePickerDialog toDatePicker;

    /**
     * Packs the current filter under the keys that onActivityCreated reads and opens the fragment
     * through SimpleActivity.showForResult for the given parent. The result later arrives as the
     * intent built in applyAndFinish.
     */
    public static void show(@Nullable Fragment parentFragment, int whenType, long startTime, long endTime) {
        Bundle args = new Bundle();
        args.putInt("whenType", whenType);
        args.putLong("whenStartTime", startTime);
        args.putLong("whenEndTime", endTime);
        SimpleActivity.showForResult(parentFragment, WhenFilterFragment.class.getName(), args, 4, 3, 0);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Only looks up views and wires listeners here. Selection state is drawn in onResume, once
        // onActivityCreated has had a chance to load the arguments.
        View view = inflater.inflate(R.layout.zm_mm_search_filter_when_fragment, container, false);

        backButton = view.findViewById(R.id.btnBack);

        anyTimePanel = view.findViewById(R.id.panelAnyTime);
        anyTimeIcon = view.findViewById(R.id.imgAnytime);

        todayPanel = view.findViewById(R.id.panelToday);
        todayIcon = view.findViewById(R.id.imgToday);

        yesterdayPanel = view.findViewById(R.id.panelYesterday);
        yesterdayIcon = view.findViewById(R.id.imgYesterday);

        last7DaysPanel = view.findViewById(R.id.panelLast7Day);
        last7DaysIcon = view.findViewById(R.id.imgLast7Day);

        last30DaysPanel = view.findViewById(R.id.panelLast30Day);
        last30DaysIcon = view.findViewById(R.id.imgLast30Day);

        customRangePanel = view.findViewById(R.id.panelCustomRange);
        customRangeIcon = view.findViewById(R.id.imgCustomRange);

        fromPanel = view.findViewById(R.id.panelFrom);
        fromTimeText = view.findViewById(R.id.txtTimeFrom);

        toPanel = view.findViewById(R.id.panelTo);
        toTimeText = view.findViewById(R.id.txtTimeTo);

        // Each view is checked for null so that a layout lacking a view still inflates; the click
        // for that view is simply never delivered.
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }
        if (anyTimePanel != null) {
            anyTimePanel.setOnClickListener(this);
        }
        if (todayPanel != null) {
            todayPanel.setOnClickListener(this);
        }
        if (yesterdayPanel != null) {
            yesterdayPanel.setOnClickListener(this);
        }
        if (last7DaysPanel != null) {
            last7DaysPanel.setOnClickListener(this);
        }
        if (last30DaysPanel != null) {
            last30DaysPanel.setOnClickListener(this);
        }
        if (customRangePanel != null) {
            customRangePanel.setOnClickListener(this);
        }
        if (fromPanel != null) {
            fromPanel.setOnClickListener(this);
        }
        if (toPanel != null) {
            toPanel.setOnClickListener(this);
        }

        // Restored values are read here, and onActivityCreated skips the arguments when saved
        // state exists, so the user's last choice wins over the values the caller first passed.
        if (savedInstanceState != null) {
            whenType = savedInstanceState.getInt("mWhenType");
            startTime = savedInstanceState.getLong("mStartTime");
            endTime = savedInstanceState.getLong("mEndTime");
        }

        // Formats labels such as the short month name, two-digit day and four-digit year in the
        // app's default locale.
        dateFormat = new SimpleDateFormat("MMM dd, yyyy", ZmLocaleUtils.getLocalDefault());

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the type and the two bounds are saved; the picker fields are rebuilt from them in
        // onResume for a custom range.
        outState.putInt("mWhenType", whenType);
        outState.putLong("mStartTime", startTime);
        outState.putLong("mEndTime", endTime);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // Runs after onCreateView in the fragment lifecycle, so this branch only fills the fields
        // on first creation and never overwrites restored state.
        if (args != null && savedInstanceState == null) {
            whenType = args.getInt("whenType");
            startTime = args.getLong("whenStartTime");
            endTime = args.getLong("whenEndTime");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // For a custom range, fills both labels and the picker fields before the panels become
        // visible. If either bound is 0, this also seeds a default six-month range.
        if (whenType == 5/*custom range*/)
            updateDateLabels();

        refreshSelection();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Redraws the UI from whenType alone: exactly one check icon is visible, and the from/to
     * panels appear only for type 5. It does nothing when any icon or panel is missing.
     */
    private void refreshSelection() {
        if (anyTimeIcon == null
                || todayIcon == null
                || yesterdayIcon == null
                || last7DaysIcon == null
                || last30DaysIcon == null
                || customRangeIcon == null) {
            return;
        }
        if (fromPanel == null
            || toPanel == null) {
            return;
        }

        anyTimeIcon.setVisibility(whenType == 0 ? View.VISIBLE : View.GONE);
        todayIcon.setVisibility(whenType == 1 ? View.VISIBLE : View.GONE);
        yesterdayIcon.setVisibility(whenType == 2 ? View.VISIBLE : View.GONE);
        last7DaysIcon.setVisibility(whenType == 3 ? View.VISIBLE : View.GONE);
        last30DaysIcon.setVisibility(whenType == 4 ? View.VISIBLE : View.GONE);
        customRangeIcon.setVisibility(whenType == 5 ? View.VISIBLE : View.GONE);

        fromPanel.setVisibility(whenType == 5 ? View.VISIBLE : View.GONE);

        // Leaving the custom range closes any open picker, so a later date pick cannot overwrite
        // bounds that the new preset just cleared.
        if (whenType != 5) {
            if (fromDatePicker != null && fromDatePicker.isShowing()) {
                fromDatePicker.dismiss();
            }
            if (toDatePicker != null && toDatePicker.isShowing()) {
                toDatePicker.dismiss();
            }
        }

        toPanel.setVisibility(whenType == 5 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void dismiss() {

        // Routes every dismiss request, including the one at the end of applyAndFinish, through
        // finishFragment(true).
        finishFragment(true);
    }

    @Override
    public void onClick(@Nullable View v) {
        if (v == null) {
            return;
        }

        // Read once per click; each branch then announces its label only when a spoken-feedback
        // service is on.
        boolean isSpokenFeedbackEnabled = ZmAccessibilityUtils.isSpokenFeedbackEnabled(getContext());

        if (v == anyTimePanel) {
            whenType = 0;
            // Presets carry no explicit bounds: the caller receives 0 for both times and must
            // derive the period from the type.
            startTime = 0l;
            endTime = 0l;

            if (isSpokenFeedbackEnabled) {
                ZmAccessibilityUtils.announceForAccessibilityCompat(
                        anyTimePanel,
                        R.string.zm_lbl_filters_when_anytime_acc_text_212356);
            }

            refreshSelection();
        }
        else if (v == todayPanel) {
            whenType = 1;
            startTime = 0l;
            endTime = 0l;

            if (isSpokenFeedbackEnabled) {
                ZmAccessibilityUtils.announceForAccessibilityCompat(
                        todayPanel,
                        R.string.zm_lbl_filters_when_toady_acc_text_212356);
            }

            refreshSelection();
        }
        else if (v == yesterdayPanel) {
            whenType = 2;
            startTime = 0l;
            endTime = 0l;

            if (isSpokenFeedbackEnabled) {
                ZmAccessibilityUtils.announceForAccessibilityCompat(
                        yesterdayPanel,
                        R.string.zm_lbl_filters_when_yesterday_acc_text_212356);
            }

            refreshSelection();
        }
        else if (v == last7DaysPanel) {
            whenType = 3;
            startTime = 0l;
            endTime = 0l;

            if (isSpokenFeedbackEnabled) {
                ZmAccessibilityUtils.announceForAccessibilityCompat(
                        last7DaysPanel,
                        R.string.zm_lbl_filters_when_last_7_days_acc_text_212356);
            }

            refreshSelection();
        }
        else if (v == last30DaysPanel) {
            whenType = 4;
            startTime = 0l;
            endTime = 0l;

            if (isSpokenFeedbackEnabled) {
                ZmAccessibilityUtils.announceForAccessibilityCompat(
                        last30DaysPanel,
                        R.string.zm_lbl_filters_when_last_30_days_acc_text_212356);
            }

            refreshSelection();
        }
        else if (v == customRangePanel) {
            // Tapping an already selected custom range returns early, so a range the user has
            // already picked is not reset to the default.
            if (whenType == 5/*custom range*/)
                return;

            whenType = 5;
            // Bounds are cleared before updateDateLabels runs, so it takes its default branch: end
            // equals the CmmTime.getMMNow() value and start is midnight six months earlier.
            startTime = 0l;
            endTime = 0l;

            if (isSpokenFeedbackEnabled) {
                ZmAccessibilityUtils.announceForAccessibilityCompat(
                        customRangePanel,
                        R.string.zm_lbl_filters_when_custom_range_acc_text_212356);
            }

            if (calendar != null) {
                updateDateLabels();
                refreshSelection();
            }
        }
        else if (v == fromPanel) {
            if (getActivity() == null)
                return;

            // Closing the end picker first keeps at most one date dialog open at a time.
            if (toDatePicker != null && toDatePicker.isShowing()) {
                toDatePicker.dismiss();
            }

            // Opens at fromYear/fromMonth/fromDay, which updateDateLabels or a previous pick
            // supplied.
            fromDatePicker = new ZMDatePickerDialog(getActivity(), new ZMDatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    fromYear = year;
                    fromMonth = monthOfYear;
                    fromDay = dayOfMonth;

                    // Converts the picked day to 00:00:00.000. A 0 result (no context) leaves the
                    // bounds untouched, although the picker fields above have already changed.
                    long time = toTimeMillis(year, monthOfYear, dayOfMonth, false);
                    if (time == 0l)
                        return;

                    startTime = time;
                    if (fromTimeText != null && dateFormat != null) {
                        fromTimeText.setText(dateFormat.format(startTime));
                    }

                    // Keeps start no later than end. For example, if start is picked at day 20
                    // while end is at day 10, end moves to 23:59:59 of day 20, giving a one-day
                    // range.
                    if (endTime < startTime) {
                        time = toTimeMillis(year, monthOfYear, dayOfMonth, true);
                        if (time == 0l)
                            return;

                        endTime = time;
                        if (toTimeText != null && dateFormat != null) {
                            toTimeText.setText(dateFormat.format(endTime));
                        }
                    }
                }
            }, fromYear, fromMonth, fromDay);

            // The earliest selectable start is the fixed yyyy-MM-dd literal parsed in the default
            // locale. A parse failure only logs the stack trace and leaves the picker without a
            // lower bound.
            final SimpleDateFormat minDateFormat = new SimpleDateFormat("yyyy-MM-dd", ZmLocaleUtils.getLocalDefault());
            try {
                Date date = minDateFormat.parse("2011-01-01");
                if (date != null) {
                    fromDatePicker.setMinDate(date.getTime());
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Caps the start picker at the current end once one is set.
            if (endTime != 0l) {
                fromDatePicker.setMaxDate(endTime);
            }

            fromDatePicker.show();
        }
        else if (v == toPanel) {
            if (getActivity() == null)
                return;

            if (fromDatePicker != null && fromDatePicker.isShowing()) {
                fromDatePicker.dismiss();
            }

            // Mirrors the start picker: it seeds from toYear/toMonth/toDay, converts picks to
            // 23:59:59 of the chosen day, and pulls start down when needed.
            toDatePicker = new ZMDatePickerDialog(getActivity(), new ZMDatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    toYear = year;
                    toMonth = monthOfYear;
                    toDay = dayOfMonth;

                    long time = toTimeMillis(year, monthOfYear, dayOfMonth, true);
                    if (time == 0l)
                        return;

                    endTime = time;
                    if (toTimeText != null && dateFormat != null) {
                        toTimeText.setText(dateFormat.format(endTime));
                    }

                    // If the new end precedes start, start moves to 00:00:00 of the same day, so
                    // the range becomes that single day.
                    if (endTime < startTime) {
                        time = toTimeMillis(year, monthOfYear, dayOfMonth, false);
                        if (time == 0l)
                            return;

                        startTime = time;
                        if (fromTimeText != null && dateFormat != null) {
                            fromTimeText.setText(dateFormat.format(startTime));
                        }
                    }
                }
            }, toYear, toMonth, toDay);

            // The end picker is bounded below by the current start and above by the
            // CmmTime.getMMNow() value; a non-positive value leaves no upper bound.
            if (startTime != 0l) {
                toDatePicker.setMinDate(startTime);
            }

            long mmNow = CmmTime.getMMNow();
            if (mmNow > 0) {
                toDatePicker.setMaxDate(mmNow);
            }

            toDatePicker.show();
        }
        else if (v == backButton) {
            applyAndFinish();
        }
    }

    /**
     * Fills both labels and the six picker fields. It needs the calendar, the format, both text
     * views and a positive CmmTime.getMMNow() value, and otherwise does nothing.
     */
    private void updateDateLabels() {
        if (calendar == null) {
            return;
        }

        if (dateFormat == null) {
            return;
        }

        if (fromTimeText == null || toTimeText == null) {
            return;
        }

        long mmNow = CmmTime.getMMNow();

        if (mmNow <= 0) {
            return;
        }

        // A missing bound means no range has been chosen yet, so the default range replaces both
        // bounds, not just the missing one.
        if (startTime == 0l || endTime == 0l) {
            calendar.setTimeInMillis(mmNow);

            toTimeText.setText(dateFormat.format(calendar.getTime()));

            toYear = calendar.get(Calendar.YEAR);
            toMonth = calendar.get(Calendar.MONTH);
            toDay = calendar.get(Calendar.DAY_OF_MONTH);

            // The default end keeps the exact time of day from the CmmTime.getMMNow() value,
            // unlike a picked end, which uses 23:59:59.
            endTime = calendar.getTimeInMillis();

            // Calendar.add clamps the day when needed: for example, day 31 of month 7 (zero-based)
            // becomes day 28 or 29 of month 1. Hour, minute and second are then zeroed.
            calendar.add(Calendar.MONTH, -6);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            fromTimeText.setText(dateFormat.format(calendar.getTime()));

            fromYear = calendar.get(Calendar.YEAR);
            fromMonth = calendar.get(Calendar.MONTH);
            fromDay = calendar.get(Calendar.DAY_OF_MONTH);

            startTime = calendar.getTimeInMillis();
        }
        else {
            // Existing bounds are only displayed and split into picker fields; their values are
            // not changed.
            fromTimeText.setText(dateFormat.format(startTime));

            calendar.setTimeInMillis(startTime);

            fromYear = calendar.get(Calendar.YEAR);
            fromMonth = calendar.get(Calendar.MONTH);
            fromDay = calendar.get(Calendar.DAY_OF_MONTH);

            toTimeText.setText(dateFormat.format(endTime));

            calendar.setTimeInMillis(endTime);

            toYear = calendar.get(Calendar.YEAR);
            toMonth = calendar.get(Calendar.MONTH);
            toDay = calendar.get(Calendar.DAY_OF_MONTH);
        }
    }

    /**
     * Shared exit path for the back button and the back key. It does nothing if the fragment is
     * not attached or either panel is missing, and it does not check that a custom range has both
     * bounds.
     */
    private void applyAndFinish() {
        if (!this.isAdded()) {
            return;
        }

        if (fromPanel == null
            || toPanel == null) {
            return;
        }

        // Hiding the range panels before finishing keeps them from showing while the fragment
        // closes.
        fromPanel.setVisibility(View.GONE);
        toPanel.setVisibility(View.GONE);

        final SimpleDateFormat logFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", ZmLocaleUtils.getLocalDefault());
        ZMLog.d("MMSearchFilterWhenFragment", "mStartTime: " + logFormat.format(startTime));
        ZMLog.d("MMSearchFilterWhenFragment", "mEndTime: " + logFormat.format(endTime));

        Intent intent = new Intent();
        // These extra keys differ from the argument keys used by show(), so a caller must read the
        // result with these names.
        intent.putExtra("when_type", whenType);
        intent.putExtra("when_start_time", startTime);
        intent.putExtra("when_end_time", endTime);

        Activity activity = getActivity();
        if (activity != null) {
            // The result is set only when the fragment still has an activity; dismiss runs either
            // way.
            activity.setResult(Activity.RESULT_OK, intent);
        }

        dismiss();
    }

    /**
     * Builds a local-time timestamp for the given day at 00:00:00.000, or at 23:59:59.000 when
     * isEndTime is true. For example, month 0 and day 15 with isEndTime true gives January 15 at
     * 23:59:59.000. It returns 0 when there is no context, and callers treat 0 as failure.
     */
    private long toTimeMillis(int year, int month, int day, boolean isEndTime) {
        if (calendar == null) {
            return 0l;
        }

        Context context = getContext();
        if (context == null) {
            return 0l;
        }

        // Day is set after month, so the calendar fields resolve together when the time is read;
        // these calls mutate the shared calendar.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        calendar.set(Calendar.HOUR_OF_DAY, isEndTime ? 23 : 0);
        calendar.set(Calendar.MINUTE, isEndTime ? 59 : 0);
        calendar.set(Calendar.SECOND, isEndTime ? 59 : 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long time = calendar.getTime().getTime();
        final SimpleDateFormat logFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", ZmLocaleUtils.getLocalDefault());
        ZMLog.d("MMSearchFilterWhenFragment", "time: " + logFormat.format(time));

        return time;
    }

    @Override
    public void onKeyboardOpen() {

    }

    @Override
    public void onKeyboardClosed() {

    }

    @Override
    public final boolean onSearchRequested() {
        return false;
    }

    /**
     * Consumes the back key and applies the current selection, so backing out always returns
     * RESULT_OK, never a cancellation.
     */
    @Override
    public final boolean onBackPressed() {
        applyAndFinish();
        return true;
    }
}
