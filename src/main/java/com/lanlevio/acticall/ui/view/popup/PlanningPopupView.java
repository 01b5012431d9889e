/*
 * Full-screen popup that shows a title and a read-only list of Planning entries over a dimmed
 * background. init inflates the layout into this view and wires both the background and the close
 * button to dismiss. show fills the title and list, makes the view visible and grows the container
 * from nothing while the background fades in. dismiss runs the reverse animation and, only when it
 * ends, hides the view and drops the title and adapter. The inner adapter binds each Planning to a
 * recycled cell through a holder.
 */
package com.lanlevio.acticall.ui.view.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlevio.acticall.R;
import com.lanlevio.acticall.manager.model.Planning;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.List;

public class PlanningPopupView extends RelativeLayout {

    private TextView mTitleTextView;
    private ImageButton mCloseButton;
    private ListView mListView;

    /**
     * Background behind the container; a tap on it closes the popup, and it fades on its own
     * animator, apart from the container.
     */
    private View mOutsideView;
    /**
     * Panel that is scaled and faded by show and dismiss.
     */
    private View containerView;

    public PlanningPopupView(Context context)
    {
        super(context);

        init();
    }

    public PlanningPopupView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    public PlanningPopupView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        init();
    }

    private void init()
    {
        // Inflating with this as root makes the layout's views children of this view, which the
        // findViewById calls below rely on.
        LayoutInflater.from(getContext()).inflate(R.layout.planning_popup, this);

        containerView = findViewById(R.id.agenda_popup_container);

        mOutsideView = findViewById(R.id.agenda_popup_bg);
        mOutsideView.setOnClickListener(mCloseOnClickListener);

        mTitleTextView = (TextView) findViewById(R.id.agenda_popup_title);

        mCloseButton = (ImageButton) findViewById(R.id.agenda_popup_close);
        mCloseButton.setOnClickListener(mCloseOnClickListener);

        mListView = (ListView) findViewById(R.id.agenda_popup_listview);
    }

    public void show(String title, List<Planning> plannings)
    {
        setVisibility(View.VISIBLE);

        mTitleTextView.setText(title);

        // A new adapter is built on each show; it keeps the given list reference rather than a
        // copy.
        mListView.setAdapter(new PopUpAdapter(getContext(), plannings));

        AnimatorSet set = new AnimatorSet();

        // The 200 ms given to the alpha animator does not last, because setDuration(400) on the
        // set applies to every child, so all three run for 400 ms.
        set.playTogether(
                ObjectAnimator.ofFloat(containerView, "scaleX", 0, 1),
                ObjectAnimator.ofFloat(containerView, "scaleY", 0, 1),
                ObjectAnimator.ofFloat(containerView, "alpha", 0, 1).setDuration(200)
        );

        set.setInterpolator(new DecelerateInterpolator());
        set.setDuration(400);

        set.start();

        // The background fades on a separate 500 ms animator, so it finishes after the panel.
        ObjectAnimator.ofFloat(mOutsideView, "alpha", 0, 1).setDuration(500).start();
    }

    public void dismiss()
    {
        AnimatorSet set = new AnimatorSet();

        set.playTogether(
                ObjectAnimator.ofFloat(containerView, "scaleX", 1, 0),
                ObjectAnimator.ofFloat(containerView, "scaleY", 1, 0),
                ObjectAnimator.ofFloat(containerView, "alpha", 1, 0)
        );

        set.setInterpolator(new DecelerateInterpolator());
        set.setDuration(400);
        set.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hiding and clearing wait for the end of the animation so the panel stays drawn
                // while it shrinks; a null adapter lets go of the plannings list.
                setVisibility(View.GONE);

                mTitleTextView.setText("");
                mListView.setAdapter(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });

        set.start();

        // At 300 ms the background is transparent before the 400 ms panel animation ends.
        ObjectAnimator.ofFloat(mOutsideView, "alpha", 1, 0).setDuration(300).start();
    }

    /**
     * Shared by the background and the close button; as a field initializer it is assigned before
     * any constructor body runs init, so init never wires a null listener.
     */
    private OnClickListener mCloseOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    private class PopUpAdapter extends BaseAdapter
    {

        private LayoutInflater inflater;

        private List<Planning> plannings;

        public PopUpAdapter(Context context, List<Planning> plannings)
        {
            inflater = LayoutInflater.from(context);

            this.plannings = plannings;
        }

        @Override
        public int getCount()
        {
            return plannings.size();
        }

        /**
         * Items are not exposed through getItem or getItemId; getView reads the list directly.
         */
        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Returning false for every position makes the rows neither clickable nor selectable.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Holder holder;
            // A cell is inflated and its holder stored as the tag only when the list has no view
            // to reuse.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.cell_calendar_popup, null);

                holder = new Holder();

                holder.hourTextView = (TextView) convertView.findViewById(R.id.cell_calendar_popup_hours);
                holder.titleTextView = (TextView) convertView.findViewById(R.id.cell_calendar_popup_type);

                convertView.setTag(holder);
            }
            else
            {
                holder = (Holder) convertView.getTag();
            }

            Planning planning = plannings.get(position);

            String hourStr = String.format("%s - %s", planning.getHeureDebut(), planning.getHeureFin());
            holder.hourTextView.setText(hourStr);
            // The separator alone is three characters, so the hour line hides only when both parts
            // are empty: "" and "" give " - " of length 3, while a null part prints as "null" and
            // keeps it visible.
            holder.hourTextView.setVisibility(hourStr.length() > 3 ? View.VISIBLE : View.GONE);

            // Concatenating with "" turns the value into text, printing null as "null".
            holder.titleTextView.setText(planning.getTache() + "");

            return convertView;
        }

        /**
         * Caches a cell's two text views so findViewById runs once per inflated cell.
         */
        private class Holder
        {
            private TextView hourTextView;
            private TextView titleTextView;
        }
    }
}
