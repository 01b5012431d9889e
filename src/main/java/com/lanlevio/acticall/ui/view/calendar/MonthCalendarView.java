/*
 * Draws a month of day numbers in seven columns with a Monday-first layout, and records each day's
 * cell rectangle for callers. offsetDay gives the column of the 1st. Both onDraw and onMeasure
 * then walk days 1..max, advancing the column and wrapping to a new row after column 6, so the
 * drawn numbers and the stored rectangles follow the same layout. setCalendar must be called
 * before the first measure or draw, because both read mCalendar. The height always fits six rows
 * plus padding.
 */
package com.lanlevio.acticall.ui.view.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.lanlevio.acticall.R;

import java.util.Calendar;

public class MonthCalendarView extends AbsCalendarView {
	/**
	 * The month that is shown; getMaxDay and offsetDay read it.
	 */
	private Calendar mCalendar;

	private int headerHeight = 70;
	private int cellHeight = 100;

	private Paint mTextPaint;
	private Paint mCurrentDayTextPaint;
	private Paint mLignePaint;

	String[] days = { "Lun.", "Mar.", "Mer.", "Jeu.", "Ven.", "Sam.", "Dim." };
	/**
	 * Indexed by day of month 1..31, so slot 0 stays unused; filled in onMeasure.
	 */
	RectF[] listPositions = new RectF[32];

	private RectF mHeaderRect;
	private RectF rectFText;

	public MonthCalendarView(Context context) {
		super(context);
		initialize();
	}

	public MonthCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public MonthCalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public Calendar getCalendar() {
		return mCalendar;
	}

	public void setCalendar(Calendar calendar) {
		this.mCalendar = calendar;
	}

	public int getHeaderHeight() {
		return headerHeight;
	}

	public int getCellHeight() {
		return cellHeight;
	}

	private void initialize() {
		Resources r = getContext().getResources();

		float textSize = r.getDimensionPixelSize(R.dimen.day_calendar_text_size);

		// Header height is forced to 0, so row 0 starts at y 0 and headerHeight adds nothing to
		// row positions.
		headerHeight = 0;
		cellHeight = r.getDimensionPixelSize(R.dimen.month_calendar_row_height);

		int greyColor = r.getColor(R.color.gris);
		int currentColor = r.getColor(R.color.bleu_clair);

		mHeaderRect = new RectF();

		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(greyColor);
		mTextPaint.setTextSize(textSize);

		// Copied before the typeface is set below, so the current-day paint keeps the default
		// typeface.
		mCurrentDayTextPaint = new Paint(mTextPaint);
		mCurrentDayTextPaint.setColor(currentColor);

		mLignePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLignePaint.setColor(greyColor);
		rectFText = new RectF();

		if (!isInEditMode()) {
			Typeface robotoLightTypeFace = Typeface.createFromAsset(getContext().getAssets(),
					"fonts/Roboto-Light.ttf");
			mTextPaint.setTypeface(robotoLightTypeFace);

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
		// Example: width 720 with 10 px padding each side gives 700 / 7 = 100.
		int headerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int dayWidth = headerWidth / days.length;
		return dayWidth;
	}

	public int getMaxDay() {
		// Days in mCalendar's month, e.g. 29 for February of a leap year.
		return mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public int offsetDay() {
		Calendar localCalendar = (Calendar) mCalendar.clone();
		// Sets a clone to the month's first day, so mCalendar itself is not changed.
		localCalendar.set(Calendar.DAY_OF_MONTH, Calendar.getInstance().getActualMinimum(Calendar.DAY_OF_MONTH));
		int day = localCalendar.get(Calendar.DAY_OF_WEEK);

		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Subtracting 2 maps Monday to 0 and
		// Saturday to 5, and Sunday becomes -1, which wraps to 6.
		day = day - 1;
		day = day - 1; // semaine commençant le lundi : lundi = 0, dimanche = 6
		if (day == -1) {
			day = 6;
		}

		return day;
	}

	/**
	 * Returns the array itself; entries hold positions only after onMeasure has run.
	 */
	public RectF[] getListPositions() {
		return this.listPositions;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		int dayWidth = getDayWidth();
		float lineHeight = cellHeight;

		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();

		int baseHeightForDraw = 0;
		// Draws seven lines at paddingTop + i * cellHeight, bounding six rows.
		for (int i = 0; i < 7; i++) {
			baseHeightForDraw = (int) (getPaddingTop() + (i * lineHeight));

			canvas.drawLine(paddingLeft, baseHeightForDraw, getWidth() - paddingRight, baseHeightForDraw, mLignePaint);

		}

		Calendar today = Calendar.getInstance();
		int currentDay = today.get(Calendar.DAY_OF_MONTH);
		// Today's day is highlighted when mCalendar's month and year are today's.
		boolean isCurrentMonth = mCalendar.get(Calendar.MONTH) == today.get(Calendar.MONTH) && mCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR);
		int maxDay = getMaxDay();
		int xDay = offsetDay();
		for (int i = 1, ligne = 0; i <= maxDay; i++) {
			int x = xDay * dayWidth;
			int y = (int) (ligne * lineHeight) + headerHeight;
			String txt = Integer.toString(i);
			float w = mTextPaint.measureText(txt);

			// Example: dayWidth 100 and text width 20 shift x by 40; of the rect below, only the
			// vertical centre matters.
			x += (int) (dayWidth - w) / 2; // on recentre la case

			rectFText.set(x, y, x + dayWidth, lineHeight + y);
			PointF optimalPosition = getTextCenterToDraw(i + "", rectFText, mTextPaint);
			// Today's colour is used only when both the day number and the month match today.
			Paint textPaint = (i == currentDay) && isCurrentMonth ? mCurrentDayTextPaint : mTextPaint;
			canvas.drawText(txt, x, optimalPosition.y, textPaint);
			
		
			
			// Example: when the 1st falls on a Wednesday (column 2), days 1 to 5 fill row 0 and
			// day 6 starts row 1.
			if (xDay == 6) {// on reinitialise et on change de ligne
				ligne++;
				xDay = 0;
			} else {
				xDay++;
			}
		}

		canvas.restore();
	}

	@SuppressLint("DrawAllocation") @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Six rows always fit: the largest offset, 6, plus 31 days needs 37 cells, and six rows
		// hold 42.
		int height = getPaddingBottom() + getPaddingTop() + headerHeight + cellHeight * 6;
		setMeasuredDimension(resolveSize(getWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));

		mHeaderRect.set(0, 0, getWidth(), headerHeight);

		// Derives dayWidth from the measured width, in the same way as getDayWidth.
		int headerWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		int maxDay = getMaxDay();

		int xDay = offsetDay();
		int dayWidth = headerWidth / days.length;
		float lineHeight = cellHeight;
		for (int i = 1, ligne = 0; i <= maxDay; i++) {
			int x = xDay * dayWidth;
			int y = (int) (ligne * lineHeight) + headerHeight;
			// Stores the whole cell, without the text-centring shift that onDraw adds.
			listPositions[i] = new RectF(x, y, x + dayWidth, y + lineHeight);

			if (xDay == 6) {// on reinitialise et on change de ligne
				ligne++;
				xDay = 0;
			} else {
				xDay++;
			}
		}
	}

}
