/*
 * Shows one week of plannings in a scrollable CalendarView and forwards taps to the parent
 * AgendaFragment. The week number must be set through setSemaine before onCreateView, which passes
 * it to the calendar together with its header view. After the first layout, the view is scrolled
 * down by eight hour rows. Each resume rebuilds the calendar's items from the planning manager,
 * and a tapped item opens the parent's pop-up listing every planning on that item's date.
 */
package com.lanlevio.acticall.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.lanlevio.acticall.R;
import com.lanlevio.acticall.manager.DataManager;
import com.lanlevio.acticall.manager.model.Planning;
import com.lanlevio.acticall.ui.view.calendar.CalendarItem;
import com.lanlevio.acticall.ui.view.calendar.CalendarView;
import com.lanlevio.acticall.ui.view.calendar.HeaderWeekCalendar;
import com.lanlevio.acticall.ui.view.calendar.WeekCalendarItem;

import java.util.ArrayList;
import java.util.List;

public class WeekAgendaFragment extends Fragment implements CalendarView.CalendarViewListener{
	
	private CalendarView mCalendarView;
	private int mSemaine;
	private ScrollView mScrollview;
	
	private int scrollY = 0;
	private HeaderWeekCalendar headerWeekCalendarView;
	
	public void setSemaine(int semaine){
		mSemaine = semaine;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_week, container, false);
		
		mScrollview = (ScrollView) layout.findViewById(R.id.calendar_scroller);
		mCalendarView = (CalendarView) layout.findViewById(R.id.week_calendar);
		mCalendarView.setCalendarViewListener(this);
		
		// Eight hour rows down: with a row height of 60 px, the view starts scrolled to 480 px.
		scrollY =  getActivity().getResources().getDimensionPixelSize(R.dimen.week_calendar_hour_row_height) * 8;
		headerWeekCalendarView = (HeaderWeekCalendar) layout.findViewById(R.id.header_week_calendar);
		mCalendarView.setSemaine(mSemaine, headerWeekCalendarView);
		
		return layout;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The scroll waits for the first layout, when the content has its height; the listener
		// then removes itself so later layouts do not reset the user's position.
		mScrollview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				// removeOnGlobalLayoutListener exists from API 16; older versions only have
				// removeGlobalOnLayoutListener.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					mScrollview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}else{
					mScrollview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				mScrollview.scrollTo(0, scrollY);
			}
		});
	}

	/**
	 * Holds the plannings last loaded by onResume.
	 */
	List<Planning> result = new ArrayList<Planning>();

	@Override
	public void onResume() {
		super.onResume();
		
		// The week's plannings are reloaded on every resume, in place of the items added before
		// (the grid stays, as child 0).
		mCalendarView.removeViews(1, mCalendarView.getChildCount() - 1);
		result = DataManager.getInstance(getActivity()).getPlanningManager().findAll(mSemaine);
		for (Planning p : result) {
			WeekCalendarItem item = new WeekCalendarItem(getActivity(),p);
			mCalendarView.addCalendarItem(item);
		}
	}
	
	@Override
	public void onCalendarViewItemClick(CalendarItem item) {
		Planning planning = item.getPlanning();
		// All plannings sharing the tapped item's date are fetched. The parent, which must be an
		// AgendaFragment for the cast to hold, shows them under the date formatted as "dd MMM
		// yyyy".
		List<Planning> _plannings = DataManager.getInstance(getActivity()).getPlanningManager().findAll(planning.getDate());
		((AgendaFragment)getParentFragment()).showPopUp(planning.getDate("dd MMM yyyy"), _plannings);
	}
	
}
