/*
 * A button that draws a red badge with a count in its top-right corner whenever the count is above
 * zero, and shows its text bold while selected. setNotificationCount stores the count and
 * invalidates the view. onDraw then paints the badge over the normal button drawing, with the
 * badge size taken from the button's text size.
 */
package com.lanlevio.acticall.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.lanlevio.acticall.R;
import com.lanlevio.acticall.ui.view.roboto.Button;

public class TabNotificationViewPager extends Button {

    /**
     * Count shown in the badge; zero or a negative value draws no badge.
     */
    private long mNotification;
    private float mTextSize = 20;
    private Rect rect;
    private Paint paint;
    private RectF rectF;

    public TabNotificationViewPager(Context context) {
        super(context);
        init();
    }

    public TabNotificationViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TabNotificationViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs from every constructor; it reads the text size set by the superclass so the badge
     * scales with the button's text.
     */
    private void init() {

        // Getters Text Size
        mTextSize = getTextSize();

        // Instance Objects
        rect = new Rect();
        rectF = new RectF();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mNotification > 0) {
            // Worked example: text size 20 gives diameter 30 and margin 5, so on a 100px-wide
            // button the badge covers (65, 5) to (95, 35).
            int diametre = (int) (1.5f * mTextSize);
            int margin = (int) (mTextSize / 4);

            // rect bounds the circle drawable, and rectF holds the same box for the float-based
            // centering helper.
            rect.set(getWidth() - margin - diametre, margin, getWidth() - margin, margin + diametre);
            rectF.set(getWidth() - margin - diametre, margin, getWidth() - margin, margin + diametre);

            canvas.save();

            Drawable shape = getContext().getResources().getDrawable(R.drawable.circle_red);
            shape.setBounds(rect);
            shape.draw(canvas);

            String notification = Long.toString(mNotification);

            paint.setTextSize(mTextSize);
            float widthText = paint.measureText(notification);

            PointF pointF = getTextCenterToDraw(notification, rectF, paint);

            // x centres the measured text width inside the badge; only the y of the helper's point
            // is used, as the baseline.
            canvas.drawText(notification, rect.left + (rect.right - rect.left - widthText) / 2, pointF.y, paint);
            canvas.restore();
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        // Bold or Regular
        setTypeface(getTypeface(), (isSelected()) ? Typeface.BOLD : Typeface.NORMAL);
    }

    public void setNotificationCount(long nombreNotifs) {
        mNotification = nombreNotifs;
        // Forces onDraw to run again so the badge appears, disappears or changes its number.
        invalidate();
    }

    /**
     * Returns a draw point offset from the box centre by 0.4 of the text's bounds rather than
     * half. Example: text bounds 20×10 in a box centred at (50, 50) give (42, 54).
     */
    public PointF getTextCenterToDraw(String text, RectF boundingRect, Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        float x = boundingRect.centerX() - rect.width() * 0.4f;
        float y = boundingRect.centerY() + rect.height() * 0.4f;
        return new PointF(x, y);
    }
}
