/*
 * Shows one media item full size, either a photo loaded with Glide or a video played in a
 * VideoView, together with its caption, a child header fragment for the owner and a save action in
 * the options menu. The media and request type come in as arguments from newInstance, are restored
 * from saved state when the fragment is recreated, and are written back in onSaveInstanceState.
 * onCreate must set media and the video flag before onCreateView uses the flag to choose a layout.
 * The request type decides Glide's disk caching and is handed with the media to the saver once the
 * user confirms saving.
 */
package bml.prods.instasave.fragments;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import bml.prods.instasave.R;
import bml.prods.instasave.model.Caption;
import bml.prods.instasave.model.Media;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class MediaViewFragment extends BaseFragment {

	private Media media;
	private boolean video;
	private PhotoListFragment.RequestType requestType;

	private ImageView photoView;
	private VideoView videoView;

	/**
	 * The request type is stored as its ordinal and mapped back through values() in onCreate, so
	 * reordering the enum constants changes which type a stored ordinal restores to.
	 */
	public static MediaViewFragment newInstance(Media media, PhotoListFragment.RequestType type) {
		MediaViewFragment fragment = new MediaViewFragment();

		Bundle args = new Bundle();
		args.putSerializable("media", media);
		args.putInt("requestType", type.ordinal());
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	protected String getScreenName() {
		return "FragmentViewBig";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes priority over arguments, so a recreated fragment gets the values
		// written in onSaveInstanceState; one of the two sources must supply a non-null media
		// before the next lines read it.
		if (savedInstanceState != null) {
			requestType = PhotoListFragment.RequestType.values()[savedInstanceState.getInt("requestType")];
			media = (Media) savedInstanceState.getSerializable("media");
		} else if (getArguments() != null) {
			requestType = PhotoListFragment.RequestType.values()[getArguments().getInt("requestType")];
			media = (Media) getArguments().getSerializable("media");
		}
		video = media.isVideo();

		UserHeaderFragment fragment = UserHeaderFragment.newInstance(media.getUser().getId(), true);
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		// replace swaps out any header already in the container, so running onCreate again still
		// leaves a single header.
		transaction.replace(R.id.fragmentHeaderContainer, fragment);
		transaction.commit();

		setHasOptionsMenu(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("requestType", requestType.ordinal());
		outState.putSerializable("media", media);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// findViewById returns null for whichever view the chosen layout lacks, so only the view
		// that matches the video flag is used later.
		View rootView = inflater.inflate(video ? R.layout.fragment_view_big_video : R.layout.fragment_view_big_photo, container, false);
		photoView = (ImageView) rootView.findViewById(R.id.photoView);
		videoView = (VideoView) rootView.findViewById(R.id.videoView);

		Caption caption = media.getCaption();
		// Without a caption the caption view keeps whatever the layout gives it.
		if (caption != null) {
			TextView textCaption = (TextView) rootView.findViewById(R.id.textViewCaption);
			textCaption.setText(caption.getText());
			app.getFontHelper().applyFont(textCaption);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (video) {
			Uri videoUri = Uri.parse(media.getVideos().getStandardResolution().getUrl());
			videoView.setVideoURI(videoUri);
			videoView.requestFocus();
			// Once the video is prepared, the height switches to WRAP_CONTENT so the view fits the
			// video, and only then is the media controller attached to it.
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					videoView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
					videoView.invalidate();
					MediaController mediaController = new MediaController(getActivity());
					videoView.setMediaController(mediaController);
					mediaController.setAnchorView(videoView);
				}
			});
			videoView.start();
		} else {
			// Popular and custom-user requests skip the disk cache (NONE); every other request
			// type caches the decoded result (RESULT).
			Glide.with(this)
					.load(media.getImages().getStandardResolution().getUrl())
					.diskCacheStrategy(requestType.equals(PhotoListFragment.RequestType.POPULAR) || requestType.equals(PhotoListFragment.RequestType.CUSTOM_USER) ? DiskCacheStrategy.NONE : DiskCacheStrategy.RESULT)
					.into(photoView);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_view_photo, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_save:
				showSaveDialog();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void showSaveDialog() {
		navigator.showSaveConfirm(1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The media is enqueued only when the confirm button is clicked, along with the
				// request type that brought it here.
				app.getSaver().enqueue(media, requestType);
			}
		});
	}

}
