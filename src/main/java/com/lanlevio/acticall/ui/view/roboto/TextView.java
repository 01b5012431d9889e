/*
 * TextView whose typeface follows mRoboto, which holds one of the RobotoTypeFace constants. The
 * value comes from the roboto styleable attribute when the view is built from XML, and it can be
 * changed later through setTypeface(int). Every constructor runs initTypeface last so that the
 * face matches the final mRoboto.
 */
package com.lanlevio.acticall.ui.view.roboto;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.lanlevio.acticall.R;

/**
 * TextView using Roboto as default typeface.
 */
public class TextView extends android.widget.TextView {

    private int mRoboto = RobotoTypeFace.LIGHT;

    public TextView(Context context) {
        super(context);
        initTypeface();
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RobotoAttrs);
            // When the roboto attribute is unset, LIGHT is kept.
            mRoboto = ta.getInt(R.styleable.RobotoAttrs_roboto, RobotoTypeFace.LIGHT);
            ta.recycle();
        }
        initTypeface();
    }

    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RobotoAttrs);
            mRoboto = ta.getInt(R.styleable.RobotoAttrs_roboto, RobotoTypeFace.LIGHT);
            ta.recycle();
        }
        initTypeface();
    }

    /**
     * Values other than LIGHT and BOLD leave the current typeface as it is; in the layout editor
     * nothing is set.
     */
    private void initTypeface() {
        if (!isInEditMode()) {
            if (mRoboto == RobotoTypeFace.LIGHT) {
                setTypeface(RobotoTypefaceManager.getRobotoLightTypeface(getContext()));
            } else if (mRoboto == RobotoTypeFace.BOLD) {
                setTypeface(RobotoTypefaceManager.getRobotoBoldTypeface(getContext()));
            }
        }
    }

    /**
     * This overloads rather than overrides the platform setTypeface(Typeface); only a
     * RobotoTypeFace constant changes the face.
     */
    public void setTypeface(int typeface) {
        mRoboto = typeface;
        initTypeface();
    }

    public static class RobotoTypeFace {

        public static final int LIGHT = 1;
        public static final int BOLD = 2;
    }
}
