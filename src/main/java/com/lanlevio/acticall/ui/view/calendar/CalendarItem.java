/*
 * Base View for one event placed on a calendar. It holds the title, the start and end hour and
 * minutes, and the Planning behind the event. CalendarView.onLayout reads these values to work out
 * where the item sits.
 */
package com.lanlevio.acticall.ui.view.calendar;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import com.lanlevio.acticall.manager.model.Planning;

abstract public class CalendarItem extends View {

    protected String mTitle;
    /**
     * Hour of the start time, kept apart from its minutes; DayCalendarItem sets it to -2 when the
     * start string is empty.
     */
    protected int mStartTime;
    protected int mStartMinutes;
    protected int mEndTime;
    protected int mEndMinutes;
    /**
     * Has no setter here; subclasses assign it directly.
     */
    protected Planning mPlanning;

    protected Typeface mRobotoBoldTypeFace;
    protected Typeface mRobotoLightTypeFace;

    public CalendarItem(Context context) {
        super(context);

        initTypeFace();
    }

    /**
     * Runs inside the constructor, so both typefaces already exist when subclass constructors
     * build their paints.
     */
    private void initTypeFace() {
        mRobotoBoldTypeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Bold.ttf");
        mRobotoLightTypeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Light.ttf");
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getStartTime() {
        return mStartTime;
    }

    public void setStartTime(int startTime) {
        mStartTime = startTime;
    }

    public int getStartMinutes() {
        return mStartMinutes;
    }

    public void setStartMinutes(int startMinutes) {
        mStartMinutes = startMinutes;
    }

    public int getEndTime() {
        return mEndTime;
    }

    public void setEndTime(int endTime) {
        mEndTime = endTime;
    }

    public int getEndMinutes() {
        return mEndMinutes;
    }

    public void setEndMinutes(int endMinutes) {
        mEndMinutes = endMinutes;
    }

    public Planning getPlanning() {
        return mPlanning;
    }
}
