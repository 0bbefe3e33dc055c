/*
 * Loads one user's profile through the request service and shows the username, full name, bio and
 * avatar in a header. When clickable, a tap on the header asks the navigator to show that user's
 * info. userId and clickable come from the arguments or saved state in onCreate and are written
 * back in onSaveInstanceState. bindUser runs both when the view is created and when a response
 * arrives, and fills the views only once data is set.
 */
package bml.prods.instasave.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bml.prods.instasave.R;
import bml.prods.instasave.model.IGResponse;
import bml.prods.instasave.model.User;
import bml.prods.instasave.rest.service.RequestError;

import com.bumptech.glide.Glide;

public class UserHeaderFragment extends RequestFragment<User> {

    private TextView usernameView;
    private TextView fullNameView;
    private TextView bioView;

    private String userId;
    /**
     * False leaves the header without a click listener.
     */
    private boolean clickable;

    private ImageView avatarView;

    public static UserHeaderFragment newInstance(String userId, boolean clickable) {
        UserHeaderFragment fragment = new UserHeaderFragment();

        Bundle args = new Bundle();
        args.putString("userId", userId);
        args.putBoolean("isClickable", clickable);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected String getScreenName() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            userId = savedInstanceState.getString("userId");
            clickable = savedInstanceState.getBoolean("isClickable");
        } else if (getArguments() != null) {
            userId = getArguments().getString("userId");
            clickable = getArguments().getBoolean("isClickable");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("userId", userId);
        outState.putBoolean("isClickable", clickable);

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_info_header, container, false);

        usernameView = (TextView) view.findViewById(R.id.textViewUsername);
        fullNameView = (TextView) view.findViewById(R.id.textViewFullname);
        bioView = (TextView) view.findViewById(R.id.textViewBio);

        avatarView = (ImageView) view.findViewById(R.id.imageView);

        if (clickable) {
            ((LinearLayout) view.findViewById(R.id.topLevel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigator.showUserInfo(userId);
                }
            });
        }

        app.getFontHelper().applyFontRecursive((ViewGroup) view.findViewById(R.id.topLevel));    //Style

        bindUser();

        return view;
    }

    private void bindUser() {
        // Skips binding while no user has been received, so the first call from onCreateView
        // leaves the views as inflated.
        if (!isEmpty()) {
            usernameView.setText(data.getUsername());
            fullNameView.setText(data.getFullName());
            bioView.setText(data.getBio());

            // Glide is bound to this fragment, so the avatar load follows the fragment's
            // lifecycle.
            Glide.with(this).load(data.getProfilePicture()).into(avatarView);
        }
    }

    @Override
    protected void load() {
        // The base load runs first; then the user is requested by userId with the flag fixed at
        // true, and the returned id is kept in requestId.
        super.load();

        //Make request
        requestId = service.requestUserInfo(accessToken, true, userId, callback);
    }

    @Override
    protected boolean isEmpty() {
        // Empty means no user yet; a response whose data is null leaves it empty.
        return data == null;
    }

    @Override
    public void onResponse(IGResponse<User> body) {
        this.data = body.getData();

        bindUser();
    }

    @Override
    public void onError(RequestError error) {
        // Passes false to handleError, where PhotoListFragment passes true.
        handleError(error, false);
    }
}
