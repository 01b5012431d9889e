/*
 * Serves spinner rows that show a duration in French words. createHolderAdapter builds an adapter
 * over a fixed list of eight periods, from zero up to three months. getView inflates the row and
 * keeps its text view, which setContent then fills.
 */
package com.lanlevio.acticall.ads.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanlevio.acticall.R;
import com.lanlevio.ui.Factory;
import com.lanlevio.ui.Holder;
import com.lanlevio.ui.HolderAdapter;

import java.util.Arrays;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class PeriodAdapter implements Holder<Period> {

    /**
     * Zero fields are left out, so Period.weeks(2) prints "2 semaines" and Period.months(1) prints
     * "1 mois". Months use the same suffix for one or many.
     */
    private final PeriodFormatter monthsAndDaysFormat = new PeriodFormatterBuilder()
            .printZeroNever()
            .appendDays().appendSuffix(" jour", " jours")
            .appendWeeks().appendSuffix(" semaine", " semaines")
            .appendMonths().appendSuffix(" mois")
            .toFormatter();

    public static HolderAdapter<Period> createHolderAdapter(LayoutInflater inflater) {
        return new HolderAdapter<Period>(inflater, new Factory<Holder<Period>>() {
            @Override
            public Holder<Period> create() {
                return new PeriodAdapter();
            }
        }, Arrays.asList(Period.ZERO, Period.days(1), Period.weeks(1), Period.weeks(2), Period.weeks(3),
                Period.months(1), Period.months(2), Period.months(3)));
    }


    /**
     * Written by getView and read by setContent, so each holder stays bound to the single row view
     * it created.
     */
    TextView textContent;


    @Override
    public View getView(LayoutInflater layoutInflater, Period period) {
        textContent = (TextView) layoutInflater.inflate(R.layout.simple_spinner_item, null);
        return textContent;
    }

    @Override
    public void setContent(Period content) {
        textContent.setText(monthsAndDaysFormat.print(content));
    }

}
