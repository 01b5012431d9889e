/*
 * Draws a single header row of seven day labels, with a frame around the current day's label and a
 * filled band under that day's column. When padding is active, the columns start after an
 * hour-column width. init runs from every constructor and replaces the default sizes with resource
 * dimensions. getDayWidth sets the column width, and onDraw uses the same offset so the labels,
 * frame and band line up. Neither setter calls invalidate, so a change only shows on the next
 * redraw.
 */
package com.lanlevio.acticall.ui.view.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lanlevio.acticall.R;

public class HeaderWeekCalendar extends View {
    /**
     * The array length, seven, is the column count used by getDayWidth and by the loop in onDraw.
     */
    private String[] days = {"Lun.", "Mar.", "Mer.", "Jeu.", "Ven.", "Sam.", "Dim."};
    /**
     * Sentinel for no highlighted day; onDraw draws the band only when mIndexCurrentDay differs
     * from it.
     */
    public static final int INVALID_DAY = -1;

    private Paint mHeaderTextPaint;
    private Paint mHeaderCurrentDayPaint;
    private Paint mBackgroundCurrentDayPaint;


    /**
     * Placeholder until init overwrites it from week_calendar_hour_column_width.
     */
    private int hourColumnWidth = 50;
    private int headerHeight = 70;

    private RectF rectF;

    private int mIndexCurrentDay = INVALID_DAY;
    /**
     * When true, every column is shifted right by hourColumnWidth and the space left for columns
     * shrinks by the same amount.
     */
    private boolean mPaddingActive = true;

    public HeaderWeekCalendar(Context context) {
        super(context);
        init();
    }

    public HeaderWeekCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HeaderWeekCalendar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The value is the 0-based column index (0 is the first label). It is stored without
     * invalidating the view.
     */
    public void setIndexCurrentDay(int indexCurrentDay) {
        this.mIndexCurrentDay = indexCurrentDay;
    }


    public void setPaddingActive(boolean paddingActive) {
        mPaddingActive = paddingActive;
    }

    private void init() {
        Resources res = getContext().getResources();
        float textSize = res.getDimensionPixelSize(R.dimen.day_calendar_text_size);
        int greyColor = res.getColor(R.color.gris_clair);
        int currentDayGreyColor = res.getColor(R.color.gris_header_video);

        mHeaderTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHeaderTextPaint.setColor(greyColor);
        mHeaderTextPaint.setTextSize(textSize);

        mHeaderCurrentDayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHeaderCurrentDayPaint.setColor(currentDayGreyColor);
        mHeaderCurrentDayPaint.setStrokeWidth(2);
        mHeaderCurrentDayPaint.setStyle(Paint.Style.STROKE);

        hourColumnWidth = res.getDimensionPixelSize(R.dimen.week_calendar_hour_column_width);
        headerHeight = res.getDimensionPixelSize(R.dimen.week_calendar_header_height);

        mBackgroundCurrentDayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundCurrentDayPaint.setColor(currentDayGreyColor);

        rectF = new RectF();


    }

    public int getDayWidth() {
        // Uses getRight(), which equals the view width only when the view's left edge is 0.
        // Example: right 750, hour column 50, giving 700 / 7 = 100. Integer division drops any
        // remainder, so a width of 703 also gives 100.
        int headerWidth = getRight() - (mPaddingActive ? hourColumnWidth : 0);
        int dayWidth = headerWidth / days.length;
        return dayWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String day;

        int dayWidth = getDayWidth();
        // Spans the header band; only its vertical centre (for the text baseline) and its bottom
        // (where the band starts) are used.
        rectF.set(0, 0, getRight(), headerHeight);

        for (int i = 0; i < days.length; i++) {
            day = days[i];


            float tw = mHeaderTextPaint.measureText(day);

            int startDayX = i * dayWidth + (mPaddingActive ? hourColumnWidth : 0);
            // Centres the label in its column: dayWidth 100 and text width 30 give startDayX + 35.
            float centerdayX = startDayX + (dayWidth - tw) / 2;


            // frame around the current day's label
            if (i == mIndexCurrentDay) {

                // Insets the frame 10 px from the top and bottom of the header.
                int diff = 10;
                canvas.drawRect(startDayX, diff, startDayX + dayWidth, headerHeight - diff, mHeaderCurrentDayPaint);

            }

            // Only the y of the result is used; the horizontal position comes from centerdayX.
            PointF hourPoint = getTextCenterToDraw(day, rectF, mHeaderTextPaint);

            canvas.drawText(day, centerdayX, hourPoint.y, mHeaderTextPaint);


        }

        // The band runs from the header's bottom edge down to getBottom(), under the current day's
        // column.
        if (mIndexCurrentDay != INVALID_DAY) {
            int x = mIndexCurrentDay  * dayWidth + (mPaddingActive ? hourColumnWidth : 0);
            canvas.drawRect(x, rectF.bottom, x + dayWidth, getBottom(), mBackgroundCurrentDayPaint);
        }

    }

    /**
     * Estimates a centred baseline by shifting 0.4 of the text bounds from the rect centre.
     * Example: centre y 35 and bounds height 20 give y 43.
     */
    public PointF getTextCenterToDraw(String text, RectF rectF, Paint p) {
        Rect rect = new Rect();
        p.getTextBounds(text, 0, text.length(), rect);

        float x = rectF.centerX() - rect.width() * 0.4f;
        float y = rectF.centerY() + rect.height() * 0.4f;
        return new PointF(x, y);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The requested height is headerHeight, adjusted by the parent's measure spec.
        setMeasuredDimension(resolveSize(getWidth(), widthMeasureSpec),
                resolveSize(headerHeight, heightMeasureSpec));

    }
}
