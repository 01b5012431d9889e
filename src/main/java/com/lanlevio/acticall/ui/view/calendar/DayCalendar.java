/*
 * Draws the hour grid for one day: 24 rows of rowHourHeight from mStartHour to mEndHour, each with
 * a separator line and an hour label in a column on the left. All sizes come from dimension
 * resources. The top and bottom padding set here is the offset CalendarView adds to item
 * positions.
 */
package com.lanlevio.acticall.ui.view.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.lanlevio.acticall.R;

public class DayCalendar extends AbsCalendarView {

    Paint separatorPaint;
    Paint hourPaint;
    Paint columnHourPaint;
    protected Typeface mRobotoLightTypeFace;
    /**
     * Fixed at 0 and 24, which gives 24 rows; CalendarView subtracts the start hour when placing
     * items.
     */
    private int mStartHour = 0;
    private int mEndHour = 24;
    private int mPaddingTop;
    private int mPaddingBottom;
    private int rowHourHeight;
    private int columnHourWidth;

    public DayCalendar(Context context) {
        super(context);
        init();
    }

    public DayCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public int getStartHour() {
        return mStartHour;
    }

    public int getEndHour() {
        return mEndHour;
    }

    public int getRowHourHeight() {
        return rowHourHeight;
    }

    public void setRowHourHeight(int rowHourHeight) {
        this.rowHourHeight = rowHourHeight;
    }

    public int getColumnHourWidth() {
        return columnHourWidth;
    }

    /**
     * Loads the font, the dimensions and the paints. setPadding makes getPaddingTop return the top
     * offset that both onDraw and CalendarView rely on.
     */
    private void init() {

        mRobotoLightTypeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Light.ttf");

        Resources res = getContext().getResources();
        float textSize = res.getDimensionPixelSize(R.dimen.day_calendar_text_size);

        this.rowHourHeight = res.getDimensionPixelSize(R.dimen.day_calendar_row_height);

        this.mPaddingTop = res.getDimensionPixelSize(R.dimen.day_calendar_padding_top);
        this.mPaddingBottom = res.getDimensionPixelSize(R.dimen.day_calendar_padding_bottom);
        this.columnHourWidth = res.getDimensionPixelSize(R.dimen.day_calendar_column_hour_width);
        setPadding(0, mPaddingTop, 0, mPaddingBottom);

        int grey = getContext().getResources().getColor(R.color.gris);
        separatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        separatorPaint.setColor(grey);

        columnHourPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Transparent, so the hour-column rect below paints nothing visible.
        columnHourPaint.setColor(Color.TRANSPARENT);

        hourPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hourPaint.setColor(grey);
        hourPaint.setTextSize(textSize);
        hourPaint.setTypeface(mRobotoLightTypeFace);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, columnHourWidth, getBottom(), columnHourPaint);
        int hoursCount = mEndHour - mStartHour;
        int top = getPaddingTop();
        for (int i = 0; i < hoursCount; i++) {
            // Example: top padding 20 and row height 100 put hour 9's line at y = 920. The line
            // starts after the hour column, and the label's baseline sits 2px above it, centred in
            // the column.
            final int currentTop = top + i * rowHourHeight;
            canvas.drawLine(columnHourWidth, currentTop, getRight(), currentTop, separatorPaint);

            int hour = mStartHour + i;
            String timeString = Integer.toString(hour);
            float widthText = hourPaint.measureText(timeString);
            canvas.drawText(timeString, 0, timeString.length(), (columnHourWidth - widthText) / 2, currentTop - 2, hourPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: 24 rows of 100 plus 20 padding top and bottom gives 2440. The width is resolved
        // from the view's current width against the spec.
        int hoursCount = mEndHour - mStartHour;
        int height = hoursCount * rowHourHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(getWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
