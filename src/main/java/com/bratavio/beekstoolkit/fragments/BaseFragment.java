package com.bratavio.beekstoolkit.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bratavio.beeks.sdk.domainobjects.Beacon;
import com.bratavio.beekstoolkit.R;
import com.bratavio.beekstoolkit.constants.FragmentNames;
import com.google.android.gms.analytics.Tracker;

/**
 * Base for the app's fragments. The host activity must implement FragmentInterface.
 */
public class BaseFragment extends Fragment {
	
	/**
	 * This stays null until setFragmentName is called.
	 */
	private FragmentNames mFragmentName;
	
	protected FragmentInterface mInterface;
	
	protected Tracker mTracker;
	
	public interface FragmentInterface {
		
		void swapFragment(FragmentNames fragmentTag, boolean addToBackStack);
		
		void onBeaconSelectedFromList(Beacon beacon);

		Fragment getFragment(FragmentNames fragmentTag);
	}
	
	public FragmentNames getFragmentName() {
		return mFragmentName;
	}

	public void setFragmentName(FragmentNames fragmentName) {
		mFragmentName = fragmentName;
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);       
        try {
        	// The cast is checked once on attach so that a wrong host fails at once. Subclasses
        	// then use mInterface without checking.
        	mInterface = (FragmentInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentInterface");
        }
    }
	/**
	 * Callback for when the right button in the action bar is pressed
	 */
	public void onActionBarRightButtonPressed(View v) {
		// do nothing by default: subclasses may override
	}
	
	/**
	 * Common method to add a TextView to the specified view
	 * @param view: The parent view
	 * @param inflater: the LayoutInflater used to inflate the TextView
	 * @param title: the title (prefix) of the TextView
	 * @return The TextView
	 */
	protected TextView addTextView(View view, LayoutInflater inflater, String title) {
		// With attachToRoot false, inflate returns the row itself. Lookups then stay within this
		// row, even when the parent already holds earlier rows with the same ids.
		View text = inflater.inflate(R.layout.common_detail_text, (ViewGroup) view, false);
		((TextView) text.findViewById(R.id.title)).setText(title);
		((ViewGroup) view).addView(text);
		// The caller fills the returned detail view; the title is already set.
		return (TextView) text.findViewById(R.id.detail);
		
	}
	/**
	 * Common method to add an editable TextView to the specified view
	 * @param view: The parent view
	 * @param inflater: the LayoutInflater used to inflate the EditText
	 * @param title: the title (prefix) of the EditText
	 * @return The EditText
	 */
	protected EditText addEditTextView(View view, LayoutInflater inflater, String title) {
		View text = inflater.inflate(R.layout.common_detail_edit, (ViewGroup) view, false);
		((TextView) text.findViewById(R.id.title)).setText(title);
		((ViewGroup) view).addView(text);
		return (EditText) text.findViewById(R.id.detail);
		
	}

}
