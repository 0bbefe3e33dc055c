/*
 * Builds the bottom bar of five page buttons, each calling showPage on the host
 * NavigationActivity, and keeps one button marked as selected. The host updates the selection
 * through setSelectedIndex when it changes page, and the selected index is saved and restored with
 * the fragment's state. Slot order is feed 0, search 1, own 2, liked 3, pro 4, matching the
 * indices showPage passes in.
 */
package bml.prods.instasave.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import bml.prods.instasave.NavigationActivity;
import bml.prods.instasave.R;

public class FragmentLowBar extends Fragment {
	private ImageButton[] buttons;
	private int selectedIndex;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The array is made before any view exists; its slots are filled in onCreateView.
		buttons = new ImageButton[5];
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("SELECTED_BUTTON_EXTRA", selectedIndex);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_lowbar, container, false);
		// Captured as final so each click handler can call showPage on the host activity.
		final NavigationActivity activity = (NavigationActivity)getActivity();

		buttons[0] = (ImageButton)v.findViewById(R.id.buttonFeed);
		buttons[0].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            activity.showPage(NavigationActivity.Page.FEED);
                    }
		});

		buttons[2] = (ImageButton)v.findViewById(R.id.buttonOwn);
		buttons[2].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            activity.showPage(NavigationActivity.Page.OWN);
                    }
		});

		buttons[3] = (ImageButton)v.findViewById(R.id.buttonLiked);
		buttons[3].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            activity.showPage(NavigationActivity.Page.LIKED);
                    }
		});

		// Slot 1 takes the search page even though the view is named buttonPopular.
		buttons[1] = (ImageButton)v.findViewById(R.id.buttonPopular);
		buttons[1].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            activity.showPage(NavigationActivity.Page.SEARCH);
                    }
		});
		
		buttons[4] = (ImageButton)v.findViewById(R.id.buttonPro);
		buttons[4].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            activity.showPage(NavigationActivity.Page.PRO);
                    }
		});
		
		// A fresh view starts on the feed button; a recreated one returns to the button saved in
		// onSaveInstanceState.
		if(savedInstanceState == null)
			selectedIndex = 0;
		else
			selectedIndex = savedInstanceState.getInt("SELECTED_BUTTON_EXTRA");

		setSelectedIndex(selectedIndex);
		return v;
	}

	/**
	 * Must run after onCreateView has filled all five slots. Indices outside 0 to 4 are ignored
	 * and keep the current selection; for example 2 selects only the own button and clears the
	 * other four.
	 */
	public void setSelectedIndex(int index) {
		if(index >= 0 && index < 5) {
			selectedIndex = index;
			for(int i=0; i<5; i++) {
				buttons[i].setSelected(index == i);
			}
		}
	}
}
