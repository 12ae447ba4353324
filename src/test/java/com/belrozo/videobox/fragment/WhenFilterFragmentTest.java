/*
 * Drives WhenFilterFragment end to end under Robolectric. A plain host activity holds
 * CallerFragment, and open() calls show() from it, takes the intent that the shadow records and
 * builds SimpleActivity from that intent with setup(). Each test then clicks rows and date panels,
 * idling the main looper after each click, and checks the visible check icon, the date labels and
 * the picker bounds. The result is read from the finishing activity's shadow, and once it is fed
 * back to the caller. screen always holds the last opened activity, and every helper acts on it.
 */
package com.belrozo.videobox.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belrozo.cmmlib.CmmTime;
import com.belrozo.videobox.SimpleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import us.zoom.androidlib.widget.ZMDatePickerDialog;
import us.zoom.videomeetings.R;

@RunWith(RobolectricTestRunner.class)
public class WhenFilterFragmentTest {

    /** Stands for the search screen that opens the filter and reads its result. */
    public static class CallerFragment extends Fragment {
        /**
         * -1 means that no result has arrived yet; onActivityResult overwrites all three fields.
         */
        int requestCode = -1;
        int resultCode;
        Intent data;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    /**
     * Builds the label text the screen is expected to show, such as "Mar 10, 2024", in the default
     * locale that the tests also run under.
     */
    private static final SimpleDateFormat LABEL = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
    /**
     * The six check icons of the preset rows. assertChecked expects exactly one of them to be
     * visible.
     */
    private static final int[] CHECKS = {R.id.imgAnytime, R.id.imgToday, R.id.imgYesterday,
            R.id.imgLast7Day, R.id.imgLast30Day, R.id.imgCustomRange};

    private FragmentActivity callerActivity;
    private CallerFragment caller;
    private Intent started;
    /**
     * Reassigned by every open(), so after a second open() in one test the helpers act on the new
     * activity.
     */
    private ActivityController<SimpleActivity> screen;

    @Before
    public void setUpCaller() {
        callerActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        caller = new CallerFragment();
        // commitNow attaches the caller at once, so show() can reach its context and start an
        // activity from it.
        callerActivity.getSupportFragmentManager().beginTransaction().add(caller, "search").commitNow();
    }

    /** Opens the screen the way the search screen does, through show(). */
    private SimpleActivity open(int whenType, long start, long end) {
        // Robolectric records the start instead of launching anything, so the intent has to be
        // built into an activity by hand on the next lines.
        WhenFilterFragment.show(caller, whenType, start, end);
        // This takes the recorded start off the shadow's queue. The intent is kept in started so
        // that a test can hand it back through receiveResult.
        started = shadowOf(callerActivity).getNextStartedActivityForResult().intent;
        // setup() runs create, start and resume, so the fragment's views exist before any lookup.
        screen = Robolectric.buildActivity(SimpleActivity.class, started).setup();
        return screen.get();
    }

    private static long time(int year, int month, int day, int hour, int minute, int second) {
        // Month is zero-based (Calendar.MARCH is 2), and the time is read in the default time zone
        // with milliseconds at 0.
        return new GregorianCalendar(year, month, day, hour, minute, second).getTimeInMillis();
    }

    private void tap(int id) {
        screen.get().findViewById(id).performClick();
        // Runs the work that the click posted to the main looper, such as showing a dialog, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private void assertChecked(int checkedId, boolean datesShown) {
        for (int id : CHECKS) {
            // Only the checked row's icon may be VISIBLE. For example, with imgToday only the
            // second entry of CHECKS passes as visible.
            assertEquals(id == checkedId, screen.get().findViewById(id).getVisibility() == View.VISIBLE);
        }
        // The From and To panels are expected to be VISIBLE or GONE, never INVISIBLE.
        int dates = datesShown ? View.VISIBLE : View.GONE;
        assertEquals(dates, screen.get().findViewById(R.id.panelFrom).getVisibility());
        assertEquals(dates, screen.get().findViewById(R.id.panelTo).getVisibility());
    }

    private ZMDatePickerDialog openPicker(int panelId) {
        tap(panelId);
        // The latest dialog is whatever the panel tap showed; the cast fails if that tap opened no
        // ZMDatePickerDialog.
        return (ZMDatePickerDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(ZMDatePickerDialog dialog, int year, int month, int day) {
        dialog.updateDate(year, month, day);
        // Clicking the positive button fires the dialog's OnDateSetListener with the date set just
        // above.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertShows(DatePicker picker, int year, int month, int day) {
        assertEquals(year, picker.getYear());
        assertEquals(month, picker.getMonth());
        assertEquals(day, picker.getDayOfMonth());
    }

    /** Taps the Back button; returns the result it set. */
    private Intent applyWithBackButton() {
        tap(R.id.btnBack);
        // The Back button is expected to finish the screen with RESULT_OK, not to cancel it.
        assertTrue(screen.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        return shadowOf(screen.get()).getResultIntent();
    }

    private static void assertResult(Intent data, int whenType, long start, long end) {
        // -1 is the default for a missing extra, so a missing key fails the comparison instead of
        // passing silently.
        assertEquals(whenType, data.getIntExtra("when_type", -1));
        assertEquals(start, data.getLongExtra("when_start_time", -1));
        assertEquals(end, data.getLongExtra("when_end_time", -1));
    }

    @Test
    public void openShowsTheGivenTypeAndCustomDates() {
        // With a null caller, show() must start nothing.
        WhenFilterFragment.show(null, 3, 0, 0);
        assertNull(shadowOf(callerActivity).getNextStartedActivityForResult());

        open(3, 0, 0);
        assertEquals(SimpleActivity.class.getName(), started.getComponent().getClassName());
        // Type 3 is expected to check the last-7-days row and hide the date panels.
        assertChecked(R.id.imgLast7Day, false);

        long start = time(2024, Calendar.MARCH, 10, 10, 0, 0);
        long end = time(2024, Calendar.MAY, 20, 15, 0, 0);
        // Type 5 is expected to check the custom-range row and show the given dates in the From
        // and To labels.
        open(5, start, end);
        assertChecked(R.id.imgCustomRange, true);
        assertEquals("Mar 10, 2024", text(R.id.txtTimeFrom));
        assertEquals("May 20, 2024", text(R.id.txtTimeTo));
    }

    @Test
    public void presetMovesCheckResetsTimesAndAnnounces() {
        Context context = callerActivity.getApplicationContext();
        AccessibilityManager manager =
                (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Both flags are needed, because a screen reader counts as on only with accessibility and
        // touch exploration enabled together.
        shadowOf(manager).setEnabled(true);
        shadowOf(manager).setTouchExplorationEnabled(true);
        open(5, time(2024, Calendar.MARCH, 10, 0, 0, 0), time(2024, Calendar.MAY, 20, 23, 59, 59));

        tap(R.id.panelToday);
        assertChecked(R.id.imgToday, false);
        String announced = null;
        // Keeps the text of the last announcement sent, so an earlier announcement cannot satisfy
        // the check.
        for (AccessibilityEvent event : shadowOf(manager).getSentAccessibilityEvents()) {
            if (event.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT) {
                announced = event.getText().get(0).toString();
            }
        }
        assertEquals(context.getString(R.string.zm_lbl_filters_when_toady_acc_text_212356), announced);

        tap(R.id.panelLast30Day);
        assertChecked(R.id.imgLast30Day, false);
        // Choosing last 30 days is expected to give type 4 with both times reset to 0, even though
        // the screen opened with custom dates.
        assertResult(applyWithBackButton(), 4, 0, 0);
    }

    @Test
    public void customRangeDefaultsToSixMonthsAndKeepsPickedDates() {
        open(0, 0, 0);
        // before and after bracket the tap, so values that the screen derives from the current
        // time can be checked within that window.
        long before = CmmTime.getMMNow();
        tap(R.id.panelCustomRange);
        long after = CmmTime.getMMNow();
        assertChecked(R.id.imgCustomRange, true);

        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(before);
        // Calendar.add clamps the day to the target month's length; from Aug 31, 2024 this gives
        // Feb 29, 2024. The time of day is then set to 00:00:00.
        from.add(Calendar.MONTH, -6);
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        assertEquals(LABEL.format(from.getTime()), text(R.id.txtTimeFrom));
        // The To label is expected to be today's date.
        assertEquals(LABEL.format(before), text(R.id.txtTimeTo));
        WhenFilterFragment fragment = (WhenFilterFragment)
                screen.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        // startTime is read straight from the fragment and may differ from the computed midnight
        // by no more than the time the tap took.
        assertTrue(Math.abs(fragment.startTime - from.getTimeInMillis()) <= after - before);

        choose(openPicker(R.id.panelFrom), 2024, Calendar.APRIL, 1);
        // Tapping custom range again must keep the picked start date rather than reset it to six
        // months back.
        tap(R.id.panelCustomRange);
        assertEquals("Apr 01, 2024", text(R.id.txtTimeFrom));

        Intent data = applyWithBackButton();
        // The picked From date is expected at midnight, 00:00:00 local time.
        assertEquals(time(2024, Calendar.APRIL, 1, 0, 0, 0), data.getLongExtra("when_start_time", -1));
        long end = data.getLongExtra("when_end_time", -1);
        // The end time is expected to be the moment of the first custom-range tap, because no To
        // date was picked.
        assertTrue(end >= before && end <= after);
    }

    @Test
    public void fromPickerOpensAtStartWithinBoundsAndSetsStartOfDay() {
        long end = time(2024, Calendar.MAY, 20, 15, 0, 0);
        open(5, time(2024, Calendar.MARCH, 10, 10, 0, 0), end);

        ZMDatePickerDialog dialog = openPicker(R.id.panelFrom);
        assertShows(dialog.getDatePicker(), 2024, Calendar.MARCH, 10);
        // The From picker is expected to be bounded from Jan 1, 2011 up to the current end time.
        assertEquals(time(2011, Calendar.JANUARY, 1, 0, 0, 0), dialog.getDatePicker().getMinDate());
        assertEquals(end, dialog.getDatePicker().getMaxDate());

        choose(dialog, 2024, Calendar.APRIL, 1);
        assertEquals("Apr 01, 2024", text(R.id.txtTimeFrom));
        // Only the start changes here; the type stays 5 and the end stays as it was opened.
        assertResult(applyWithBackButton(), 5, time(2024, Calendar.APRIL, 1, 0, 0, 0), end);
    }

    @Test
    public void toPickerClosesFromPickerAndSetsEndOfDay() {
        long start = time(2024, Calendar.MARCH, 10, 0, 0, 0);
        open(5, start, time(2024, Calendar.MAY, 20, 23, 59, 59));
        ZMDatePickerDialog fromDialog = openPicker(R.id.panelFrom);

        ZMDatePickerDialog dialog = openPicker(R.id.panelTo);
        // Opening the To picker is expected to dismiss the From picker that is still showing.
        assertFalse(fromDialog.isShowing());
        assertShows(dialog.getDatePicker(), 2024, Calendar.MAY, 20);
        assertEquals(start, dialog.getDatePicker().getMinDate());
        long max = dialog.getDatePicker().getMaxDate();
        // The To picker's upper bound is expected to be the current time, checked here within the
        // last minute.
        assertTrue(max <= CmmTime.getMMNow() && max > CmmTime.getMMNow() - 60_000);

        choose(dialog, 2024, Calendar.JUNE, 15);
        assertEquals("Jun 15, 2024", text(R.id.txtTimeTo));
        // The picked To date is expected at the end of the day, 23:59:59.
        assertResult(applyWithBackButton(), 5, start, time(2024, Calendar.JUNE, 15, 23, 59, 59));
    }

    @Test
    public void backButtonAndBackKeyReturnTheChoiceToTheCaller() {
        open(2, 0, 0);
        Intent data = applyWithBackButton();
        // Delivers the result to the caller fragment as if the screen had returned it, so the
        // check covers show()'s request code too.
        shadowOf(callerActivity).receiveResult(started, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        // show() is expected to use request code 4.
        assertEquals(4, caller.requestCode);
        assertEquals(Activity.RESULT_OK, caller.resultCode);
        assertResult(caller.data, 2, 0, 0);

        SimpleActivity activity = open(1, 0, 0);
        // Both the down and the up event are sent, because Back is handled when the key is
        // released after it was pressed.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The Back key is expected to return the same result as the Back button, without any
        // change being made.
        assertResult(shadowOf(activity).getResultIntent(), 1, 0, 0);
    }

    @Test
    public void recreationKeepsTheUsersChoice() {
        open(3, 0, 0);
        tap(R.id.panelCustomRange);
        choose(openPicker(R.id.panelFrom), 2024, Calendar.APRIL, 1);

        // Saves and restores the activity. SimpleActivity skips adding a fragment when there is
        // saved state, so a duplicate would show up as two fragments.
        screen.recreate();
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());
        assertChecked(R.id.imgCustomRange, true);
        assertEquals("Apr 01, 2024", text(R.id.txtTimeFrom));
        Intent data = applyWithBackButton();
        // The custom-range type and the picked start must both survive the recreation.
        assertEquals(5, data.getIntExtra("when_type", -1));
        assertEquals(time(2024, Calendar.APRIL, 1, 0, 0, 0), data.getLongExtra("when_start_time", -1));
    }
}
