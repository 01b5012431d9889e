/*
 * Shows a swipeable agenda that pages through days, weeks or months around an anchor date. A
 * spinner picks the mode, and a button labels the current page and opens a picker to jump
 * elsewhere. The pager holds 1000 pages centred on page 500, which stands for mCurrentDate. Each
 * position becomes an offset from that centre in the unit of the current mode. Choosing a mode
 * re-attaches the adapter so every page is rebuilt, and selecting a page rewrites the button label
 * and the week header. The pickers turn a chosen date back into an offset from the centre page.
 */
package com.lanlevio.acticall.ui.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanlevio.acticall.R;
import com.lanlevio.acticall.manager.model.Planning;
import com.lanlevio.acticall.ui.view.calendar.HeaderWeekCalendar;
import com.lanlevio.acticall.ui.view.popup.PlanningPopupView;
import com.lanlevio.acticall.ui.view.roboto.Button;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateMidnight;
import org.joda.time.Days;
import org.joda.time.Months;

public class AgendaFragment extends TrackedFragment implements 
		AdapterView.OnItemSelectedListener, ViewPager.OnPageChangeListener, View.OnClickListener {
	/**
	 * Mode values equal the spinner positions that select them; any position other than these two
	 * falls into the month branch of onPageSelected, selectInCalendar and the adapter.
	 */
	private static final int MODE_DAY = 0;
	private static final int MODE_WEEK = 1;
	private int mModeCalendar = MODE_DAY;
	private HeaderWeekCalendar mHeaderWeekCalendarView;
	private PlanningPopupView mPlanningPopupView;
	private ViewPager pager;
	private AgendaPagerAdapter mAdapter;
	/**
	 * Anchor date, set once in onCreate; page 500 shows it in every mode and all position
	 * arithmetic is relative to it.
	 */
	private Date mCurrentDate;
	private Spinner mChoiceModeCalendarSpinner;
	private Button mCurrentDayButton;
	
	@Override
	protected String getScreenName() {
		return "Agenda";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mCurrentDate = new Date();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_agenda, container, false);
		this.mHeaderWeekCalendarView = (HeaderWeekCalendar) root.findViewById(R.id.header_week_calendar);
		this.mHeaderWeekCalendarView.setVisibility(View.GONE);
		
		// ----------------- Spinner---------------------
		this.mChoiceModeCalendarSpinner = (Spinner) root.findViewById(R.id.agenda_choice_mode_spinner);
		// Read once so the anonymous adapter below can capture it as a final local.
		final int greyColor = getResources().getColor( R.color.gris_clair );
		this.mChoiceModeCalendarSpinner.setAdapter(
				new ArrayAdapter<String>(
						getActivity(), android.R.layout.simple_list_item_1, 
						getResources().getStringArray( R.array.calendrier_mode ))
				{
					// Rows in the open drop-down list get grey text.
					@Override
					public View getDropDownView(int position, View convertView,
							ViewGroup parent) {
						View root = super.getDropDownView(position, convertView, parent);
						((TextView)root.findViewById(android.R.id.text1)).setTextColor( greyColor );
						return root;
					}
					
					// The closed spinner shows its selection in white.
					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						View root = super.getView(position, convertView, parent);
						((TextView)root.findViewById(android.R.id.text1)).setTextColor( Color.WHITE );
						return root;
					}
				});
		this.mChoiceModeCalendarSpinner.setOnItemSelectedListener( this );
		
		// --------------- button -----------------------
		this.mCurrentDayButton = (Button) root.findViewById(R.id.agenda_current_day_button);
		this.mCurrentDayButton.setOnClickListener(this);
		
		// --- Pager ------------------------------------
		this.pager = (ViewPager) root.findViewById(R.id.agenda_pager);
		this.pager.setOnPageChangeListener( this );
		// The adapter is built here but only attached in onItemSelected, so the pager has no pages
		// until a mode is chosen.
		this.mAdapter = new AgendaPagerAdapter(getChildFragmentManager());
		this.pager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.calendar_pager_margin));
		
		this.mPlanningPopupView = (PlanningPopupView) root.findViewById(R.id.agenda_popup);
		return root;
	}

	/**
	 * Called by MonthAgendaFragment when a calendar item is clicked, to list that day's plannings
	 * in the overlay popup.
	 */
	public void showPopUp(String title, final List<Planning> plannings) {
		this.mPlanningPopupView.show(title, plannings);
	}

	/**
	 * Turns a page into a day. Position 503 gives delta -3, so mCurrentDate plus three days, and
	 * position 500 gives mCurrentDate itself. Setting DATE out of range relies on Calendar's
	 * lenient normalisation to roll across month ends. It reads the page count from the attached
	 * adapter, and its callers run only once one is set.
	 */
	public Date getDateDayAtPosition(int position){
		int delta = this.pager.getAdapter().getCount() / 2 - position;
		Calendar cal = Calendar.getInstance();
		cal.setTime( this.mCurrentDate );
		cal.set(Calendar.DATE, cal.get(Calendar.DATE) - delta);
		return cal.getTime();
	}
	
	/**
	 * Returns an empty string while the pager has no adapter; otherwise shifts mCurrentDate by the
	 * page's offset in weeks.
	 */
	public String getDateWeekAtPosition(int position) {
		String s ="";
		if(this.pager.getAdapter() == null) {
			return s;
		}else {
			Calendar cal = Calendar.getInstance();
			cal.setTime( this.mCurrentDate );
			int delta = this.pager.getAdapter().getCount() / 2 - position;
			// The week number rolls into the neighbouring year. For example, week 10 with delta 3
			// gives "Semaine 7", and week 2 with delta 3 the last weeks of the previous year.
			cal.add(Calendar.WEEK_OF_YEAR, -delta);
			s = "Semaine " + cal.get(Calendar.WEEK_OF_YEAR);
		  }
		return s;
     }
	
	/**
	 * Same offset in months, formatted as abbreviated month and year in the default locale.
	 * Position 498 gives delta 2, so two months before mCurrentDate's month. Returns an empty
	 * string while no adapter is attached.
	 */
	public String getDateMonthAtPosition(int position) {
		String s = "";
	    if(this.pager.getAdapter() == null) {
	    	return s;
	    }else {
			Calendar cal = Calendar.getInstance();
			cal.setTime( this.mCurrentDate );
			int delta = this.pager.getAdapter().getCount() / 2 - position;
			cal.add(Calendar.MONTH, -delta);
			SimpleDateFormat formatter = new SimpleDateFormat("MMM - yyyy",Locale.getDefault());
			s = formatter.format(cal.getTime());
	    }
			return s;
		}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		this.mModeCalendar = position;
		// Detaching and re-attaching the same adapter makes the pager rebuild its pages, so
		// getItem runs again under the new mode.
		pager.setAdapter(null);
		pager.setAdapter(this.mAdapter);
		// 500 is getCount() / 2, the centre page that maps to mCurrentDate in every mode.
		pager.setCurrentItem( 500, false );
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageScrollStateChanged(int state) {}

	/**
	 * Keeps the button label and week header in step with the shown page. Day mode hides the
	 * header and labels with dd/MM/yyyy. Week mode shows the header with padding and a week label.
	 * Month mode shows it without padding and with a month label.
	 */
	@Override
	public void onPageSelected(int position) {
		if ( this.mModeCalendar == MODE_DAY ) {
			this.mHeaderWeekCalendarView.setVisibility(View.GONE);
			this.mHeaderWeekCalendarView.setPaddingActive(false);
			Date date = getDateDayAtPosition( position );
			
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy",Locale.getDefault());
			this.mCurrentDayButton.setText( formatter.format(date) );
		} else if(this.mModeCalendar == MODE_WEEK) {
			this.mHeaderWeekCalendarView.setVisibility(View.VISIBLE);
			this.mHeaderWeekCalendarView.setPaddingActive(true);
			String date = getDateWeekAtPosition( position );
			this.mCurrentDayButton.setText( date );
		}else {
			this.mHeaderWeekCalendarView.setVisibility(View.VISIBLE);
			this.mHeaderWeekCalendarView.setPaddingActive(false);
			String date = getDateMonthAtPosition(position);
			this.mCurrentDayButton.setText( date );
		}
		this.mHeaderWeekCalendarView.invalidate();
	}
	
	@Override
	public void onClick(View v) {
		switch( v.getId() ) {
			case R.id.agenda_current_day_button:
				selectInCalendar();
				break;
			default:
				break;
		}
	}

	/**
	 * Opens the picker that matches the current mode; each picker moves the pager with a smooth
	 * scroll.
	 */
	private void selectInCalendar() {
		if ( this.mModeCalendar == MODE_DAY ) {
			selectDay();
		} else if ( this.mModeCalendar == MODE_WEEK ) {
			selectWeek();
		} else {
			selectMonth();
		}
	}

	/**
	 * Shows a date picker reduced to its month field; the day and year fields are hidden by
	 * reading the widget's declared fields through reflection. Any exception there is printed and
	 * the remaining fields stay visible. On OK, the offset is counted in whole months from the
	 * first of the present month to the first of the picked month in the present year, so the
	 * picker's year is not used. Picking June in March gives delta 3 and page 503; picking January
	 * gives -2 and page 498.
	 */
	@SuppressLint("NewApi")
	private void selectMonth() {
		final int delta_month = 1;
		Calendar minCal = Calendar.getInstance();
		minCal.setTime(mCurrentDate);
		minCal.set(Calendar.MONTH, minCal.get(Calendar.MONTH) - delta_month);
		minCal.set(Calendar.DATE, 1);

		Calendar maxCal = Calendar.getInstance();
		maxCal.setTime(mCurrentDate);
		maxCal.set(Calendar.MONTH, minCal.get(Calendar.MONTH) + delta_month + 1);
		maxCal.set(Calendar.DATE, 1);

		final DatePicker picker = new DatePicker(getActivity());

		try {
			  Field f[] = picker.getClass().getDeclaredFields();
			  for (Field field : f) {
			     if (field.getName().equals("mDayPicker") || field.getName().equals("mDaySpinner") || field.getName().equals("mYearPicker") || field.getName().equals("mYearSpinner") ) {
			        field.setAccessible(true);
			        Object dayPicker = field.get(picker);
			        ((View) dayPicker).setVisibility(View.GONE);
			     }
			  }
			}
			catch (Exception ex) {
			    ex.printStackTrace();
			}

		// setCalendarViewShown is guarded by this version check, which is why the method carries
		// the NewApi suppression.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			picker.setCalendarViewShown(false);
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setView(picker);
		dialog.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Calendar currentCal = Calendar.getInstance();
				currentCal.set(Calendar.DATE, 1);
				
				int month = picker.getMonth();
				Calendar cal = Calendar.getInstance();
				cal.set(currentCal.get(Calendar.YEAR), month, 1);
				int delta = Months.monthsBetween(new DateMidnight(currentCal.getTime()), new DateMidnight(cal.getTime())).getMonths();
				pager.setCurrentItem( pager.getAdapter().getCount() / 2 + delta, true );
			}
		});
		dialog.show();
	}
	
	/**
	 * Entry in the week dialog: the label shown and the week offset from the centre page.
	 */
	private class SelectedWeekItem {
		public String message;
		public int delta;

		@Override
		public String toString() {
			return message;
		}
	}

	/**
	 * Sets each row's text from the item's message, the same text toString gives the base adapter.
	 */
	private class SelectedWeekAdapter extends ArrayAdapter<SelectedWeekItem> {
		public SelectedWeekAdapter(Context context, int textViewResourceId,
				List<SelectedWeekItem> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView txt = (TextView)view.findViewById(android.R.id.text1);
			SelectedWeekItem item = getItem(position);
			txt.setText(item.message);
			return view;
		}
	}
	
	/**
	 * Offers six weeks, offsets -3 to 2 because the loop stops before delta_week_after, each
	 * labelled by week number. Choosing one dismisses the dialog and scrolls to page 500 plus the
	 * offset, which getDateWeekAtPosition labels with the same week.
	 */
	private void selectWeek() {
		final int delta_week_before = 3;
		final int delta_week_after = 3;
		Calendar minCal = Calendar.getInstance();
		minCal.setTime(mCurrentDate);

		final int currentWeekOfYear = minCal.get(Calendar.WEEK_OF_YEAR);
		final ArrayList<SelectedWeekItem> items = new ArrayList<AgendaFragment.SelectedWeekItem>();
		for ( int i = - delta_week_before; i < delta_week_after; i++ ) {
			SelectedWeekItem item = new SelectedWeekItem();
			// Lenient normalisation makes the label roll into a neighbouring year, like the
			// labels in getDateWeekAtPosition.
			minCal.set(Calendar.WEEK_OF_YEAR, currentWeekOfYear + i);
			item.message = "Semaine " + minCal.get(Calendar.WEEK_OF_YEAR);
			item.delta = i;
			items.add(item);
		}

		final SelectedWeekAdapter adapter = new SelectedWeekAdapter(getActivity(), android.R.layout.simple_list_item_1, items);
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		// -1 leaves no row pre-checked.
		dialog.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				SelectedWeekItem item = items.get(which);
				// Example: the third row has delta -1, so page 499, one week before
				// mCurrentDate's.
				pager.setCurrentItem( pager.getAdapter().getCount() / 2 + item.delta, true );
			}
		});
		dialog.show();
	}

	/**
	 * Shows a date picker limited to a window around mCurrentDate and scrolls the pager to the
	 * picked day.
	 */
	@SuppressLint("NewApi")
	private void selectDay() {
		final int delta_dates = 14;
		final Calendar minCal = Calendar.getInstance();
		minCal.setTime(mCurrentDate);
		// The minimum is mCurrentDate minus 21 days, the maximum mCurrentDate plus 14. For example,
		// 30 June gives a minimum of 9 June and a maximum of 14 July.
		minCal.set(Calendar.DATE, minCal.get(Calendar.DATE) - delta_dates - 7);

		final Calendar maxCal = Calendar.getInstance();
		maxCal.setTime(mCurrentDate);
		maxCal.set(Calendar.DATE, maxCal.get(Calendar.DATE) + delta_dates);

		final DatePicker picker = new DatePicker(getActivity());

		// Honeycomb and later enforce the window with setMinDate and setMaxDate. Older versions
		// start at mCurrentDate and clamp by re-initialising the picker to the nearest bound
		// whenever a change falls outside the window.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			picker.setCalendarViewShown(false);
			picker.setMinDate(minCal.getTimeInMillis());
			picker.setMaxDate(maxCal.getTimeInMillis());
		} else {
			Calendar currentCal = Calendar.getInstance();
			currentCal.setTime(mCurrentDate);
			picker.init( currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH), currentCal.get(Calendar.DATE), new DatePicker.OnDateChangedListener() {

				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					Calendar newDate = Calendar.getInstance();
					newDate.set(year, monthOfYear, dayOfMonth);
					if ( newDate.before(minCal) ) {
						picker.init(minCal.get(Calendar.YEAR), minCal.get(Calendar.MONTH), minCal.get(Calendar.DATE), this);
					} else if ( newDate.after(maxCal) ) {
						picker.init(maxCal.get(Calendar.YEAR), maxCal.get(Calendar.MONTH), maxCal.get(Calendar.DATE), this);
					}
				}
			});
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setView(picker);
		dialog.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int day = picker.getDayOfMonth();
				int year = picker.getYear();
				int month = picker.getMonth();

				Calendar cal = Calendar.getInstance();
				cal.set(year, month, day);
				// Both ends are cut to midnight, so the time of day in mCurrentDate does not skew
				// the count; picking three days after mCurrentDate gives delta 3 and page 503.
				int delta = Days.daysBetween(new DateMidnight(mCurrentDate.getTime()), new DateMidnight(cal.getTimeInMillis()) ).getDays();
				pager.setCurrentItem( pager.getAdapter().getCount() / 2 + delta, true );
			}
		} );
		dialog.show();
	}

	/**
	 * Backs the pager. FragmentStatePagerAdapter keeps fragments only for pages near the current
	 * one and saves the state of those it removes.
	 */
	private class AgendaPagerAdapter extends FragmentStatePagerAdapter {
		public AgendaPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		/**
		 * Builds a new page fragment for the current mode and passes it the date, week number or
		 * month derived from the page's offset from the centre.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			if ( mModeCalendar == MODE_DAY ) {
				fragment = new DayAgendaFragment();
				((DayAgendaFragment)fragment).setDate( getDateDayAtPosition( position ) );
			} else if(mModeCalendar == MODE_WEEK){
				// The week number is passed on as current week minus delta, rolled into the
				// neighbouring year as in getDateWeekAtPosition.
				int delta = pager.getAdapter().getCount() / 2 - position;
				fragment = new WeekAgendaFragment();
				Calendar cal = Calendar.getInstance();
				cal.setTime(mCurrentDate);
				cal.add(Calendar.WEEK_OF_YEAR, -delta);
				int semaine = cal.get(Calendar.WEEK_OF_YEAR);
				((WeekAgendaFragment)fragment).setSemaine(semaine);
			}else{
				// Example: position 501 gives delta -1, so the month after mCurrentDate's; the
				// child keeps only its year and month.
				int delta = pager.getAdapter().getCount() / 2 - position;
				Calendar cal = Calendar.getInstance();
				cal.setTime(mCurrentDate);
				cal.add(Calendar.MONTH, -delta);
				fragment = new MonthAgendaFragment();
				((MonthAgendaFragment)fragment).setCalendar( cal );
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// With 1000 pages the centre is 500, leaving 500 steps back and 499 forward.
			return 1000;
		}
	}

}
