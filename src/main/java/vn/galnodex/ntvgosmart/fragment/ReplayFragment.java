/*
 * Lets the user pick a date and shows the replay list for that date in a child
 * ReplayFragmentListContent. The date is kept in day, month and year. updateDateLabel turns it
 * into the label text and the server date string, and refreshList passes that string to the list.
 * The date dialog and the search button both end in refreshList, and loadReplayList does the first
 * load once the view exists.
 */
package vn.galnodex.ntvgosmart.fragment;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Locale;

import vn.galnodex.ntvgosmart.R;

public class ReplayFragment extends Fragment {
	/**
	 * month is 0-based, as in Calendar.MONTH, and is shifted by one for display, for the picker
	 * and for the server text. A day of 0 means no date has been set yet.
	 */
	private int day;
	private int month;
	private int year;
	private View rootView;
	private RelativeLayout selectDateLayout;
	private LinearLayout searchButtonLayout;
	private TextView selectDateText;
	private ReplayFragmentListContent listFragment;
	private boolean isListLoaded=false;
	private String defaultDateText;
	/**
	 * Allows exactly one delayed retry of loadReplayList while the view has not been created yet.
	 */
	private boolean retryPending=true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(container==null)return null;
		rootView=inflater.inflate(R.layout.fragment_replay, container, false);
		// findViews must run first, because updateDateLabel writes into selectDateText and
		// setListeners needs both layouts. setupDateLabel also fills the date fields and
		// defaultDateText from today.
		findViews();
		setupDateLabel();
		setListeners();
		return rootView;
	}
	private void setListeners() {
		selectDateLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				showDatePicker();
			}});
		searchButtonLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				refreshList();
			}});
		searchButtonLayout.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event){
				// Down moves focus into the list grid. While isListEmpty is true, the key is
				// consumed so focus stays here.
				if(event.getAction()==KeyEvent.ACTION_DOWN&&keyCode==KeyEvent.KEYCODE_DPAD_DOWN){
					if(isListEmpty())return true;
					if(listFragment!=null&&listFragment.getGridFrame()!=null){
						listFragment.getGridFrame().requestFocus();
						return true;
					}
				}
				return false;
			}});
		selectDateLayout.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event){
				if(event.getAction()==KeyEvent.ACTION_DOWN&&keyCode==KeyEvent.KEYCODE_DPAD_DOWN){
					if(isListEmpty())return true;
					if(listFragment!=null&&listFragment.getGridFrame()!=null){
						listFragment.getGridFrame().requestFocus();
						return true;
					}
				}
				return false;
			}});
	}
	private void setupDateLabel() {
		updateDateLabel();
	}
	private void findViews() {
		searchButtonLayout=rootView.findViewById(R.id.layoutSeachButton);
		selectDateLayout=rootView.findViewById(R.id.layoutSelectDate);
		selectDateText=rootView.findViewById(R.id.textSelectDate);
		// listFragment stays null when the layout holds no ReplayFragmentListContent, so every
		// method that uses it checks for null first.
		Fragment fragment=getChildFragmentManager().findFragmentById(R.id.fragmentReplayListContent);
		if(fragment instanceof ReplayFragmentListContent){
			listFragment=(ReplayFragmentListContent)fragment;
		}
	}
	private void showDatePicker(){
		final Dialog dialog=new Dialog(getActivity());
		if(dialog.getWindow()!=null){
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getActivity(),R.color.black)));
		}
		// requestWindowFeature has to come before setContentView, or Android throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(R.layout.layout_date_picker);
		final NumberPicker dayPicker=dialog.findViewById(R.id.pickerDay);
		final NumberPicker monthPicker=dialog.findViewById(R.id.pickerMonth);
		final NumberPicker yearPicker=dialog.findViewById(R.id.pickerYear);
		final Button okBtn=dialog.findViewById(R.id.buttonOk);
		Button cancelBtn=dialog.findViewById(R.id.buttonCancel);
		// The day range starts at 1 to 31 and is narrowed to the preset month, and again whenever
		// the month or the year changes.
		dayPicker.setMinValue(1);
		dayPicker.setMaxValue(31);
		monthPicker.setMinValue(1);
		monthPicker.setMaxValue(12);
		yearPicker.setMinValue(2018);
		yearPicker.setMaxValue(2068);
		dayPicker.setValue(day);
		monthPicker.setValue(month+1);
		yearPicker.setValue(year);
		final NumberPicker.OnValueChangeListener monthListener=new NumberPicker.OnValueChangeListener(){
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal){
				// newVal is the newly selected month, 1-based
				int days;
				// February gets 29 days in leap years and 28 otherwise (2024 gives 29, 2023 gives
				// 28); April, June, September and November get 30; every other month gets 31.
				// Lowering the max makes NumberPicker pull a larger day down, so day 31 becomes 30
				// when April is picked.
				switch(newVal){
				case 2:
					int y=yearPicker.getValue();
					if(((y%4==0)&&(y%100!=0))||(y%400==0))
						days=29;
					else
						days=28;
					break;
				case 4:
				case 6:
				case 9:
				case 11:
					days=30;
					break;
				default:
					days=31;
				}
				dayPicker.setMaxValue(days);
			}};
		monthPicker.setOnValueChangedListener(monthListener);
		monthListener.onValueChange(monthPicker,month+1,month+1);
		yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal){
				// A year change can move February between 28 and 29 days, so the day range is
				// recomputed from the current month. For example, 29 Feb 2024 moved to 2025 drops
				// to 28.
				monthListener.onValueChange(monthPicker,monthPicker.getValue(),monthPicker.getValue());
			}});
		okBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				dialog.dismiss();
				// The picker month is 1-based and is stored back 0-based. The list is refreshed
				// right away with the new date.
				day=dayPicker.getValue();
				month=monthPicker.getValue()-1;
				year=yearPicker.getValue();
				updateDateLabel();
				refreshList();
			}});
		cancelBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				dialog.dismiss();
			}});
		dialog.show();
	}
	public void loadReplayList(){
		// Once loaded, later calls only redo the list's focus setup and never fetch again.
		if(isListLoaded) {
			if (listFragment != null) listFragment.setupFocusSearch();
			return;
		}
		// If this is called before onCreateView has run, one retry is scheduled after 1000 ms. If
		// the view is still missing at that point, the call just returns.
		if(selectDateLayout==null&&retryPending) {
			retryPending=false;
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if(isDetached()||getActivity()==null)return;
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadReplayList();
						}});
				}}, 1000);
		}
		if(selectDateLayout==null)return;
		isListLoaded=true;
		// defaultDateText was filled from today's date when onCreateView set up the label, which
		// happens before selectDateLayout can be non-null here.
		if(listFragment!=null) listFragment.setPendingData(defaultDateText);
		refreshList();
	}
	/**
	 * Returns the date in the schedule_day format (year, month, day) for the request, while the
	 * label uses schedule_day2 (day, month, year). Locale.ENGLISH keeps the digits Western.
	 */
	public String updateDateLabel(){
		if(day==0)
			initDefaultDate();
		Locale locale=Locale.ENGLISH;
		String dateTextServer=String.format(locale,getActivity().getString(R.string.schedule_day),year,month+1,day);
		String dateTextShown=String.format(locale,getActivity().getString(R.string.schedule_day2),day,month+1,year);
		String labelText=getActivity().getString(R.string.select_date_replay)+": "+dateTextShown;
		if(selectDateText!=null) selectDateText.setText(labelText);
		return dateTextServer;
	}
	public RelativeLayout getDateLayout(){
		return selectDateLayout;
	}
	public void refreshList() {
		if(listFragment!=null){
			String dateText=updateDateLabel();
			listFragment.refreshWithDate(dateText);
		}
	}
	public void initDefaultDate(){
		Calendar c=Calendar.getInstance();
		day=c.get(Calendar.DAY_OF_MONTH);
		month=c.get(Calendar.MONTH);
		year=c.get(Calendar.YEAR);
		// defaultDateText is set only once, so it keeps the first date computed even if the fields
		// are reset later.
		if(defaultDateText==null)
			defaultDateText=String.format(Locale.ENGLISH,getActivity().getString(R.string.schedule_day),year,month+1,day);
	}
	public boolean isListEmpty(){
		if(listFragment!=null)
			return listFragment.isScheduleEmpty();
		// Without a list fragment the list counts as non-empty, so Down keys fall through instead
		// of being swallowed.
		return false;
	}
	public void pauseReplay(){
		if(listFragment!=null)
			listFragment.releaseResources();
	}
	public void stopReplay(){
		if(listFragment!=null)
			listFragment.requestFocusOnGrid();
	}
}
