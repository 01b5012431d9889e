/*
 * Shows one month of plannings in a calendar view and forwards item clicks to the parent agenda.
 * The month comes from setCalendar, reduced to its first day, and is saved to and restored from
 * instance state under "calendar". Each view creation starts a background loader that fetches the
 * month's plannings and wraps them as items, flagging those that fall on today. The items are
 * added to the view if the fragment is still attached.
 */
package com.lanlevio.acticall.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanlevio.acticall.R;
import com.lanlevio.acticall.manager.DataManager;
import com.lanlevio.acticall.manager.model.Planning;
import com.lanlevio.acticall.ui.view.calendar.CalendarItem;
import com.lanlevio.acticall.ui.view.calendar.CalendarView;
import com.lanlevio.acticall.ui.view.calendar.MonthCalendarItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.DateMidnight;
import org.joda.time.Days;

public class MonthAgendaFragment extends Fragment implements CalendarView.CalendarViewListener {
	private CalendarView mCalendarView;
	private Calendar mCalendar;
	private PlanningTaskLoader task;
	private List<Planning> plannings;

	/**
	 * Clearing first resets every field, so the copy holds only year and month and points at the
	 * first of that month at midnight; the caller's calendar is not changed.
	 */
	public void setCalendar(Calendar calendar) {
		this.mCalendar = Calendar.getInstance();
		this.mCalendar.clear();
		this.mCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		this.mCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("calendar")) {
			// Restores the month when the pager recreates this page from saved state.
			this.mCalendar = (Calendar) savedInstanceState.getSerializable( "calendar" );
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate( R.layout.fragment_month, container, false );
		this.mCalendarView = (CalendarView) root.findViewById( R.id.month_calendar );
		this.mCalendarView.setCalendar( mCalendar );
		this.mCalendarView.setCalendarViewListener( this );
		// Cancels any earlier load so that only the newest one adds items.
		if ( this.task != null ) {
			this.task.cancel( true );
		}
		this.task = new PlanningTaskLoader();
		this.task.execute();
		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable( "calendar", this.mCalendar );
		super.onSaveInstanceState( outState );
	}

	@Override
	public void onDestroyView() {
		// Cancels a running load so it does not add items to the destroyed view.
		this.task.cancel( true );
		super.onDestroyView();
	}

	/**
	 * Looks up every planning on the clicked item's date synchronously on the calling thread. The
	 * parent, which must be an AgendaFragment for the cast to hold, then shows them in its popup,
	 * titled by planning.getDate with the pattern dd MMM yyyy.
	 */
	@Override
	public void onCalendarViewItemClick(CalendarItem item) {
		final Planning planning = item.getPlanning();
		List<Planning> _plannings = DataManager.getInstance( getActivity() ).getPlanningManager().findAll( planning.getDate() );
		((AgendaFragment)getParentFragment()).showPopUp( planning.getDate( "dd MMM yyyy" ), _plannings );
	}

	/**
	 * Loads the month's plannings off the main thread and turns them into month items.
	 */
	class PlanningTaskLoader extends AsyncTask<Void, Void, List<MonthCalendarItem>> {

		@Override
		protected List<MonthCalendarItem> doInBackground(Void... params) {
			Calendar cal = (Calendar)mCalendar.clone(); // on capture le mois et l'année du calendrier à afficher.
			
			cal.set( Calendar.DATE, 1);
			Date startDate = cal.getTime();
			
			// The range runs from the first of the month to the first of the next, for example 1
			// March to 1 April.
			cal.add( Calendar.MONTH, 1);
			Date endDate = cal.getTime();
			
			Log.d("MonthAgendaFragment", startDate.toString() + "-------" + endDate.toString());
			
			// Also kept in the plannings field, which is written here on the background thread.
			plannings = DataManager.getInstance(getActivity()).getPlanningManager().findAll(startDate, endDate);
			Log.d("MonthAgendaFragment", "Total = " + plannings.size() );
			
			List<MonthCalendarItem> items = new ArrayList<MonthCalendarItem>();
			Date date = new Date( System.currentTimeMillis() );
			for ( Planning p : plannings ) {
				MonthCalendarItem item = new MonthCalendarItem( getActivity() );
				item.setPlanning( p );
				// Both dates are cut to midnight, so delta is 0 exactly when the planning falls on
				// today, whatever its time.
				int delta = Days.daysBetween( new DateMidnight( date ), new DateMidnight( p.getDate() ) ).getDays();
				item.setCurrentDay( delta == 0 );
				items.add( item );
			}
			return items;
		}

		@Override
		protected void onPostExecute(List<MonthCalendarItem> result) {
			super.onPostExecute(result);
			// Skips the view once the fragment is detached.
			if ( getActivity() != null ) {
				for ( MonthCalendarItem item : result ) {
					mCalendarView.addCalendarItem( item );
				}
			}
		}
	}
}
