/*
 * Draws the background grid of a week view: hour labels in a left column, and a horizontal
 * separator for each hour from mStartHour to mEndHour. Rows are hourRowHeight apart and start
 * below the top padding. init loads sizes and paints from resources and replaces the view's
 * padding with resource top and bottom values. onMeasure asks for rows times hours plus that
 * padding. The getters expose the same geometry values used here.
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
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.lanlevio.acticall.R;

public class WeekCalendarView extends AbsCalendarView {
    public static final int INVALID_DAY = -1;

    private Paint mHeaderPaint;
    private Paint mHeaderTextPaint;
    private Paint mHeaderCurrentDayPaint;
    private Paint mBackgroundCurrentDayPaint;

    private Paint mHourTextPaint;
    private Paint mSeparatorPaint;
    private Paint mHourPaint;

    /**
     * With the range 0 to 24, the grid has 24 rows; nothing shown changes it.
     */
    private int mStartHour = 0;
    private int mEndHour = 24;

    private int mPaddingTop, mPaddingBottom;

    int headerHeight = 70;
    int hourColumnWidth = 50;
    int hourRowHeight = 50;

    private RectF rectF;

    String[] days = {"Lun.", "Mar.", "Mer.", "Jeu.", "Ven.", "Sam.", "Dim."};

    public WeekCalendarView(Context context) {
        super(context);
        init();
    }

    public WeekCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public int getHourColumnWidth() {
        return hourColumnWidth;
    }

    public int getHeaderHeight() {
        return headerHeight;
    }

    public int getHourRowHeight() {
        return hourRowHeight;
    }

    public int getStartHour() {
        return mStartHour;
    }

    public int getEndHour() {
        return mEndHour;
    }


    private void init() {
        Resources res = getContext().getResources();
        float textSize = res.getDimensionPixelSize(R.dimen.day_calendar_text_size);
        int greyColor = res.getColor(R.color.gris_clair);
        int currentDayGreyColor = res.getColor(R.color.gris_header_video);

        mPaddingTop = res.getDimensionPixelSize(R.dimen.day_calendar_padding_top);
        mPaddingBottom = res.getDimensionPixelSize(R.dimen.day_calendar_padding_bottom);

        // Overrides any padding given in XML: left and right become 0, top and bottom come from
        // resources.
        setPadding(0, mPaddingTop, 0, mPaddingBottom);

        headerHeight = res.getDimensionPixelSize(R.dimen.week_calendar_header_height);
        hourColumnWidth = res.getDimensionPixelSize(R.dimen.week_calendar_hour_column_width);
        hourRowHeight = res.getDimensionPixelSize(R.dimen.week_calendar_hour_row_height);

        mHeaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // With a TRANSPARENT colour, the header and hour-column rectangles in onDraw leave the
        // background visible.
        mHeaderPaint.setColor(Color.TRANSPARENT);

        mSeparatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSeparatorPaint.setColor(greyColor);

        mHeaderTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHeaderTextPaint.setColor(greyColor);
        mHeaderTextPaint.setTextSize(textSize);

        mHeaderCurrentDayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHeaderCurrentDayPaint.setColor(currentDayGreyColor);
        mHeaderCurrentDayPaint.setStrokeWidth(2);
        mHeaderCurrentDayPaint.setStyle(Paint.Style.STROKE);

        mBackgroundCurrentDayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundCurrentDayPaint.setColor(currentDayGreyColor);

        mHourPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHourPaint.setColor(Color.TRANSPARENT);

        mHourTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHourTextPaint.setColor(greyColor);
        mHourTextPaint.setTextSize(textSize);

        rectF = new RectF();

        if (!isInEditMode()) {
            Typeface robotoLightTypeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Light.ttf");
            mHeaderTextPaint.setTypeface(robotoLightTypeFace);
            mHourTextPaint.setTypeface(robotoLightTypeFace);
        }
    }

    public PointF getTextCenterToDraw(String text, RectF rectF, Paint p) {
        Rect rect = new Rect();
        p.getTextBounds(text, 0, text.length(), rect);

        float x = rectF.centerX() - rect.width() * 0.4f;
        float y = rectF.centerY() + rect.height() * 0.4f;
        return new PointF(x, y);
    }

    public int getDayWidth() {
        // The same split as the header with padding active: a right edge of 750 and a column of 50
        // give 100.
        int headerWidth = getRight() - hourColumnWidth;
        int dayWidth = headerWidth / days.length;
        return dayWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();

        canvas.drawRect(hourColumnWidth, 0, getRight(), headerHeight, mHeaderPaint);
        canvas.drawRect(0, 0, hourColumnWidth, getBottom(), mHourPaint);

        rectF.set(0, 0, getRight(), headerHeight);

        // The loop runs 24 times, drawing one line at the top of each row; no line is drawn below
        // the last row.
        int hoursCount = mEndHour - mStartHour;
        for (int i = 0; i < hoursCount; i++) {
            // Example: row height 40 and top padding 20 put hour 3's line at y 140.
            int startHourY = hourRowHeight * i + getPaddingTop();
            canvas.drawLine(hourColumnWidth, startHourY, getRight(), startHourY, mSeparatorPaint);

            int hour = i + mStartHour;
            String hourStr = Integer.toString(hour);
            float hourWidth = mHourTextPaint.measureText(hourStr);
            // Centres the label in the hour column; its baseline is 6 px below the separator, so
            // the label sits on the line.
            float xDraw = (hourColumnWidth - hourWidth) / 2;
            canvas.drawText(hourStr, 0, hourStr.length(), xDraw, (startHourY + 6), mHourTextPaint);
        }

        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int hours = mEndHour - mStartHour;

        // Example: 24 rows of 40 plus 20 px padding top and bottom ask for a height of 1000.
        int height = hourRowHeight * hours + getPaddingBottom() + getPaddingTop();
        setMeasuredDimension(resolveSize(getWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));

    }
}
