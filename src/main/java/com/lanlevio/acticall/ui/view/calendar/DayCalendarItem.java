/*
 * A row for one Planning in the day view. The constructor parses the planning's "HH:MM" start and
 * end strings into the hour and minute fields that CalendarView uses for placement. onDraw writes
 * the time range at the left in bold, then the title in upper case, cut with an ellipsis to fit
 * the remaining width. dispatchDraw adds light separator lines at the top and bottom edges.
 */
package com.lanlevio.acticall.ui.view.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;

import com.lanlevio.acticall.R;
import com.lanlevio.acticall.manager.model.Planning;

import java.util.Locale;

public class DayCalendarItem extends CalendarItem {

    /**
     * Static, so every instance shares one value; each init overwrites it with the same resource.
     */
    private static int mInterPadding;

    private Paint mHourPaint;

    private Paint mTitlePaint;

    private TextPaint mTitleTextPaint;
    private RectF rectF;

    public DayCalendarItem(Context context) {
        super(context);
    }

    public DayCalendarItem(Context context, Planning planning) {
        super(context);

        // The concatenation turns whatever getTache returns into a String, so null becomes the
        // text "null".
        mTitle = planning.getTache() + "";
        mPlanning = planning;

        // Splitting with limit -1 keeps empty parts, so "9:" yields an empty minute and hits the
        // -2 branch. A string without a colon throws ArrayIndexOutOfBoundsException, and
        // non-digits throw NumberFormatException. Example: "09:30" gives 9 and 30.
        String[] hDebut = planning.getHeureDebut().split(":", -1);
        if (hDebut[0].length() == 0 || hDebut[1].length() == 0) {
            mStartTime = -2;
            mStartMinutes = 0;
        } else {
            mStartTime = Integer.valueOf(hDebut[0]);
            mStartMinutes = Integer.valueOf(hDebut[1]);
        }

        String[] hFin = planning.getHeureFin().split(":", -1);
        if (hFin[0].length() == 0 || hFin[1].length() == 0) {
            mEndTime = -2;
            mEndMinutes = 0;
        } else {
            mEndTime = Integer.valueOf(hFin[0]);
            mEndMinutes = Integer.valueOf(hFin[1]);
        }

        // Runs after the superclass constructor, so the Roboto typefaces used by the paints are
        // already loaded.
        init();
    }

    private void init() {
        setBackgroundColor(getContext().getResources().getColor(R.color.gris_header));

        Resources res = getContext().getResources();
        float textSize = res.getDimensionPixelSize(R.dimen.day_calendar_text_size);

        mHourPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHourPaint.setColor(res.getColor(R.color.bleu));
        mHourPaint.setTextSize(textSize);
        mHourPaint.setTypeface(mRobotoBoldTypeFace);

        mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTitlePaint.setColor(res.getColor(R.color.gris));
        mTitlePaint.setTextSize(textSize);
        mTitlePaint.setTypeface(mRobotoLightTypeFace);

        // A TextPaint copy of the title paint, used only to measure text for ellipsizing.
        mTitleTextPaint = new TextPaint(mTitlePaint);

        mInterPadding = res.getDimensionPixelSize(R.dimen.day_calendar_row_inter_padding);

        rectF = new RectF();

    }

    /**
     * Centre point offset by 0.4 of the text bounds; onDraw uses only its y, as a baseline.
     */
    public PointF getTextCenterToDraw(String text, RectF boundingRect, Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        float x = boundingRect.centerX() - rect.width() * 0.4f;
        float y = boundingRect.centerY() + rect.height() * 0.4f;
        return new PointF(x, y);
    }

    private String getHourStr() {
        return mPlanning.getHeureDebut() + " - " + mPlanning.getHeureFin();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        rectF.set(0, 0, getWidth(), getHeight());

        // Heures de la tache
        String hourStr = getHourStr();
        // Centre Y des heures
        PointF timePointF = getTextCenterToDraw(hourStr, rectF, mHourPaint);
        // The time range starts 10px from the left edge and is centred vertically.
        canvas.drawText(hourStr, 10, timePointF.y, mHourPaint);
        float widthTimeStr = mHourPaint.measureText(hourStr);

        // Ellipsize Texte
        CharSequence charSequenceTache = TextUtils.ellipsize(mTitle.toUpperCase(Locale.getDefault()), mTitleTextPaint, getWidth() - widthTimeStr - mInterPadding, TextUtils.TruncateAt.END);

        // The baseline comes from the full title's bounds, not from the ellipsized text.
        PointF textPointF = getTextCenterToDraw(mTitle, rectF, mTitlePaint);
        canvas.drawText(charSequenceTache.toString(), mInterPadding + widthTimeStr, textPointF.y, mTitlePaint);
    }

    /**
     * Runs after onDraw, so both separator lines are painted over the row's content.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int grey = getContext().getResources().getColor(R.color.gris_clair);
        Paint separatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        separatorPaint.setColor(grey);
        int height = getHeight();

        canvas.drawLine(0, 0, getRight(), 0, separatorPaint);
        canvas.drawLine(0, (height - 1), getRight(), (height - 1), separatorPaint);
    }
}
