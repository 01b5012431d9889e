/*
 * Draws one day cell of a month grid: the day-of-month number from its Planning, a 1 px white
 * outline around the cell, and a second inner outline when the cell is flagged as today. The flags
 * and the Planning are set through setters. onDraw reads them each time: it picks the background
 * drawable from the empty flag and the text from mPlanning's calendar. A Planning with a calendar
 * must therefore be set before the cell is drawn.
 */
package com.lanlevio.acticall.ui.view.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.lanlevio.acticall.R;
import com.lanlevio.acticall.manager.model.Planning;

import java.util.Calendar;

public class MonthCalendarItem extends CalendarItem {

    private Paint mTextPaint;
    private Paint mSeparator;
    /**
     * When true, onDraw adds the inner rectangle.
     */
    private boolean mCurrentDay = false;
    /**
     * Picks the lighter background selector when true.
     */
    private boolean mEmpty = false;

    private RectF mRectCurrentDay;

    public MonthCalendarItem(Context context) {
        super(context);
        initialize();
    }


    @Override
    public Planning getPlanning() {
        return mPlanning;
    }

    public void setPlanning(Planning planning) {
        mPlanning = planning;
    }

    public boolean isCurrentDay() {
        return mCurrentDay;
    }

    public void setCurrentDay(boolean currentDay) {
        mCurrentDay = currentDay;
    }

    public boolean isEmpty() {
        return mEmpty;
    }

    public void setEmpty(boolean empty) {
        mEmpty = empty;
    }

    /**
     * The baseline is the rect's vertical centre plus 0.4 of the text bounds height. The returned
     * x is not used by onDraw.
     */
    public PointF getTextCenterToDraw(String text, RectF rectF, Paint p) {
        Rect rect = new Rect();
        p.getTextBounds(text, 0, text.length(), rect);

        float x = rectF.centerX() - rect.width() * 0.4f;
        float y = rectF.centerY() + rect.height() * 0.4f;
        return new PointF(x, y);
    }

    private void initialize() {
        Resources r = getContext().getResources();
        float textSize = r.getDimensionPixelSize(R.dimen.day_calendar_text_size);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(textSize);
        mTextPaint.setColor(Color.WHITE);

        // mRectCell is declared further down. It is created here so onDraw can reuse it on every
        // draw.
        mRectCell = new RectF();
        mRectCurrentDay = new RectF();

        mSeparator = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSeparator.setColor(Color.WHITE);
        mSeparator.setStrokeWidth(1);
        mSeparator.setStyle(Paint.Style.STROKE);
    }

    private void setBackground() {

        if (isEmpty())
            setBackgroundResource(R.drawable.bg_bleu_clair_selector);
        else
            setBackgroundResource(R.drawable.bg_bleu_selector);
    }

    private RectF mRectCell;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Runs on every draw, so a change to the empty flag takes effect at the next draw.
        setBackground();

        // Throws if mPlanning or its calendar is null.
        String txt = Integer.toString(mPlanning.getCalendar().get(Calendar.DAY_OF_MONTH));

        mRectCell.set(0, 0, getWidth(), getHeight());

        PointF point = getTextCenterToDraw(txt, mRectCell, mTextPaint);
        float w = mTextPaint.measureText(txt);
        // Centres the number horizontally by its measured width; the baseline comes from
        // getTextCenterToDraw.
        canvas.drawText(txt, (getWidth() - w) / 2, point.y, mTextPaint);
        canvas.drawRect(mRectCell, mSeparator);

        if (isCurrentDay()) {
            // Insets by half the text width on each side and by half the baseline on top and
            // bottom. Example: a 100x80 cell, text width 20 and baseline 46 give (10, 23, 90, 57).
            mRectCurrentDay.set(w / 2, point.y / 2, getWidth() - w / 2, getHeight() - point.y / 2);
            canvas.drawRect(mRectCurrentDay, mSeparator);
        }


        canvas.restore();
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

    }
}
