/*
 * Represents one Planning entry as a block in the week grid. The two-argument constructor copies
 * the task as the title and parses the "HH:MM" start and end strings into the inherited hour and
 * minute fields. dispatchDraw outlines the block in white after its children are drawn.
 * setCurrentDay picks one of two background selectors, but only once init has loaded a colour.
 */
package com.lanlevio.acticall.ui.view.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.lanlevio.acticall.R;
import com.lanlevio.acticall.manager.model.Planning;

import java.util.Calendar;

public class WeekCalendarItem extends CalendarItem {

    private boolean isCurrentDay = false;
    /**
     * Sentinel that stays in colorNormal when the one-argument constructor is used. That
     * constructor skips init, so setBackground does nothing.
     */
    private final int INVALID_COLOR = -1;
    private int colorNormal = INVALID_COLOR;

    public WeekCalendarItem(Context context) {
        super(context);
    }

    public WeekCalendarItem(Context context, Planning planning) {
        super(context);

        mPlanning = planning;

        mTitle = "" + planning.getTache();

        // The limit -1 keeps trailing empty parts: "08:30" gives 8 and 30, and "08:" gives ["08",
        // ""], which takes the else branch.
        String[] heureInfos = planning.getHeureDebut().split(":", -1);
        if (heureInfos[0].length() != 0 && heureInfos[1].length() != 0) {
            mStartTime = Integer.valueOf(heureInfos[0]);
            mStartMinutes = Integer.valueOf(heureInfos[1]);
        } else {
            // -2 marks a start hour that could not be read; minutes default to 0.
            mStartTime = -2;
            mStartMinutes = 0;
        }


        heureInfos = planning.getHeureFin().split(":", -1);
        if (heureInfos[0].length() != 0 && heureInfos[1].length() != 0) {
            mEndTime = Integer.valueOf(heureInfos[0]);
            mEndMinutes = Integer.valueOf(heureInfos[1]);
        } else {
            mEndTime = -2;
            mEndMinutes = 0;
        }

        init();

    }

    /**
     * Applies the matching background immediately, rather than waiting for a draw.
     */
    public void setCurrentDay(boolean currentDay) {
        isCurrentDay = currentDay;
        setBackground();
    }

    public Calendar getCalendar() {
        return mPlanning.getCalendar();
    }

    private void init() {
        colorNormal = getContext().getResources().getColor(R.color.bleu_transparent);

    }


    private void setBackground() {
        if (colorNormal != INVALID_COLOR) {
            if (isCurrentDay)
                setBackgroundResource(R.drawable.bg_bleu_clair_transparent_selector);
            else
                setBackgroundResource(R.drawable.bg_bleu_transparent_selector);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Paint paintDraw = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintDraw.setColor(Color.WHITE);

        int h = getHeight();

        canvas.drawLine(0, 0, getWidth(), 0, paintDraw);
        canvas.drawLine(0, 0, 0, h, paintDraw);
        // The right and bottom lines sit at width - 1 and height - 1 so they fall inside the view.
        canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, h, paintDraw);
        canvas.drawLine(0, h - 1, getWidth(), h - 1, paintDraw);

    }

}
