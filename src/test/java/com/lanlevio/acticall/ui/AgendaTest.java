/*
 * Exercises the Agenda tab of the home screen under Robolectric. Each test logs jdupont in, opens
 * the tab and checks the day, week and month pagers: their date buttons, the pickers and week list
 * that jump between pages, the popup listing a day's plannings, and how the calendar views place
 * and draw their items. The private helpers do the driving. settle runs the main looper for a
 * second, items waits until the page under the pager's scroll holds the wanted items, swipeToNext
 * plays a finger drag to the left, and week and format build the labels the button must show.
 */
package com.lanlevio.acticall.ui;

import static com.lanlevio.acticall.AppTestSupport.day;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanlevio.acticall.AppTestSupport;
import com.lanlevio.acticall.R;
import com.lanlevio.acticall.manager.model.Planning;
import com.lanlevio.acticall.ui.activities.HomeActivity;
import com.lanlevio.acticall.ui.fragment.AgendaFragment;
import com.lanlevio.acticall.ui.view.calendar.CalendarItem;
import com.lanlevio.acticall.ui.view.calendar.CalendarView;
import com.lanlevio.acticall.ui.view.calendar.DayCalendarItem;
import com.lanlevio.acticall.ui.view.calendar.MonthCalendarItem;
import com.lanlevio.acticall.ui.view.calendar.MonthCalendarView;
import com.lanlevio.acticall.ui.view.calendar.WeekCalendarItem;
import com.lanlevio.acticall.ui.view.calendar.WeekCalendarView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The Agenda tab of jdupont, logged in through the stub (stubs/data.txt: plannings today, +1, +2, -1). */
@RunWith(RobolectricTestRunner.class)
public class AgendaTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetApp();
    }

    /** Day mode: today's blocks at their hours, a swipe moves a day, the picker spans today-21..today+14 and jumps. */
    @Test
    public void dayModeShowsTheDayBlocksAndThePickerJumps() throws Exception {
        View agenda = openAgenda(AppTestSupport.openHome("jdupont", "secret"));
        ViewPager pager = (ViewPager) agenda.findViewById(R.id.agenda_pager);
        TextView button = (TextView) agenda.findViewById(R.id.agenda_current_day_button);
        List<DayCalendarItem> blocks = items(pager, DayCalendarItem.class, 2);
        assertEquals(day(0, "dd/MM/yyyy"), button.getText().toString());
        Resources res = agenda.getResources();
        int row = res.getDimensionPixelSize(R.dimen.day_calendar_row_height);
        // The expected positions come from two dimensions: a block starting at hour h has its top
        // at the top padding minus one, plus h rows. So the 08:00 meeting starts at top + 8 rows,
        // and the 10:30 production starts at top + 10 rows + half a row.
        int top = res.getDimensionPixelSize(R.dimen.day_calendar_padding_top) - 1;
        assertEquals("réunion", blocks.get(0).getTitle());
        assertEquals(top + 8 * row, blocks.get(0).getTop());
        assertEquals(top + 10 * row + 2, blocks.get(0).getBottom());
        assertEquals("production", blocks.get(1).getTitle());
        assertEquals(top + 10 * row + row / 2, blocks.get(1).getTop());
        AppTestSupport.render(agenda, "agenda-day");

        swipeToNext(pager);
        // The page of the opening date is numbered 500. One swipe forward therefore lands on 501,
        // and the button shows tomorrow.
        assertEquals(501, pager.getCurrentItem());
        assertEquals(day(1, "dd/MM/yyyy"), button.getText().toString());
        assertEquals("production", items(pager, DayCalendarItem.class, 1).get(0).getTitle());

        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        DatePicker picker = (DatePicker) shadowOf(dialog).getView();
        // The picker's bounds are compared as formatted days, so only their date part counts, not
        // the time of day held in the millis.
        assertEquals(day(-21, "dd/MM/yyyy"), format(picker.getMinDate()));
        assertEquals(day(14, "dd/MM/yyyy"), format(picker.getMaxDate()));
        // Picking today plus two days must move the pager two pages, from 500 to 502, and show
        // that day's single block.
        Calendar pick = Calendar.getInstance();
        pick.add(Calendar.DATE, 2);
        picker.updateDate(pick.get(Calendar.YEAR), pick.get(Calendar.MONTH), pick.get(Calendar.DATE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(502, pager.getCurrentItem());
        assertEquals(day(2, "dd/MM/yyyy"), button.getText().toString());
        assertEquals("formation", items(pager, DayCalendarItem.class, 1).get(0).getTitle());
    }

    /** Week and month modes: today's items open the popup of today's plannings, which closes; the lists jump. */
    @Test
    public void weekAndMonthItemsOpenTheDayPopupAndTheListsJump() throws Exception {
        // The controller is kept rather than just the activity, because Home is paused and resumed
        // further down.
        ActivityController<HomeActivity> home = AppTestSupport.openStarted(AppTestSupport.logIn("jdupont", "secret"), HomeActivity.class);
        View agenda = openAgenda(home.get());
        ViewPager pager = (ViewPager) agenda.findViewById(R.id.agenda_pager);
        TextView button = (TextView) agenda.findViewById(R.id.agenda_current_day_button);
        Spinner mode = (Spinner) agenda.findViewById(R.id.agenda_choice_mode_spinner);
        View popup = agenda.findViewById(R.id.agenda_popup);

        // Position 1 switches the agenda to weeks and position 2 to months, as the button labels
        // asserted after each selection show.
        mode.setSelection(1);
        settle();
        assertEquals(week(new Date(), 0), button.getText().toString());
        // A count of -1 waits for any non-empty set. The size is kept so it can be compared after
        // the pause and resume.
        int count = items(pager, WeekCalendarItem.class, -1).size();
        home.pause().resume(); // back from another screen: the week keeps its items, once each
        List<WeekCalendarItem> weekItems = items(pager, WeekCalendarItem.class, -1);
        assertEquals(count, weekItems.size());
        todays(weekItems).get(0).performClick();
        assertPopupShowsToday(popup);
        AppTestSupport.render(agenda, "agenda-week-popup");
        agenda.findViewById(R.id.agenda_popup_close).performClick();
        settle();
        assertEquals(View.GONE, popup.getVisibility());
        button.performClick();
        ListView weeks = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The list holds six weeks, from three weeks back (index 0, as the last test checks) to
        // two weeks ahead. Index 4 is therefore next week, page 501.
        assertEquals(6, weeks.getCount());
        weeks.performItemClick(null, 4, 0);
        settle();
        assertEquals(501, pager.getCurrentItem());
        assertEquals(week(new Date(), 1), button.getText().toString());
        swipeToNext(pager);
        assertEquals(week(new Date(), 2), button.getText().toString());

        mode.setSelection(2);
        settle();
        assertEquals(day(0, "MMM - yyyy"), button.getText().toString());
        List<MonthCalendarItem> monthItems = items(pager, MonthCalendarItem.class, -1);
        // Exactly one month cell carries today's date, yet its popup must list both of today's
        // plannings.
        assertEquals(1, todays(monthItems).size());
        todays(monthItems).get(0).performClick();
        assertPopupShowsToday(popup);
        AppTestSupport.render(agenda, "agenda-month-popup");
        popup.findViewById(R.id.agenda_popup_close).performClick();
        settle();
        assertEquals(View.GONE, popup.getVisibility());
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        DatePicker picker = (DatePicker) shadowOf(dialog).getView();
        // The picked month is taken in this year (selectMonth): the next one, or November in December.
        Calendar other = Calendar.getInstance();
        // Day 1 matches the day handed to the picker below, so other formats to the same month the
        // button must show.
        other.set(Calendar.DATE, 1);
        // In March, other becomes 1 April and the pager must go to page 501. In December, other
        // becomes 1 November and the pager must go to page 499.
        int delta = other.get(Calendar.MONTH) == Calendar.DECEMBER ? -1 : 1;
        other.add(Calendar.MONTH, delta);
        picker.updateDate(other.get(Calendar.YEAR), other.get(Calendar.MONTH), 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(500 + delta, pager.getCurrentItem());
        assertEquals(format(other.getTimeInMillis(), "MMM - yyyy"), button.getText().toString());
        swipeToNext(pager);
        // The swipe moves one month on from the picked one, so other is advanced by a month before
        // the next label check.
        other.add(Calendar.MONTH, 1);
        assertEquals(501 + delta, pager.getCurrentItem());
        assertEquals(format(other.getTimeInMillis(), "MMM - yyyy"), button.getText().toString());
    }

    /** Opened on 31 January, the next month page is February; opened on 8 January, weeks go back into the previous year. */
    @Test
    public void pagesRollIntoTheNeighbouringMonthAndYear() throws Exception {
        HomeActivity home = AppTestSupport.openHome("jdupont", "secret");
        View agenda = openAgenda(home);
        ViewPager pager = (ViewPager) agenda.findViewById(R.id.agenda_pager);
        TextView button = (TextView) agenda.findViewById(R.id.agenda_current_day_button);
        Calendar date = Calendar.getInstance();
        // 31 January is chosen because February has no 31st day; the month page after it must
        // still be February.
        date.set(date.get(Calendar.YEAR), Calendar.JANUARY, 31);
        // The fragment's private opening date is overwritten by reflection on page 1 of Home, the
        // agenda fragment. The spinner selection comes afterwards, so the month pages are built
        // after the date has been changed.
        java.lang.reflect.Field opened = AgendaFragment.class.getDeclaredField("mCurrentDate");
        opened.setAccessible(true);
        opened.set(AppTestSupport.homePage(home, 1), date.getTime());
        ((Spinner) agenda.findViewById(R.id.agenda_choice_mode_spinner)).setSelection(2);
        settle();
        swipeToNext(pager);
        Calendar february = (Calendar) date.clone();
        february.add(Calendar.MONTH, 1);
        assertEquals(format(february.getTimeInMillis(), "MMM - yyyy"), button.getText().toString());
        // Besides the button label, the calendar of the one MonthCalendarView on the new page must
        // itself be in February.
        assertEquals(Calendar.FEBRUARY, items(pager, MonthCalendarView.class, 1).get(0).getCalendar().get(Calendar.MONTH));

        // Three weeks before 8 January fall in the previous year, so this checks the week label
        // across the year change.
        date.set(Calendar.DATE, 8);
        opened.set(AppTestSupport.homePage(home, 1), date.getTime());
        ((Spinner) agenda.findViewById(R.id.agenda_choice_mode_spinner)).setSelection(1);
        settle();
        button.performClick();
        // Index 0 of the week list is three weeks before the opened date, hence the delta of -3 in
        // the expected label.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        settle();
        assertEquals(week(date.getTime(), -3), button.getText().toString());
    }

    /**
     * The week and month views drawn each on a canvas of its own, as a device records each view; a week
     * item of next year in its day's column; times without minutes count as missing (-2).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void calendarViewsDrawAndPlaceTheirItems() throws Exception {
        // The planning falls on a Wednesday of next year. With columns starting on Monday, its
        // item must sit in the third column: its left edge is one hour column plus two day widths
        // from the start.
        Calendar next = Calendar.getInstance();
        next.add(Calendar.YEAR, 1);
        next.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        CalendarView week = (CalendarView) inflater.inflate(R.layout.fragment_week, null).findViewById(R.id.week_calendar);
        week.setSemaine(next.get(Calendar.WEEK_OF_YEAR), null);
        WeekCalendarItem item = new WeekCalendarItem(week.getContext(), planning(next.getTime(), "09:00", "12:00"));
        week.addCalendarItem(item);
        CalendarView month = (CalendarView) inflater.inflate(R.layout.fragment_month, null).findViewById(R.id.month_calendar);
        month.setCalendar(next);
        MonthCalendarItem cell = new MonthCalendarItem(month.getContext());
        cell.setPlanning(item.getPlanning());
        month.addCalendarItem(cell);
        for (CalendarView calendar : List.of(week, month)) {
            // A fixed 480 × 2000 px measure and layout gives every child a real size.
            // Bitmap.createBitmap below throws on a width or height of zero.
            calendar.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            calendar.layout(0, 0, 480, 2000);
            for (int i = 0; i < calendar.getChildCount(); i++) {
                View view = calendar.getChildAt(i);
                // Nothing is asserted on the pixels; drawing each child only has to complete
                // without throwing.
                view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
        WeekCalendarView grid = (WeekCalendarView) week.getChildAt(0);
        assertEquals(grid.getHourColumnWidth() + 2 * grid.getDayWidth(), item.getLeft());

        // "09:" and "12:" have nothing after the colon. Both item kinds must then report -2 for
        // the start and end hours and 0 for their minutes, listed in that order.
        Planning noMinutes = planning(next.getTime(), "09:", "12:");
        for (CalendarItem block : List.of(new DayCalendarItem(week.getContext(), noMinutes), new WeekCalendarItem(week.getContext(), noMinutes))) {
            assertEquals(List.of(-2, 0, -2, 0), List.of(block.getStartTime(), block.getStartMinutes(), block.getEndTime(), block.getEndMinutes()));
        }
    }

    /**
     * Only the date, the two time strings and the task are set; every other field of the planning
     * keeps its default.
     */
    private static Planning planning(Date date, String start, String end) {
        Planning planning = new Planning();
        planning.setDate(date);
        planning.setHeureDebut(start);
        planning.setHeureFin(end);
        planning.setTache("production");
        return planning;
    }

    /** The week button's label for the week delta weeks from the date. */
    private static String week(Date from, int delta) {
        // The weeks are added on a Calendar before WEEK_OF_YEAR is read, so a delta that crosses
        // the year boundary still gives the right week number, as the 8 January case needs.
        Calendar cal = Calendar.getInstance();
        cal.setTime(from);
        cal.add(Calendar.WEEK_OF_YEAR, delta);
        return "Semaine " + cal.get(Calendar.WEEK_OF_YEAR);
    }

    private static void assertPopupShowsToday(View popup) {
        settle();
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals(day(0, "dd MMM yyyy"), ((TextView) popup.findViewById(R.id.agenda_popup_title)).getText().toString());
        ListView list = (ListView) popup.findViewById(R.id.agenda_popup_listview);
        List<String> rows = new ArrayList<>();
        // Rows come from the adapter's getView, so the check does not depend on which rows the
        // ListView has laid out. The expected rows are today's two plannings in time order.
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.cell_calendar_popup_hours)).getText() + " "
                    + ((TextView) row.findViewById(R.id.cell_calendar_popup_type)).getText());
        }
        assertEquals(List.of("08:00 - 10:00 réunion", "10:30 - 12:30 production"), rows);
    }

    private static View openAgenda(HomeActivity home) {
        // The looper runs after the click, so page 1 of Home, the agenda fragment, has its view
        // before that view is returned.
        home.findViewById(R.id.tab_home_agenda).performClick();
        settle();
        return AppTestSupport.homePage(home, 1).getView();
    }

    /** Lets the main looper, its animations and layouts run for a second. */
    private static void settle() {
        // idleFor moves the paused main looper's clock forward and runs every message, animation
        // frame and layout that falls due within that second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The items of the page on screen (the one at the pager's scroll), once there are count of them (-1: some). */
    private static <T extends View> List<T> items(ViewPager pager, Class<T> type, int count) {
        List<T> items = new ArrayList<>();
        AppTestSupport.waitFor("the page's items", () -> {
            settle();
            pager.computeScroll(); // as a device's next frame does: ends the pager's scroll
            items.clear();
            for (int i = 0; i < pager.getChildCount(); i++) {
                // A child counts as on screen when its left edge lies within half a page width of
                // the scroll. For example, with a width of 480 and a scroll of 480, the page at
                // 480 is kept and the pages at 0 and 960 are dropped.
                if (Math.abs(pager.getChildAt(i).getLeft() - pager.getScrollX()) < pager.getWidth() / 2) {
                    collect(pager.getChildAt(i), type, items);
                }
            }
            // -1 is satisfied by any item; any other count must match exactly, so waitFor keeps
            // polling past a page that is only partly built.
            return count < 0 ? !items.isEmpty() : items.size() == count;
        });
        return items;
    }

    private static <T> void collect(View view, Class<T> type, List<T> into) {
        // The search is depth-first. A matching view is taken and its children are not searched,
        // so a match nested inside another match is never listed.
        if (type.isInstance(view)) {
            into.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, into);
            }
        }
    }

    private static <T extends CalendarItem> List<T> todays(List<T> items) {
        List<T> todays = new ArrayList<>();
        for (T item : items) {
            // Dates are compared as formatted days, so an item of any time on today's date counts.
            if (item.getPlanning().getDate("dd/MM/yyyy").equals(day(0, "dd/MM/yyyy"))) {
                todays.add(item);
            }
        }
        return todays;
    }

    private static void swipeToNext(ViewPager pager) {
        // Any scroll still running is ended first, so the swipe starts from a settled page.
        pager.computeScroll();
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        // The finger starts at 80 % of the width and moves left in ten steps of 6 %, 10 ms apart,
        // then lifts at t + 110 at 20 %. That is a 60 % drag, more than half a page, so the pager
        // moves to the next page.
        float from = pager.getWidth() * 0.8f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from - i * pager.getWidth() * 0.06f, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, from - pager.getWidth() * 0.6f, y, 0));
        settle();
    }

    /**
     * Uses the same pattern as the day button's label, so the picker's bounds compare directly
     * against day(...).
     */
    private static String format(long millis) {
        return format(millis, "dd/MM/yyyy");
    }

    private static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(millis);
    }
}
