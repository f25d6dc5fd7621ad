/*
 * Shows full-screen views of the photos saved on the device, one at a time, with next and previous
 * buttons and actions to share, set as wallpaper and delete. onCreate reads the start index, the
 * total count and an optional JSON photo from the arguments, then posts a reload of the saved
 * list. onCreateView wires the buttons and shows either the passed photo or the photo at the
 * current index. Each display goes through the image loader, whose listener toggles the progress
 * dialog and the action buttons. Share and wallpaper first make sure a local copy exists, then end
 * in onDownloadFinished, which hands the saved path to the gallery activity.
 */
package com.pelvavex.photosuit.dashboard;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.objects.ImageData;
import com.android.objects.MyQueue;
import com.app.wallpaper.LocalBaseActivity;
import com.app.wallpaper.MyGalleryActivity;
import com.pelvavex.fashion.designer.suits.shalwar.kameez.R;
import com.pelvavex.photosuit.dialogs.AlertHelper;
import com.pelvavex.photosuit.helpers.AppUtils;
import com.pelvavex.photosuit.helpers.Callback;
import com.pelvavex.photosuit.helpers.Constants;
import com.pelvavex.photosuit.helpers.Logger;
import com.pelvavex.photosuit.helpers.ShareUtils;
import com.pelvavex.photosuit.api.ImageUrls;
import com.pelvavex.photosuit.progress.LoadTask;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PhotoViewFragment extends Fragment
{
	public String tag = PhotoViewFragment.class.getSimpleName();

	/**
	 * The shared loader instance, fetched in onCreate before any display or download uses it.
	 */
	public com.nostra13.universalimageloader.core.ImageLoader imageLoader;
	public AlertHelper alertHelper = new AlertHelper();

	/**
	 * The photo on screen. It comes from the "Category" argument or from photos at
	 * currentPosition; when it is set at view creation, it is shown without consulting the list.
	 */
	public ImageData currentImage;
	public ArrayList<ImageData> photos = new ArrayList<>();

	public ImageView fullPhotoView, shareIcon, downloadIcon, previousIcon,
			wallpaperIcon, nextIcon;
	public FrameLayout previousButton, shareButton, downloadButton,
			wallpaperButton, nextButton;

	/**
	 * Index into photos. Navigation keeps it between 0 and totalCount - 1, but after a removal it
	 * can equal the new totalCount; refreshAfterRemoval handles that case.
	 */
	public int currentPosition = 0;
	/**
	 * Starts from the "total" argument and is overwritten with photos.size() each time the saved
	 * list loads.
	 */
	public int totalCount = 0;
	/**
	 * Created on the first show and reused for later loads.
	 */
	public LoadTask progressDialog;
	public uk.co.senab.photoview.PhotoViewAttacher zoomHelper;
	/**
	 * Screen-based size passed to getImageUrl so the displayed image is fetched at a size suited
	 * to this screen.
	 */
	public int requiredHeight;

	/**
	 * Bound to the looper of the thread that creates the fragment; loadPhotos posts its reload
	 * here.
	 */
	public Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Arguments are read first because the posted reload and initUI both depend on
		// currentImage and currentPosition.
		getBundle();
		initImageLoader();
		loadPhotos(0);
		requiredHeight = ShareUtils.getImageSizeForScreen(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_image_views, container, false);

		// A failure while wiring is logged and the partly wired view is still returned.
		try
		{
			initUI(view);
		}
		catch (Exception e)
		{
			Logger.logException(e);
		}

		return view;
	}

	public final void initUI(View view)
	{
		nextIcon = view.findViewById(R.id.img_next);
		nextButton = view.findViewById(R.id.frm_next);
		nextButton.setOnClickListener(navigationClickListener);

		previousIcon = view.findViewById(R.id.img_previous);
		previousButton = view.findViewById(R.id.frm_previous);
		previousButton.setOnClickListener(navigationClickListener);

		shareIcon = view.findViewById(R.id.imgShare);
		shareButton = view.findViewById(R.id.frmShare);
		shareButton.setOnClickListener(actionClickListener);

		downloadIcon = view.findViewById(R.id.imgDownload);
		downloadButton = view.findViewById(R.id.frmDownload);
		downloadButton.setOnClickListener(actionClickListener);

		wallpaperIcon = view.findViewById(R.id.imgSetAsWallpaper);
		wallpaperButton = view.findViewById(R.id.frmSetAsWallpaper);
		wallpaperButton.setOnClickListener(actionClickListener);

		// The download slot shows a delete icon; its click removes the saved copy instead of
		// saving one.
		downloadIcon.setImageResource(R.drawable.ic_delete);

		fullPhotoView = view.findViewById(R.id.imgFullPhoto);
		// Adds pinch zoom to the image view; update() runs after each new bitmap and cleanup()
		// runs in onDestroyView.
		zoomHelper = new uk.co.senab.photoview.PhotoViewAttacher(fullPhotoView);
		zoomHelper.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		// Runs after every icon is found, since it tints all five.
		setFilters();

		// With no passed photo, displayPhoto finds the list still empty if the posted reload
		// hasn't run and shows nothing; that reload then calls displayPhoto itself.
		if (currentImage != null)
		{
			downloadAndDisplayPhoto();
		}
		else
		{
			if (AppUtils.isNetworkAvailable(getActivity()))
			{
				displayPhoto();
			}
			else
			{
				alertHelper.showAlert(getActivity(), getString(R.string.connection_title),
						getString(R.string.connection_not_available));
			}
		}
	}

	public final void setFilters()
	{
		int productFeatureColor = Color.parseColor("#4DB6AC");

		nextIcon.setColorFilter(productFeatureColor, PorterDuff.Mode.MULTIPLY);
		previousIcon.setColorFilter(productFeatureColor, PorterDuff.Mode.MULTIPLY);
		shareIcon.setColorFilter(productFeatureColor, PorterDuff.Mode.MULTIPLY);
		downloadIcon.setColorFilter(productFeatureColor, PorterDuff.Mode.MULTIPLY);
		wallpaperIcon.setColorFilter(productFeatureColor, PorterDuff.Mode.MULTIPLY);
	}

	public View.OnClickListener actionClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Set when a permission request replaces the action, so the click does nothing
			// further.
			boolean isReturn = false;

			// Without storage permission, request it and ignore the click
			if (getActivity() instanceof MyGalleryActivity)
			{
				LocalBaseActivity activity = (MyGalleryActivity) getActivity();
				if (activity != null && !activity.hasStoragePermission())
				{
					activity.requestStoragePermission(Constants.requestCodeSettings);
					isReturn = true;
				}
			}

			if (isReturn || currentImage == null)
			{
				return;
			}

			// Delete acts only when the photo is saved: it removes the file at sdcardPath, then
			// reloads in mode 1 so refreshAfterRemoval picks the next photo.
			if (view == downloadButton)
			{
				if (AppUtils.hasSavedPicture(getActivity(), currentImage.id))
				{
					File file = new File(currentImage.sdcardPath);
					AppUtils.removeFromDownload(getActivity(), file);

					loadPhotos(1);
				}
			}
			else
			{
				if (view == wallpaperButton)
				{
					setAsWallpaper();
				}
				else
				{
					if (view == shareButton)
					{
						shareCurrentPhoto();
					}
				}
			}
		}
	};

	public View.OnClickListener navigationClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Navigation is refused offline, because displayPhoto fetches the image through a URL.
			if (!AppUtils.isNetworkAvailable(getActivity()))
			{
				alertHelper.showAlert(getActivity(), getString(R.string.connection_title),
						getString(R.string.connection_not_available));
				return;
			}

			if (view == nextButton)
			{
				goToNextPhoto();
			}
			else
			{
				if (view == previousButton)
				{
					goToPreviousPhoto();
				}
			}
		}
	};

	public final void enableButtons()
	{
		// Only onLoadingComplete calls this; a failed or cancelled load leaves the buttons
		// disabled until a later load completes.
		downloadButton.setEnabled(true);
		wallpaperButton.setEnabled(true);
		shareButton.setEnabled(true);
	}

	public final void disableButtons()
	{
		downloadButton.setEnabled(false);
		wallpaperButton.setEnabled(false);
		shareButton.setEnabled(false);
	}

	public final void goToNextPhoto()
	{
		// Example: with totalCount 5 at position 4 the index stays put and the next arrow is
		// greyed.
		if (currentPosition < totalCount - 1)
		{
			// The index moves at once, but the photo is shown only when processDirectAd runs the
			// callback.
			currentPosition += 1;

			if (getActivity() instanceof MyGalleryActivity)
			{
				LocalBaseActivity activity = (MyGalleryActivity) getActivity();
				if (activity != null)
				{
					activity.processDirectAd(new Callback()
					{
						@Override
						public void execute()
						{
							// Both arrows are tinted as enabled here; once the load completes,
							// updateNavigationFilters greys whichever end has been reached.
							applyNextFilter();
							applyPreviousFilter();
							displayPhoto();
						}
					});
				}

			}
		}
		else
		{
			removeNextFilter();
		}
	}

	public final void goToPreviousPhoto()
	{
		// Mirror of goToNextPhoto: at index 0 the index stays put and the previous arrow is
		// greyed.
		if (currentPosition > 0)
		{
			currentPosition -= 1;

			if (getActivity() instanceof MyGalleryActivity)
			{
				LocalBaseActivity activity = (MyGalleryActivity) getActivity();
				if (activity != null)
				{
					activity.processDirectAd(new Callback()
					{
						@Override
						public void execute()
						{
							applyNextFilter();
							applyPreviousFilter();
							displayPhoto();
						}
					});
				}

			}
		}
		else
		{
			removePreviousFilter();
		}
	}

	public final void displayPhoto()
	{
		if (AppUtils.isNetworkAvailable(getActivity()))
		{
			try
			{
				// Guards against an index past the list end, as when the list is not yet loaded or
				// has shrunk.
				if (photos.size() > currentPosition)
				{
					currentImage = photos.get(currentPosition);
					downloadAndDisplayPhoto();
				}
			}
			catch (Exception e)
			{
				Logger.logException(e);
			}
		}
		else
		{
			alertHelper.showAlert(getActivity(), getString(R.string.connection_title),
					getString(R.string.connection_not_available));
		}
	}

	public final void downloadAndDisplayPhoto()
	{
		// Clears the old picture so it doesn't stay visible while the next one loads.
		fullPhotoView.setImageResource(android.R.color.transparent);
		fullPhotoView.setImageBitmap(null);

		Logger.logDebug(tag, "required_height:" + requiredHeight);

		String imagePath = ImageUrls.getImageUrl(currentImage, requiredHeight, true);

		ImageLoadingListener imageLoadingListener = new ImageLoadingListener()
		{
			@Override
			public void onLoadingStarted(String imageUri, View view)
			{
				setProgressVisible(true);
				// Actions are blocked during a load so they can't run before the new photo
				// appears.
				disableButtons();
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason)
			{
				try
				{
					setProgressVisible(false);
					alertHelper.showMessage(getActivity(), PhotoViewFragment.this.getString(R.string.msg_fail_to_load_image));
				}
				catch (Exception e)
				{
					Logger.logException(e);
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
			{
				try
				{
					setProgressVisible(false);
					// Lets the zoom attacher recompute its layout for the newly set bitmap.
					zoomHelper.update();
					enableButtons();

					updateNavigationFilters();
				}
				catch (Exception e)
				{
					Logger.logException(e);
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view)
			{
				try
				{
					setProgressVisible(false);
				}
				catch (Exception e)
				{
					Logger.logException(e);
				}
			}
		};

		// Loads asynchronously; the listener above reports progress and the result on the view.
		imageLoader.displayImage(imagePath, fullPhotoView, imageLoadingListener);
	}

	public final void setAsWallpaper()
	{
		// An unsaved photo is downloaded first; a saved one goes straight to onDownloadFinished
		// with the same queue flags.
		if (!AppUtils.hasSavedPicture(getActivity(), currentImage.id))
		{
			MyQueue queue = new MyQueue();
			queue.photo = currentImage;
			queue.setAsWallpaper = true;
			// These flags route the finished download to the wallpaper branch of
			// onDownloadFinished.
			queue.isShare = false;

			downloadPhoto(getActivity(), queue);
		}
		else
		{
			MyQueue queue = new MyQueue();
			queue.photo = currentImage;
			queue.setAsWallpaper = true;
			queue.isShare = false;

			onDownloadFinished(true, queue);
		}
	}

	public final void shareCurrentPhoto()
	{
		if (!AppUtils.hasSavedPicture(getActivity(), currentImage.id))
		{
			MyQueue queue = new MyQueue();
			queue.photo = currentImage;
			queue.setAsWallpaper = false;
			// These flags route the finished download to the share branch of onDownloadFinished.
			queue.isShare = true;

			downloadPhoto(getActivity(), queue);
		}
		else
		{
			MyQueue queue = new MyQueue();
			queue.photo = currentImage;
			queue.setAsWallpaper = false;
			queue.isShare = true;

			onDownloadFinished(true, queue);
		}
	}

	public final void updateDownloadIcon()
	{
		downloadIcon.setImageResource(R.drawable.ic_delete);

		if (getActivity() instanceof MyGalleryActivity)
		{
			LocalBaseActivity activity = (MyGalleryActivity) getActivity();
			if (activity != null && activity.hasStoragePermission())
			{
				if (AppUtils.hasSavedPicture(getActivity(), currentImage.id))
				{
					downloadIcon.setImageResource(R.drawable.ic_delete);
				}
				else
				{
					downloadIcon.setImageResource(R.drawable.ic_delete);
				}
			}
		}
	}

	public final void removeNextFilter()
	{
		// Greyed tint that marks an arrow with no further photo in that direction.
		int disableButtonColor = Color.parseColor("#77777777");

		nextIcon.setColorFilter(disableButtonColor, PorterDuff.Mode.MULTIPLY);
	}

	public final void removePreviousFilter()
	{
		int disableButtonColor = Color.parseColor("#77777777");

		previousIcon.setColorFilter(disableButtonColor, PorterDuff.Mode.MULTIPLY);
	}

	public final void applyNextFilter()
	{
		int enableButtonColor = Color.parseColor("#4DB6AC");

		nextIcon.setColorFilter(enableButtonColor, PorterDuff.Mode.MULTIPLY);
	}

	public final void applyPreviousFilter()
	{
		int enableButtonColor = Color.parseColor("#4DB6AC");

		previousIcon.setColorFilter(enableButtonColor, PorterDuff.Mode.MULTIPLY);
	}

	public final void getBundle()
	{
		Bundle bundle = getArguments();
		if (bundle == null)
		{
			return;
		}

		if (bundle.containsKey("start"))
		{
			// Start and total arrive as strings; Integer.parseInt throws NumberFormatException
			// from onCreate on a non-numeric value.
			currentPosition = Integer.parseInt(bundle.getString("start"));
		}

		if (bundle.containsKey("total"))
		{
			totalCount = Integer.parseInt(bundle.getString("total"));
		}

		if (bundle.containsKey("Category"))
		{
			String detail = bundle.getString("Category");
			Logger.logDebug(tag, "Category Image Deatails::" + detail);
			currentImage = new ImageData();
			// The Gson result replaces the empty ImageData created on the line above.
			currentImage = new com.google.gson.Gson().fromJson(detail, ImageData.class);
		}
	}

	public final void initImageLoader()
	{
		try
		{
			imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		}
		catch (Exception e)
		{
			Logger.logException(e);
		}
	}

	public final void updateNavigationFilters()
	{
		// Example: with totalCount 3 at position 2 only next is greyed; with totalCount 1 at
		// position 0 both arrows are greyed.
		if (currentPosition == totalCount - 1)
		{
			removeNextFilter();
		}

		if (currentPosition == 0)
		{
			removePreviousFilter();
		}
	}

	@Override
	public void onDestroyView()
	{
		try
		{
			if (zoomHelper != null)
			{
				// Releases the attacher's hold on the image view before the view goes away.
				zoomHelper.cleanup();
			}
		}
		catch (Exception ex)
		{
			Logger.logException(ex);
		}
		super.onDestroyView();
	}

	// Chooses which photo to show once the list has been reloaded after a removal
	public final void refreshAfterRemoval()
	{
		// Example: removing the last of three at position 2 leaves totalCount 2, so position 2
		// equals the count and goToPreviousPhoto moves to 1. Removing the only photo leaves 0 and
		// 0, so the screen is closed.
		if (currentPosition == totalCount)
		{
			if (totalCount == 0)
			{
				getActivity().onBackPressed();
			}
			else
			{
				goToPreviousPhoto();
			}
		}
		else if (totalCount == 1 && currentPosition == 0)
		{
			// The photo that moved into index 0 is shown in place.
			displayPhoto();
		}
		else if (totalCount > 1 && currentPosition == 0)
		{
			displayPhoto();
		}
		else
		{
			// Any middle position steps back one. Example: after a removal at position 1, index 0
			// is shown.
			goToPreviousPhoto();
		}
	}

	public final void loadPhotos(int mode)
	{
		// Posted rather than run inline, so the list is filled after the current lifecycle step
		// ends. Mode 1 marks a reload after a removal and picks the next photo to show; any other
		// mode refreshes the list and count and shows the listed photo when none was passed.
		handler.post(() ->
		{
			// Clearing first means repeated reloads never duplicate entries.
			photos.clear();

			if (getActivity() instanceof MyGalleryActivity)
			{
				LocalBaseActivity activity = (MyGalleryActivity) getActivity();
				if (activity != null && activity.hasStoragePermission())
				{
					// Filled only with storage permission; otherwise the list stays empty and
					// totalCount keeps its earlier value.
					photos.addAll(AppUtils.loadSavedImages());
					totalCount = photos.size();

					if (mode == 1)
					{
						refreshAfterRemoval();
					}
					else if (currentImage == null && AppUtils.isNetworkAvailable(getActivity()))
					{
						displayPhoto();
					}
				}
			}
		});
	}

	public final void setProgressVisible(boolean show)
	{
		try
		{
			if (show)
			{
				if (progressDialog == null)
				{
					progressDialog = new LoadTask((Activity) getActivity());
				}

				int loadTaskPoolColor = Color.parseColor("#0B9A8D");
				progressDialog.setColor(loadTaskPoolColor);
				// The color is set and run() is called again on every show, including when the
				// dialog is reused.
				progressDialog.run();
			}
			else
			{
				if (progressDialog != null)
				{
					progressDialog.dismiss();
				}
			}
		}
		catch (Exception e)
		{
			Logger.logException(e);
		}
	}

	public final void downloadPhoto(FragmentActivity context, MyQueue mQueue)
	{
		String path = AppUtils.ensurePictureDirectory(getActivity(), true);

		// Without a picture directory, the method returns before any progress, message or
		// onDownloadFinished call.
		if (path == null || path.length() == 0)
		{
			return;
		}

		try
		{
			String item = ImageUrls.getOriginalImageUrl(mQueue.photo);
			Logger.logDebug(tag, "url_path:" + item);

			// Evicting both cached copies of the original URL makes loadImage fetch it again
			// rather than reuse a cached bitmap.
			com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(item, imageLoader.getDiskCache());
			com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache(item, imageLoader.getMemoryCache());
			imageLoader.loadImage(item, new ImageLoadingListener()
			{
				@Override
				public void onLoadingStarted(String imageURI, View view)
				{
					setProgressVisible(true);
				}

				@Override
				public void onLoadingCancelled(String imageURI, View view)
				{
					// Cancel and failure both report false, so onDownloadFinished deletes any
					// partly written file.
					setProgressVisible(false);
					onDownloadFinished(false, mQueue);
				}

				@Override
				public void onLoadingFailed(String imageURI, View view, FailReason fail)
				{
					setProgressVisible(false);
					onDownloadFinished(false, mQueue);
				}

				@Override
				public void onLoadingComplete(String imageURI, View view, Bitmap bitmap)
				{
					setProgressVisible(false);

					try
					{
						// onDownloadFinished rebuilds this same name to find the file on failure,
						// so the two must stay identical.
						String filename = "Designer Salwar Suit" + "_" + mQueue.photo.id + "_" + mQueue.photo.name + ".jpg";
						Logger.logDebug(tag, "starting downloading..." + filename);

						File outputFile = new File(AppUtils.ensurePictureDirectory(context, false), filename);
						Logger.logDebug(tag, "Saving Path:" + outputFile.getPath());
						// createNewFile returns false when the file already exists; the stream
						// below then overwrites it.
						boolean fileStatus = outputFile.createNewFile();

						Logger.logDebug(tag, "Saving Path:" + fileStatus);
						FileOutputStream fos = new FileOutputStream(outputFile);

						// Written as JPEG at full quality, and the file is registered through
						// addFileToApp only after the stream closes.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.close();
						AppUtils.addFileToApp(context, outputFile);
						Logger.logDebug("savePicture", "file:" + outputFile.getAbsolutePath());

						onDownloadFinished(true, mQueue);
					}
					catch (FileNotFoundException fnfe)
					{
						fnfe.printStackTrace();
						onDownloadFinished(false, mQueue);
					}
					catch (IOException e)
					{
						// Write errors are reported as a failed download so the partial file is
						// removed.
						e.printStackTrace();

						onDownloadFinished(false, mQueue);
					}
				}
			});
		}
		catch (Exception e)
		{
			Logger.logException(e);
		}
	}

	public final void onDownloadFinished(boolean isFinished, MyQueue mQueue)
	{
		// On failure, a file left under the expected name is removed so a half-written image isn't
		// kept.
		if (isFinished)
		{
			Logger.logDebug(tag, "Wallpaper has been download successfully.");
		}
		else
		{
			try
			{
				String filename = "Designer Salwar Suit" + "_" + mQueue.photo.id + "_" + mQueue.photo.name + ".jpg";
				if (getActivity() != null)
				{
					File outputFile = new File(AppUtils.ensurePictureDirectory(getActivity(), false), filename);
					if (outputFile.exists())
					{
						AppUtils.removeFromDownload(getActivity(), outputFile);
						Logger.logDebug(tag, "Wallpaper failed to download.");
					}
				}
			}
			catch (Exception e)
			{
				Logger.logException(e);
			}
		}

		if (isFinished)
		{
			// The saved path is looked up by photo id; if nothing is found, the method ends
			// without sharing, setting a wallpaper or showing a message.
			String sdcardPath = AppUtils.findPictureByName(getActivity(), mQueue.photo.id);
			if (sdcardPath == null || sdcardPath.length() == 0)
			{
				return;
			}

			Logger.logDebug("sdcardPath", sdcardPath);
			updateDownloadIcon();

			if (getActivity() instanceof MyGalleryActivity)
			{
				MyGalleryActivity activity = (MyGalleryActivity) getActivity();
				if (activity != null)
				{
					// Wallpaper takes precedence over share; a queue with neither flag only shows
					// the saved message.
					if (mQueue.setAsWallpaper)
					{
						activity.sendImageToApp(activity, sdcardPath, "set_wallpaper");
					}
					else if (mQueue.isShare)
					{
						activity.shareImage(activity, sdcardPath);
					}
					else
					{
						alertHelper.showMessage(activity, getString(R.string.Downloaded_successfully));
					}
				}

			}
		}
	}
}
