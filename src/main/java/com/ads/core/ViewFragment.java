/*
 * Platform fragment whose content is a view handed in at construction. The empty constructor
 * leaves the view null, so an instance rebuilt by the system shows no content.
 */
package com.ads.core;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

//This class is used for tracking view on scroll
@TargetApi(11)
public class ViewFragment extends Fragment {
    private View view;

	public static ViewFragment newInstance(View view) {
		return new ViewFragment(view);
	}

    public ViewFragment(View view) {
        this.view = view;
    }

	public ViewFragment() {}

	@Override public void onCreate(Bundle saved) {
		super.onCreate(saved);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved) {		
		return view;
	}
}
