/*
 * Binds an AdTitleSeparator to a separator row: getView inflates ad_separator_cell and keeps its
 * label, then setContent sets the text and a left-hand drawable. setContent needs getView to have
 * run first.
 */
package com.lanlevio.acticall.ads.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanlevio.acticall.R;
import com.lanlevio.ui.Holder;

public class AdTitleHolder implements Holder<AdTitleSeparator> {

    private TextView mLibelle;

    public AdTitleHolder(Context context) {
    }

    @Override
    public View getView(LayoutInflater inflater, AdTitleSeparator item) {
        View view = inflater.inflate(R.layout.ad_separator_cell, null);
        mLibelle = (TextView) view.findViewById(R.id.ad_separator_libelle);
        return view;
    }

    @Override
    public void setContent(AdTitleSeparator adTitle) {
        mLibelle.setText(adTitle.getLibelle());
        // The separator's drawable resource goes in the left position. Zeros for top, right and
        // bottom leave those positions empty.
        mLibelle.setCompoundDrawablesWithIntrinsicBounds(adTitle.getDrawableResId(), 0, 0, 0);
    }
}
