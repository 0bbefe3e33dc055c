/*
 * Shows one Instagram item full-size with its poster and caption, and offers to save it. A still
 * image is loaded through an ImageLoader; a video plays in a VideoView with playback controls.
 * onCreate restores the request type and item, from saved state if present and otherwise from the
 * fragment arguments, and sets isVideo. isVideo then picks the layout in onCreateView and decides
 * whether an ImageLoader is built. onActivityCreated fills whichever view the layout holds, and
 * onSaveInstanceState writes the same two keys that onCreate reads.
 */
package bml.prods.instasave.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;

import bml.prods.instasave.Analytics;
import bml.prods.instasave.BaseActivity;
import bml.prods.instasave.ConcreteSaveImagesTask;
import bml.prods.instasave.R;
import bml.prods.instasave.TypefaceManager;
import bml.prods.instasave.images.ImageLoader;
import bml.prods.instasave.instagramapi.InstagramObject;
import bml.prods.instasave.instagramapi.InstagramResponse;
import bml.prods.instasave.views.SquareImageView;
import bml.prods.instasave.views.SquareVideoView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class FragmentViewBig extends Fragment
{
	private BaseActivity activity;

	private InstagramObject instagramObject;

	private ImageLoader imageLoader;

	private SquareImageView photoView;

	private SquareVideoView videoView;

	/**
	 * Kept in bundles as the enum ordinal and rebuilt with values()[ordinal], so changing the
	 * enum's constant order changes which constant a stored value maps to.
	 */
	private FragmentListPhotos.RequestType requestType;

	/**
	 * Must be set in onCreate before onCreateView runs, because it selects the layout.
	 */
	private boolean isVideo;

	private void save()
	{
		String folderName = BaseActivity.preferences.getString("path", null);
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

		// The count is 1 because only this fragment's single item is offered for saving.
		dialog.setMessage(String.format(getString(R.string.save_selected), 1, folderName))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Wraps the single item in a new response so the same save task used for
						// lists can save it.
						InstagramResponse toSave = new InstagramResponse();
						toSave.objects.add(instagramObject);
						new ConcreteSaveImagesTask(activity, requestType, toSave).execute();
					}
				})
				.setNegativeButton(R.string.no, null);

		dialog.show();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		/* Fill image */
		if (imageLoader != null)
		{
			// imageLoader is non-null exactly when the item is not a video, so this test chooses
			// between the image and video paths.
			imageLoader.showImageInView(instagramObject.normalRes, photoView);
		}
		else
		{
			// The video URL is filled in by the API parsing only for items typed as video.
			Uri uri = Uri.parse(instagramObject.video);

			videoView.setVideoURI(uri);
			videoView.requestFocus();

			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer mediaPlayer)
				{
					// Controls are attached once the player is prepared, so they appear only when
					// the video can play.
					MediaController mediaController = new MediaController(activity);
					videoView.setMediaController(mediaController);
					mediaController.setAnchorView(videoView);
				}
			});

			videoView.start();
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The host must be a BaseActivity; any other activity makes this cast throw
		// ClassCastException.
		this.activity = (BaseActivity) activity;

		ActionBar bar = this.activity.getSupportActionBar();
		if (bar != null)
			bar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		/* Get type of request */
		if (savedInstanceState != null && savedInstanceState.get("requestType") != null)
			requestType = FragmentListPhotos.RequestType.values()[savedInstanceState.getInt("requestType")];
		else
			requestType = FragmentListPhotos.RequestType.values()[getArguments().getInt("requestType")];

		/* Get instagram object */
		if (savedInstanceState != null && savedInstanceState.get("instagramObject") != null)
			instagramObject = (InstagramObject) savedInstanceState.getSerializable("instagramObject");
		else
			instagramObject = (InstagramObject) getArguments().getSerializable("instagramObject");

		// Requires a non-null item from either the saved state or the arguments; otherwise this
		// line throws NullPointerException.
		isVideo = instagramObject.type == InstagramObject.ObjectType.VIDEO;

		if (!isVideo)
		{
			/* Create image loader */
			imageLoader = new ImageLoader(activity, !requestType.equals(FragmentListPhotos.RequestType.POPULAR));
		}

		// Without this, onCreateOptionsMenu is never called and the save action does not appear.
		setHasOptionsMenu(true);

		/* Analytics */
		Tracker t = Analytics.getGaTracker(activity);
		t.setScreenName("FragmentViewBig");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_view_photo, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		/* Inflate the layout for this fragment */
		View v = inflater.inflate(isVideo ? R.layout.fragment_view_big_video : R.layout.fragment_view_big_photo, container, false);

		photoView = (SquareImageView) v.findViewById(R.id.photoView);
		videoView = (SquareVideoView) v.findViewById(R.id.videoView);

		TextView poster = (TextView) v.findViewById(R.id.textViewPoster);
		poster.setText(instagramObject.poster);

		TextView caption = (TextView) v.findViewById(R.id.textViewCaption);
		caption.setText(instagramObject.caption);

		TypefaceManager.getInstance(activity).setTypeface(poster);
		TypefaceManager.getInstance(activity).setTypeface(caption);

		return v;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Undoes the up button enabled in onAttach; activity is still set here because onDestroy
		// runs before onDetach.
		ActionBar bar = activity.getSupportActionBar();
		if (bar != null)
			bar.setDisplayHomeAsUpEnabled(false);

		// Uses the same branch as onActivityCreated: release the loader for images, otherwise the
		// video view.
		if (imageLoader != null)
			imageLoader.destroy();
		else
			videoView.destroyDrawingCache();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Drops the reference so the fragment holds no detached activity; any later use of
		// activity would fail.
		activity = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		switch (item.getItemId())
		{
			case R.id.action_save:
				save();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// The ordinal is turned back into a constant in onCreate.
		savedInstanceState.putInt("requestType", requestType.ordinal());
		savedInstanceState.putSerializable("instagramObject", instagramObject);
		super.onSaveInstanceState(savedInstanceState);
	}
}
