/*
 * Shows one user's profile by placing a header and that user's photo grid, both built for the same
 * userId, into two child containers of its layout. The id comes from the arguments or saved state
 * and is saved back for recreation.
 */
package bml.prods.instasave.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bml.prods.instasave.R;

public class UserProfileFragment extends Fragment {

    private String userId;

    public static UserProfileFragment newInstance(String userId) {
        UserProfileFragment fragment = new UserProfileFragment();

        Bundle args = new Bundle();
        args.putString("userId", userId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            userId = savedInstanceState.getString("userId");
        } else if (getArguments() != null) {
            userId = getArguments().getString("userId");
        }

        // The header is made non-clickable, so it gets no listener that opens user info.
        UserHeaderFragment headerFragment = UserHeaderFragment.newInstance(userId, false);
        PhotoListFragment listFragment = PhotoListFragment.newInstance(userId);

        // Committed in onCreate, before this fragment's view exists; both container ids must be in
        // fragment_user_info, the layout that onCreateView inflates. Every creation replaces
        // whatever the containers held.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        transaction.replace(R.id.fragmentListPhotoContainer, listFragment);
        transaction.replace(R.id.fragmentHeaderContainer, headerFragment);

        transaction.commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("userId", userId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_info, container, false);
    }
}
