/*
 * Shows the upgrade page, whose buy button asks the host activity to open the store, and applies
 * the app font to the buy texts and button area. The host activity must be a ConcreteBaseActivity,
 * since the click handler casts to it.
 */
package bml.prods.instasave;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import bml.prods.instasave.fragments.BaseFragment;

public class ProFragment extends BaseFragment {
	public static ProFragment newInstance() {
		return new ProFragment();
	}

	@Override
	protected String getScreenName() {
		return "FragmentPro";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_pro, container, false);
		Button buyButton = (Button)v.findViewById(R.id.buttonBuy);
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ConcreteBaseActivity)getActivity()).openMarket("fragment_pro");
			}
		});
        // app is set by BaseFragment in onAttach, which runs before onCreateView, so the font
        // helper is available here.
        app.getFontHelper().applyFontRecursive((ViewGroup)v.findViewById(R.id.linearLayoutBuy));
        app.getFontHelper().applyFontRecursive((ViewGroup)v.findViewById(R.id.buttonWrapper));
		return v;
	}
}
