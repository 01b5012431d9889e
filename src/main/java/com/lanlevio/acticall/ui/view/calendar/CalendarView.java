/*
 * A RelativeLayout that hosts one background grid plus the event items drawn on top of it. The
 * mode attribute picks the grid type (day, week or month) once, at construction, and
 * ensureChildren adds that grid as the first child. addCalendarItem adds the items. onLayout
 * places each item from the grid's geometry: the hour rows for day and week, plus the day column
 * for week, or the grid's per-day rectangles for month. Week layout depends on setSemaine, and
 * setCalendar depends on month mode.
 */
package com.lanlevio.acticall.ui.view.calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.lanlevio.acticall.R;
import com.lanlevio.acticall.manager.model.Planning;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.Calendar;

import org.joda.time.DateMidnight;
import org.joda.time.Days;

public class CalendarView extends RelativeLayout implements View.OnClickListener {

    ScaleGestureDetector detector;
    private Mode mMode;
    /**
     * Replaced by a clone in setCalendar, so the caller's later changes to its own Calendar are
     * not seen here.
     */
    private Calendar mCalendar;
    private CalendarViewListener mCalendarViewListener;
    private AbsCalendarView mAbsCalendarView;
    /**
     * Week number read by onLayout to find the Monday of the shown week; it stays 0 until
     * setSemaine is called.
     */
    private int mSemaine;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mMode = Mode.DAY;
        mCalendar = Calendar.getInstance();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AgendaAttrs);
        // The mode attribute: absent or 1 gives DAY, 2 gives WEEK, anything else
        // MONTH.
        int optionIndex = a.getInt(R.styleable.AgendaAttrs_mode, 1);
        switch (optionIndex) {
            case 1:
                mMode = Mode.DAY;
                break;
            case 2:
                mMode = Mode.WEEK;
                break;
            default:
                mMode = Mode.MONTH;
                break;
        }
        // Releases the TypedArray once the mode has been read.
        a.recycle();

        setBackgroundResource(R.color.fond_calendrier);

        // Must come after the mode is set, because the mode decides which grid is created.
        ensureChildren();
    }

    /**
     * Valid only in MONTH mode; in other modes the cast throws ClassCastException.
     */
    public void setCalendar(Calendar calendar) {
        this.mCalendar = (Calendar) calendar.clone();
        ((MonthCalendarView) mAbsCalendarView).setCalendar(mCalendar);
    }

    /**
     * Only stores the week number, for use at the next layout pass.
     */
    public void setSemaine(int semaine, HeaderWeekCalendar headerWeekView) {
        mSemaine = semaine;
    }

    /**
     * Clicks are forwarded to the listener in WEEK and MONTH mode only. Items fade in over 500 ms
     * in every mode except MONTH.
     */
    public void addCalendarItem(CalendarItem calendarItem) {
        if (mMode != Mode.DAY) {
            calendarItem.setOnClickListener(this);
        }

        addView(calendarItem);

        if (mMode != Mode.MONTH) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(calendarItem, "alpha", 0.f, 1.f);
            anim.setDuration(500);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.start();
        }
    }

    public void setCalendarViewListener(CalendarViewListener calendarViewListener) {
        this.mCalendarViewListener = calendarViewListener;
    }

    /**
     * The grid is a child like the items, so it appears in the child loops; because it is not a
     * CalendarItem, the instanceof checks skip it.
     */
    private void ensureChildren() {
        if (mMode == Mode.DAY) {
            mAbsCalendarView = new DayCalendar(getContext());
        } else if (mMode == Mode.WEEK) {
            mAbsCalendarView = new WeekCalendarView(getContext());
        } else {
            mAbsCalendarView = new MonthCalendarView(getContext());
            ((MonthCalendarView) mAbsCalendarView).setCalendar(mCalendar);
        }

        mAbsCalendarView.setDrawingCacheEnabled(true);

        addView(mAbsCalendarView);
    }

    /**
     * Measures the grid and month items with the parent's specs; day and week items are not
     * measured here and get their size only from layout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mAbsCalendarView.measure(widthMeasureSpec, heightMeasureSpec);

        int intCountChildren = getChildCount();
        for (int i = 0; i < intCountChildren; i++) {
            View view = getChildAt(i);
            if (view instanceof MonthCalendarItem) {
                view.measure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // The grid fills the whole view.
        int left = 0;
        int top = 0;
        int right = getWidth();
        int bottom = getHeight();
        mAbsCalendarView.layout(left, top, right, bottom);
        // Item tops are shifted by the grid's top padding, because its first hour row starts below
        // that padding.
        int paddingTop = mAbsCalendarView.getPaddingTop();

        int intCountChildren = getChildCount();
        for (int i = 0; i < intCountChildren; i++) {
            View view = getChildAt(i);

            if (view.getVisibility() == GONE) {
                continue;
            }

            if (view instanceof DayCalendarItem) {

                DayCalendar calendarView = (DayCalendar) mAbsCalendarView;
                DayCalendarItem childCalendarItem = (DayCalendarItem) view;

                // Worked example: start hour 0, row height 100, item 9:30–10:15 gives blockTop 950
                // and blockBottom 1025. An item with hour -2 lands above the first row.
                int blockTop = (childCalendarItem.getStartTime() - calendarView.getStartHour()) * calendarView.getRowHourHeight() + (int) (calendarView.getRowHourHeight() * (childCalendarItem.getStartMinutes() / 60.0f));
                int blockBottom = (childCalendarItem.getEndTime() - calendarView.getStartHour()) * calendarView.getRowHourHeight() + (int) (calendarView.getRowHourHeight() * (childCalendarItem.getEndMinutes() / 60.0f));

                left = calendarView.getColumnHourWidth();
                // The box reaches one pixel past each computed edge.
                top = blockTop + paddingTop - 1;
                right = getWidth();
                bottom = blockBottom + paddingTop + 1;

                childCalendarItem.layout(left, top, right, bottom);

            } else if (view instanceof WeekCalendarItem) {
                WeekCalendarView calendarView = (WeekCalendarView) mAbsCalendarView;
                WeekCalendarItem childCalendarItem = (WeekCalendarItem) view;

                Calendar currentCal = childCalendarItem.getCalendar();
                Calendar cal = Calendar.getInstance();
                int currentYear = currentCal.get(Calendar.YEAR);
                // The year is the one of the item's week: week 1 may start in December, the last
                // week may end in January.
                if (currentCal.get(Calendar.MONTH) == Calendar.DECEMBER && mSemaine == 1) {
                    currentYear++;
                } else if (currentCal.get(Calendar.MONTH) == Calendar.JANUARY && mSemaine > 50) {
                    currentYear--;
                }

                // Cleared so only week, day and year decide the date.
                cal.clear();
                cal.set(Calendar.WEEK_OF_YEAR, mSemaine);
                cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                cal.set(Calendar.YEAR, currentYear);

                // The day count from that week's Monday to the item's date gives the column.
                // Example: a Wednesday gives 2, so left is 2 × dayWidth + hourColumnWidth.
                DateMidnight dateMidnightBeginWeek = new DateMidnight(cal.getTimeInMillis());
                DateMidnight dateMidnightCurrentDay = new DateMidnight(currentCal.getTimeInMillis());

                Days jours = Days.daysBetween(dateMidnightBeginWeek, dateMidnightCurrentDay);
                int mDifferenceJours = jours.getDays();

                int blockTop = (childCalendarItem.getStartTime() - calendarView.getStartHour()) * calendarView.getHourRowHeight() + (int) (calendarView.getHourRowHeight() * (childCalendarItem.getStartMinutes() / 60.0f));
                int blockBottom = (childCalendarItem.getEndTime() - calendarView.getStartHour()) * calendarView.getHourRowHeight() + (int) (calendarView.getHourRowHeight() * (childCalendarItem.getEndMinutes() / 60.0f));

                left = (calendarView.getDayWidth() * mDifferenceJours) + calendarView.getHourColumnWidth();
                top = blockTop + paddingTop - 1;
                right = left + calendarView.getDayWidth();
                bottom = blockBottom + paddingTop + 1;

                // On verifie le jour en cours et applique un fond sur le jour actuel
                Calendar calNow = Calendar.getInstance();
                DateMidnight jodaDateNow = new DateMidnight(calNow.getTimeInMillis());
                DateMidnight jodaDateAgenda = new DateMidnight(currentCal.getTimeInMillis());

                Days diffJours = Days.daysBetween(jodaDateNow, jodaDateAgenda);
                int differenceJours = diffJours.getDays();

                // Flags the item as today only when its date is the same calendar day as now; this
                // is re-evaluated on every layout.
                if (differenceJours == 0) {
                    childCalendarItem.setCurrentDay(true);
                } else {
                    childCalendarItem.setCurrentDay(false);
                }

                childCalendarItem.layout(left, top, right, bottom);

            } else if (view instanceof MonthCalendarItem) {
                MonthCalendarView calendarView = (MonthCalendarView) mAbsCalendarView;
                MonthCalendarItem childCalendarItem = (MonthCalendarItem) view;

                // Recupere le planning de cette Item
                Planning planning = childCalendarItem.getPlanning();
                // Recupere la date du planning
                Calendar date = planning.getCalendar();
                int dayOfMonth = date.get(Calendar.DAY_OF_MONTH);

                RectF[] listePosition = calendarView.getListPositions();
                // Positions are indexed by day of the month. A null slot hides the item, and once
                // it is GONE the check at the top of the loop skips it on later layouts.
                RectF rectF = listePosition[dayOfMonth];

                if (rectF != null) {
                    left = (int) rectF.left;
                    top = (int) rectF.top;
                    right = (int) rectF.right;
                    bottom = (int) rectF.bottom;

                    childCalendarItem.layout(left, top, right, bottom);
                } else {
                    childCalendarItem.setVisibility(GONE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The listener is optional; the cast holds because this view only registers itself on
        // CalendarItems.
        if (mCalendarViewListener != null) {
            mCalendarViewListener.onCalendarViewItemClick((CalendarItem) v);
        }
    }

    public enum Mode {DAY, WEEK, MONTH}

    /**
     * Receives the item that was tapped in WEEK or MONTH mode.
     */
    public interface CalendarViewListener {
        public void onCalendarViewItemClick(CalendarItem item);
    }
}
