/*
 * Shows the plannings of one day in a scrollable calendar view. The parent pager passes the day
 * through setDate, and the date is saved to and restored from instance state under "date". Each
 * view creation starts a background load of that day's plannings, which are added as items if the
 * fragment is still attached when the load ends. The first layout scrolls the view down to a fixed
 * hour offset.
 */
package com.lanlevio.acticall.ui.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.lanlevio.acticall.R;
import com.lanlevio.acticall.manager.DataManager;
import com.lanlevio.acticall.manager.model.Planning;
import com.lanlevio.acticall.ui.view.calendar.CalendarView;
import com.lanlevio.acticall.ui.view.calendar.DayCalendarItem;

import java.util.Date;
import java.util.List;

public class DayAgendaFragment extends Fragment {
	private CalendarView mCalendarView;
	private ScrollView mScrollview;
    private Date mDate;

	public void setDate(Date date) {
		this.mDate = date;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the date when the fragment is recreated without a fresh setDate call.
        if ( savedInstanceState != null && savedInstanceState.containsKey( "date" ) ) {
        	this.mDate = (Date) savedInstanceState.getSerializable( "date" );
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	outState.putSerializable( "date", this.mDate );
    	super.onSaveInstanceState(outState);
    }

    private int scrollY = 0;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View root = inflater.inflate(R.layout.fragment_agenda_detail, container, false);
		this.scrollY = getActivity().getResources().getDimensionPixelSize( R.dimen.week_calendar_hour_row_height ) * 8; // position vers 8h00
    	this.mCalendarView = (CalendarView) root.findViewById(R.id.day_calendar);
		this.mScrollview = (ScrollView) root.findViewById( R.id.calendar_scroller );
		// Cancels a load left over from an earlier view; a cancelled AsyncTask skips
		// onPostExecute, so only the latest load adds items.
		if ( this.currentTask != null ) {
			this.currentTask.cancel( true );
		}
		this.currentTask = new PlanningTask();
		this.currentTask.execute();
    	return root;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
		// Scrolling waits until the scroll view is laid out; the listener removes itself on the
		// first pass so later layouts do not scroll back.
		this.mScrollview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

    		@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				// removeOnGlobalLayoutListener exists from Jelly Bean on; older versions only have
				// the earlier removeGlobalOnLayoutListener name.
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
					DayAgendaFragment.this.mScrollview.getViewTreeObserver().removeOnGlobalLayoutListener( this );
				} else {
					DayAgendaFragment.this.mScrollview.getViewTreeObserver().removeGlobalOnLayoutListener( this );
				}
				DayAgendaFragment.this.mScrollview.scrollTo( 0, scrollY );
			}
		});
    }

    private PlanningTask currentTask;

	/**
	 * Loads the day's plannings off the main thread and adds one item per planning to the calendar
	 * view.
	 */
	private class PlanningTask extends AsyncTask<Void, Void, List<Planning>>{

		@Override
		protected List<Planning> doInBackground(Void... params) {
			return DataManager.getInstance( getActivity() ).getPlanningManager().findAll(mDate);
		}

		@Override
		protected void onPostExecute(List<Planning> result) {
			super.onPostExecute(result);
			// Skips adding items once the fragment has been detached from its activity.
			if ( getActivity() != null ) {
				Log.d("PlanningTask", mDate.toString() + " : " + result.size() );
				for ( Planning p : result ) {
					DayCalendarItem item = new DayCalendarItem( getActivity(), p );
					mCalendarView.addCalendarItem( item );
				}
			}
		}
	}

    @Override
    public void onDestroyView() {
    	// Stops a pending load so it does not add items to the destroyed view.
    	this.currentTask.cancel( true );
    	super.onDestroyView();
    }
}
