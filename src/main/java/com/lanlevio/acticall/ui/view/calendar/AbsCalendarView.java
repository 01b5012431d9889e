/*
 * Abstract base View for the calendar grids; CalendarView holds one and casts it to its day, week
 * or month subclass to read its geometry during layout.
 */
package com.lanlevio.acticall.ui.view.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

abstract public class AbsCalendarView extends View {

    public AbsCalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AbsCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsCalendarView(Context context) {
        super(context);
    }
}
