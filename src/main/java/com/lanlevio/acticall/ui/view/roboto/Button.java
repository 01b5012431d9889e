/*
 * Android Button that, outside the layout editor, switches to the light Roboto typeface in every
 * constructor.
 */
package com.lanlevio.acticall.ui.view.roboto;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Button using Roboto as default typeface.
 */
public class Button extends android.widget.Button {

    public Button(Context context) {
        super(context);
        initTypeface();
    }

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface();
    }

    public Button(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypeface();
    }

    private void initTypeface() {

        // In the layout editor preview the typeface is left unchanged.
        if (!isInEditMode()) {
            setTypeface(RobotoTypefaceManager.getRobotoLightTypeface(getContext()));
        }
    }
}
