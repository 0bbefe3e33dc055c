/*
 * Platform fragment (API 11) that hosts a RedirectLayout for a URL passed through newInstance.
 * When the layout asks to close, the fragment removes itself through its activity's fragment
 * manager.
 */
package com.ads.core;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ads.core.logging.Logger;

@TargetApi(11)
public class RedirectFragment extends Fragment {

    public static RedirectFragment newInstance(String url) {
        RedirectFragment fragment = new RedirectFragment();
        Bundle args = new Bundle();
        // The URL travels in the arguments bundle, which the system restores when it rebuilds the
        // fragment through the empty constructor.
        args.putString("ArgumentUrl", url);
        fragment.setArguments(args);
        return fragment;
    }

    public RedirectFragment(){
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String url = "";
        try {
            // Missing arguments are ignored, and the layout is built with whatever URL was read.
            url = getArguments().getString("ArgumentUrl");
        } catch (Exception ex){
            /*ignore*/
        }

        RedirectLayout layout = new RedirectLayout(inflater.getContext(), url) {
            @Override void close() {
                removeFragment();
            }
        };
        return layout;
    }

    void removeFragment() {
        try {
            // Fails when the fragment is no longer attached, in which case the error is only
            // logged.
            getActivity().getFragmentManager().beginTransaction().remove(this).commit();
        } catch (Exception ex) {
            Logger.log(Logger.Level.ERROR, "Could not remove RedirectFragment", "RedirectFragment", ex);
        }
    }
}
