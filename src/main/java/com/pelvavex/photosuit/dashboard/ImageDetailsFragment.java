/*
 * Shows one image of a server-side, paged image list at full size with pinch zoom, and lets the
 * user step to the next or previous image, download or delete it, set it as wallpaper, search for
 * it on the web or share it. onCreate reads the start position, total and an optional single photo
 * from the arguments, then restores the list and total from the application object. loadImages
 * shows the list entry at currentPosition, or posts a page request whose handler appends the
 * results, stores them in the application and calls loadImages again. Wallpaper, share and
 * download go through downloadToStorage, whose outcome onDownloadResult dispatches using the
 * MyQueue flags.
 */
package com.pelvavex.photosuit.dashboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.objects.Category;
import com.android.objects.ImageData;
import com.android.objects.MyQueue;
import com.app.wallpaper.DashboardActivity;
import com.app.wallpaper.LocalBaseActivity;
import com.app.wallpaper.MyApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pelvavex.fashion.designer.suits.shalwar.kameez.R;
import com.pelvavex.photosuit.api.ImageUrls;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.pelvavex.photosuit.dialogs.AlertHelper;
import com.pelvavex.photosuit.helpers.AppUtils;
import com.pelvavex.photosuit.helpers.Callback;
import com.pelvavex.photosuit.helpers.Constants;
import com.pelvavex.photosuit.helpers.Logger;
import com.pelvavex.photosuit.helpers.ShareUtils;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelvavex.photosuit.progress.LoadTask;
import uk.co.senab.photoview.PhotoViewAttacher;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImageDetailsFragment extends Fragment {

	private String logTag = ImageDetailsFragment.class.getSimpleName();

	private AlertHelper alertHelper = new AlertHelper();

	private TextView noMediaText;

	private ImageView fullPhotoView;

	private ImageView downloadIcon;

	private ImageView wallpaperIcon;

	private ImageView searchIcon;

	private FrameLayout setWallpaperFrame;

	private FrameLayout searchFrame;

	private FrameLayout downloadFrame;

	/**
	 * Arrow icons are tinted when usable and dimmed with a grey filter at the ends of the list;
	 * the frames around them take the clicks.
	 */
	private ImageView nextIcon;
	private ImageView previousIcon;
	private FrameLayout nextFrame;
	private FrameLayout previousFrame;

	/**
	 * Created in initViews around fullPhotoView, refreshed after every successful load so zoom
	 * fits the new bitmap, and released in onDestroyView.
	 */
	private PhotoViewAttacher zoomer;

	/**
	 * Images known so far, indexed by currentPosition; its contents are replaced from the
	 * application object by loadCachedImages rather than kept only here.
	 */
	private ArrayList<ImageData> imageList = new ArrayList<ImageData>();

	/**
	 * Screen-dependent size computed once in onCreate and passed to ImageUrls.getImageUrl for each
	 * full image.
	 */
	private int requiredHeight;

	/**
	 * Stays null until the arguments or the list supply a photo; the action listener does nothing
	 * while it is null, but updateWallpaperIcon, setAsWallpaper and shareImage read its id
	 * directly.
	 */
	private ImageData currentPhoto;

	/**
	 * Zero-based index into the whole server list, also sent as the page offset in loadPage; the
	 * last valid index is totalCount - 1.
	 */
	private int currentPosition = 0;
	/**
	 * Set from the arguments, then overwritten by the application's stored total in onCreate and
	 * by the server's total_count after each page.
	 */
	private int totalCount = 0;

	private ImageLoader imageLoader;

	/**
	 * Holds the one pending list request; loadPage cancels the previous one before creating a new
	 * client.
	 */
	private AsyncHttpClient httpClient;

	/**
	 * Created lazily on first show and reused for every later load.
	 */
	private LoadTask progressDialog;

	/**
	 * Multiplies every icon by the same teal used by tintNextIcon and tintPreviousIcon, so the
	 * arrows start in their usable state.
	 */
	private void applyIconTint() {
		int color = Color.parseColor("#4DB6AC");
		nextIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		previousIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		
		downloadIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		wallpaperIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		searchIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (httpClient != null) {
				// Cancels requests made with the activity as context, which is how loadPage posts
				// them, so no handler updates views after the fragment is gone.
				httpClient.cancelRequests(getActivity(), true);
				httpClient = null;
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	@Override
	public void onDestroyView() {
		try {
			Logger.logDebug(logTag, "onDestroyView::");
			if (zoomer != null) {
				// Runs before super.onDestroyView so the attacher is released while the image view
				// still exists.
				zoomer.cleanup();
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.logDebug(logTag, "onDestroyView::");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logDebug(logTag, "onCreate::");

		// Order matters: readIntentData sets the position and optional photo, then
		// loadCachedImages replaces imageList and totalCount with the application's copy, so a
		// "total" argument is superseded by the stored total.
		readIntentData();
		initImageLoader();
		loadCachedImages(getActivity());

		requiredHeight = ShareUtils.getImageSizeForScreen(getActivity());
	}

	/**
	 * Requests the page starting at currentPosition for the stored category id; state is only
	 * logged. With no network it shows an alert and sends nothing.
	 */
	private void loadPage(int state) {
		Logger.logDebug(logTag, "state::" + state);

		if (!AppUtils.isNetworkAvailable(getActivity())) {
			alertHelper.showAlert(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available));
			return;
		}

		try {
			RequestParams params = ImageUrls.getImageListParams(getActivity(), ShareUtils.getCategoryId(getActivity()), String.valueOf(currentPosition));

			if (httpClient != null) {
				httpClient.cancelRequests(getActivity(), true);
			}

			// Arguments are the library's (fixNoHttpResponseException, httpPort, httpsPort): no
			// certificate workaround, standard ports.
			httpClient = new AsyncHttpClient(false, 80, 443);
			AppUtils.configureClient(getActivity(), httpClient, true);
			httpClient.post(getActivity(), ImageUrls.getImageListUrl(), params, new ImageListHandler());

		} catch (Exception e) {
			Logger.logException(e);
		}

	}

	/**
	 * True lazily creates, colours and runs the progress task; false only dismisses it if one
	 * exists.
	 */
	private void showProgress(boolean onlyShow) {
		try {
			if (!onlyShow) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} else {
				if (progressDialog == null) {
					progressDialog = new LoadTask(getActivity());
				}

				int borderColor = Color.parseColor("#0B9A8D");
				progressDialog.setColor(borderColor);
				progressDialog.run();
			}

		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	private View.OnClickListener actionClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Set when a permission request was issued, so this click performs no action and the
			// user has to tap again after granting.
			boolean retValue = false;

			// Without storage permission the click only asks for it
			if (getActivity() instanceof DashboardActivity){
				LocalBaseActivity baseActivity = (DashboardActivity) getActivity();
				if (baseActivity != null) {
					if (!baseActivity.hasStoragePermission()) {
						retValue = true;
						baseActivity.requestStoragePermission(Constants.requestCodeSettings);

					}
				}
			}

			if (retValue || currentPhoto == null) {
				return;
			}

			if (view == downloadFrame) {

				// The download frame toggles: an unsaved photo is downloaded, a saved one is
				// deleted from storage and the icon switches back from delete to download.
				if (!AppUtils.hasSavedPicture(getActivity(), currentPhoto.id)) {
					downloadPhoto();
				} else {
					String filename = AppUtils.findPictureByName(getActivity(), currentPhoto.id);
					if (filename != null) {
						File f = new File(filename);
						AppUtils.removeFromDownload(getActivity(), f);
						updateWallpaperIcon();
					}
				}

			} else if (view == setWallpaperFrame) {
				setAsWallpaper();
			} else if (view == searchFrame) {
				searchImage();
			}
		}
	};

	private View.OnClickListener navigationClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			// Both arrows need the network because moving past the loaded list triggers a page
			// request.
			if (!AppUtils.isNetworkAvailable(getActivity())) {
				alertHelper.showAlert(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available));
				return;
			}

			if (view == nextFrame) {
				showNextImage();
			}

			else if (view == previousFrame) {
				showPreviousImage();
			}

		}
	};

	/**
	 * Disables only the wallpaper, search and download frames; the next and previous frames stay
	 * clickable.
	 */
	private void disableNavigationButtons() {
		setWallpaperFrame.setEnabled(false);
		searchFrame.setEnabled(false);
		downloadFrame.setEnabled(false);
	}

	private void dimNextIcon() {
		// Multiplying by this grey filter makes the icon look inactive; tintNextIcon restores it.
		int color = Color.parseColor("#77777777");
		nextIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}

	private void dimPreviousIcon() {
		int color = Color.parseColor("#77777777");
		previousIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}

	private void enableNavigationButtons() {
		setWallpaperFrame.setEnabled(true);
		searchFrame.setEnabled(true);
		downloadFrame.setEnabled(true);
	}

	private void tintNextIcon() {
		int color = Color.parseColor("#4DB6AC");
		nextIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}

	private void tintPreviousIcon() {
		int color = Color.parseColor("#4DB6AC");
		previousIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}

	/**
	 * Only dims, never restores; the tint is reset in showNextImage and showPreviousImage before
	 * loading. Example: with totalCount 10 and currentPosition 9 the next arrow dims; with
	 * totalCount 1 both dim.
	 */
	private void updateNavigationTint() {
		if (currentPosition == totalCount - 1) {
			dimNextIcon();
		}

		if (currentPosition == 0) {
			dimPreviousIcon();
		}
	}

	/**
	 * Shows the image at currentPosition if it is already in imageList; otherwise fetches a page
	 * starting at that position. Example: 20 images loaded and currentPosition 20, so loadPage
	 * runs and its handler calls back here once the page is appended.
	 */
	private void loadImages() {
		if (!AppUtils.isNetworkAvailable(getActivity())) {
			alertHelper.showAlert(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available));
			return;
		}

		try {
			if (currentPosition == totalCount - 1) {
				dimNextIcon();
			}

			{ // the last position is dimmed above and still shown
				if (imageList.size() > currentPosition) {
					currentPhoto = imageList.get(currentPosition);
					loadFullImage();
				} else {
					loadPage(1);
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}

	}

	/**
	 * Arguments arrive as strings; "start" and "total" must be decimal text because
	 * Integer.parseInt throws otherwise and nothing here catches it.
	 */
	private void readIntentData() {
		Logger.logDebug(logTag, "getIntentData:1:");
		Bundle extras = getArguments();
		if (extras != null) {
			Logger.logDebug(logTag, "getIntentData:2:");

			if (extras.containsKey("start")) {
				currentPosition = Integer.parseInt(extras.getString("start"));
			}
			if(extras.containsKey("total")){
				totalCount = Integer.parseInt(extras.getString("total"));
			}
			if (extras.containsKey("Category")) {
				// JSON of a single ImageData; when present, initViews displays it directly instead
				// of looking up the list.
				String photo = extras.getString("Category");

				Logger.logDebug(logTag, "Category Image Deatails::" + photo);
				currentPhoto = new ImageData();
				currentPhoto = new Gson().fromJson(photo, ImageData.class);
			}

		}
	}

	private void showNextImage() {
		// Only moves while an index remains below totalCount - 1; the position changes before the
		// ad step, and the image loads only inside its callback.
		if (currentPosition < totalCount - 1) {
			currentPosition = currentPosition + 1;

			if (getActivity() instanceof DashboardActivity) {
				LocalBaseActivity baseActivity = (DashboardActivity) getActivity();
				if (baseActivity != null) {
					// The position is already changed before the Callback runs. Both icons are
					// tinted first so an earlier dimming is cleared; loading the image then dims
					// an end icon again.
					baseActivity.processDirectAd(new Callback() {
						@Override
						public void execute() {
							tintNextIcon();
							tintPreviousIcon();
							loadImages();
						}
					});

				}
			}

		} else {
			// At the last index a click merely dims the arrow again.
			dimNextIcon();
		}
	}

	private void showPreviousImage() {
		// Mirrors showNextImage for the backward direction, stopping at index 0.
		if (currentPosition > 0) {
			currentPosition = currentPosition - 1;

			if (getActivity() instanceof DashboardActivity) {
				LocalBaseActivity baseActivity = (DashboardActivity) getActivity();
				if (baseActivity != null) {
					baseActivity.processDirectAd(new Callback() {
						@Override
						public void execute() {
							tintNextIcon();
							tintPreviousIcon();
							loadImages();

						}
					});
				}
			}

		} else {
			dimPreviousIcon();
		}
	}

	private void loadFullImage() {
		// Clearing the previous bitmap keeps the old image from showing while the new one loads.
		fullPhotoView.setImageBitmap(null);

		Logger.logDebug(logTag, "required_height:" + requiredHeight);
		// The URL is sized by requiredHeight, so the full image matches the screen rather than the
		// original resolution.
		String url = ImageUrls.getImageUrl(currentPhoto, requiredHeight, false);

		imageLoader.displayImage(url, fullPhotoView, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				showProgress(true);
				// Action frames stay disabled until onLoadingComplete enables them, so no action
				// starts for a half-loaded photo.
				disableNavigationButtons();
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				try {
					showProgress(false);
					updateWallpaperIcon();
				} catch (Exception e) {
					Logger.logException(e);
				}
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				try {
					showProgress(false);
					alertHelper.showMessage(getActivity(), getString(R.string.msg_fail_to_load_image));
				} catch (Exception e) {
					Logger.logException(e);
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				try {

					showProgress(false);
					// PhotoViewAttacher recomputes its matrix for the new drawable; without this
					// the zoom state of the previous image would apply.
					zoomer.update();
					enableNavigationButtons();
					updateWallpaperIcon();
					// Runs last so the end-of-list arrows are dimmed after the tint that
					// navigation applied before loading.
					updateNavigationTint();

				} catch (Exception e) {
					Logger.logException(e);
				}
			}
		});

	}

	/**
	 * On failure it deletes a file saved under the name downloadToStorage uses; on success it
	 * finds the file by photo id and sets it as wallpaper, shares it, or reports a plain download,
	 * checking the wallpaper flag first.
	 */
	public void onDownloadResult(boolean isSuccess, MyQueue myQueue) {

		if (isSuccess) {
			Logger.logDebug(logTag, "Wallpaper has been download successfully.");
		} else {
			try {
				// Must match the name built in downloadToStorage. Example: id 12 and name Red give
				// "Designer Salwar Suit_12_Red.jpg".
				String fileName = "Designer Salwar Suit_" + myQueue.photo.id + "_" + myQueue.photo.name + ".jpg";
				if (getActivity() != null) {
					String path = AppUtils.ensurePictureDirectory(getActivity(), false);
					File f = new File(path, fileName);
					if (f.exists()) {
						AppUtils.removeFromDownload(getActivity(), f);
						Logger.logDebug(logTag, "Wallpaper failed to download.");
					}
				}
			} catch (Exception e) {
				Logger.logException(e);
			}
		}

		String sdcardPath = null;

		if (isSuccess) {
			sdcardPath = AppUtils.findPictureByName(getActivity(), myQueue.photo.id);
			// Without a file found for the id there is nothing to set or share, so no message is
			// shown.
			if (sdcardPath == null || sdcardPath.length() == 0) {

				return;
			}

			Logger.logDebug("sdcardPath", sdcardPath);
			updateWallpaperIcon();

			if (getActivity() instanceof DashboardActivity) {
				DashboardActivity baseActivity = (DashboardActivity) getActivity();
				if (baseActivity != null) {
					if (myQueue.setAsWallpaper) {
						baseActivity.shareToApp(baseActivity, sdcardPath, "set_wallpaper");
					} else if (myQueue.isShare) {
						baseActivity.shareImage(baseActivity, sdcardPath);
					} else {
						alertHelper.showMessage(baseActivity, getString(R.string.Downloaded_successfully));
					}
				}
			}

		}

	}

	/**
	 * Fetches the original-size image, writes it as JPEG into the picture directory and reports
	 * through onDownloadResult; an empty directory path from ensurePictureDirectory ends the call
	 * before any network work.
	 */
	private void downloadToStorage(final FragmentActivity baseActivity, final MyQueue myQueue) {
		String path = AppUtils.ensurePictureDirectory(getActivity(), true);
		if (path == null || path.length() == 0) {
			return;
		}

		try {

			String finalImageUrl = null;

			finalImageUrl = ImageUrls.getOriginalImageUrl(myQueue.photo);

			Logger.logDebug(logTag, "url_path:" + finalImageUrl);

			// Drop cached copies so the image is fetched again
			DiskCacheUtils.removeFromCache(finalImageUrl, imageLoader.getDiskCache());
			MemoryCacheUtils.removeFromCache(finalImageUrl, imageLoader.getMemoryCache());

			imageLoader.loadImage(finalImageUrl, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					showProgress(true);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					showProgress(false);
					onDownloadResult(false, myQueue);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason reason) {
					showProgress(false);
					onDownloadResult(false, myQueue);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					showProgress(false);

					try {
						String fileName = "Designer Salwar Suit_" + myQueue.photo.id + "_" + myQueue.photo.name + ".jpg";
						Logger.logDebug(logTag, "starting downloading..." + fileName);

						File f = new File(AppUtils.ensurePictureDirectory(baseActivity, false), fileName);
						Logger.logDebug(logTag, "Saving Path:" + f.getPath());
						// createNewFile returns false if the file already exists; the result is
						// only logged because FileOutputStream truncates an existing file anyway.
						boolean result = f.createNewFile();
						Logger.logDebug(logTag, "Saving Path:" + result);
						FileOutputStream fo = new FileOutputStream(f);
						// Quality 100 re-encodes the decoded bitmap with the least JPEG loss.
						loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, fo);

						fo.close();

						// Registers the new file through AppUtils, then the success path locates
						// it again by photo id.
						AppUtils.addFileToApp(baseActivity, f);

						Logger.logDebug("savePicture", "file:" + f.getAbsolutePath());

						onDownloadResult(true, myQueue);

					} catch (FileNotFoundException e) {
						e.printStackTrace();
						onDownloadResult(false, myQueue);
					} catch (IOException e) {
						e.printStackTrace();
						onDownloadResult(false, myQueue);
					}
				}
			});

		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Starts from the download icon, so without storage permission or outside DashboardActivity it
	 * always shows download; with permission a saved photo shows the delete icon instead.
	 */
	private void updateWallpaperIcon() {

		downloadIcon.setImageResource(R.drawable.ic_down_white);
		if (getActivity() instanceof DashboardActivity) {
			LocalBaseActivity baseActivity = (DashboardActivity) getActivity();

			if (baseActivity != null) {
				if (baseActivity.hasStoragePermission()) {
					if (!AppUtils.hasSavedPicture(getActivity(), currentPhoto.id)) {
						downloadIcon.setImageResource(R.drawable.ic_down_white);
					} else {
						downloadIcon.setImageResource(R.drawable.ic_delete);
					}
				}
			}
		}

	}

	/**
	 * A photo already saved skips the download and goes straight to the wallpaper step, which
	 * finds the file by id.
	 */
	private void setAsWallpaper() {

		if (!AppUtils.hasSavedPicture(getActivity(), currentPhoto.id)) {
			MyQueue myQueue = new MyQueue();
			myQueue.photo = currentPhoto;
			myQueue.setAsWallpaper = true;
			myQueue.isShare = false;
			downloadToStorage(getActivity(), myQueue);
		} else {
			MyQueue myQueue = new MyQueue();
			myQueue.photo = currentPhoto;
			myQueue.setAsWallpaper = true;
			myQueue.isShare = false;
			onDownloadResult(true, myQueue);
		}

	}

	/**
	 * Both flags false, so a successful save ends with the "downloaded" message only.
	 */
	private void downloadPhoto() {

		MyQueue myQueue = new MyQueue();
		myQueue.photo = currentPhoto;
		myQueue.setAsWallpaper = false;
		myQueue.isShare = false;
		downloadToStorage(getActivity(), myQueue);
	}

	private void searchImage() {
		if (currentPhoto != null) {
			ShareUtils.searchImageOnWeb(getActivity(), currentPhoto);
		}
	}

	/**
	 * Public entry for sharing; it needs currentPhoto set and, like setAsWallpaper, reuses a saved
	 * file instead of downloading again.
	 */
	public void shareImage() {

		if (!AppUtils.hasSavedPicture(getActivity(), currentPhoto.id)) {
			MyQueue myQueue = new MyQueue();
			myQueue.photo = currentPhoto;
			myQueue.setAsWallpaper = false;
			myQueue.isShare = true;
			downloadToStorage(getActivity(), myQueue);
		} else {
			MyQueue myQueue = new MyQueue();
			myQueue.photo = currentPhoto;
			myQueue.setAsWallpaper = false;
			myQueue.isShare = true;
			onDownloadResult(true, myQueue);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Logger.logDebug(logTag, "onCreateView::");
		// Exceptions from initViews are logged so the inflated view is still returned.
		View view = (View) inflater.inflate(R.layout.fragment_image_details, container, false);
		try {

			initViews(view);

		} catch (Exception e) {
			Logger.logException(e);
		}
		return view;
	}

	/**
	 * Wires the three action frames to actionClickListener and the two arrows to
	 * navigationClickListener, builds the zoom attacher, tints icons, then shows the argument
	 * photo or loads from the list.
	 */
	private void initViews(View view) {
		noMediaText = (TextView) view.findViewById(R.id.imgNoMedia);
		noMediaText.setText(R.string.no_service_available);
		noMediaText.setVisibility(View.GONE);

		nextIcon = (ImageView) view.findViewById(R.id.img_next);
		nextFrame = (FrameLayout) view.findViewById(R.id.frm_next);
		nextFrame.setOnClickListener(navigationClickListener);

		previousIcon = (ImageView) view.findViewById(R.id.img_previous);
		previousFrame = (FrameLayout) view.findViewById(R.id.frm_previous);
		previousFrame.setOnClickListener(navigationClickListener);

		downloadIcon = (ImageView) view.findViewById(R.id.imgDownload);
		downloadFrame = (FrameLayout) view.findViewById(R.id.frmDownload);
		downloadFrame.setOnClickListener(actionClickListener);

		wallpaperIcon = (ImageView) view.findViewById(R.id.imgSetAsWallpaper);
		setWallpaperFrame = (FrameLayout) view.findViewById(R.id.frmSetAsWallpaper);
		setWallpaperFrame.setOnClickListener(actionClickListener);

		searchIcon = (ImageView) view.findViewById(R.id.imgSearch);
		searchFrame = (FrameLayout) view.findViewById(R.id.frmSearch);
		searchFrame.setOnClickListener(actionClickListener);

		downloadIcon.setImageResource(R.drawable.ic_down_white);

		searchFrame.setVisibility(View.VISIBLE);

		fullPhotoView = (ImageView) view.findViewById(R.id.imgFullPhoto);

		// The attacher must exist before any load starts, because onLoadingComplete calls
		// zoomer.update.
		zoomer = new PhotoViewAttacher(fullPhotoView);
		zoomer.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		applyIconTint();

		if (currentPhoto != null) {
			loadFullImage();
		} else {
			if (AppUtils.isNetworkAvailable(getActivity())) {
				loadImages();
			} else {
				alertHelper.showAlert(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available));
			}
		}

	}

	/**
	 * Uses the library's shared loader, which must already be configured before displayImage or
	 * loadImage is called.
	 */
	private void initImageLoader() {
		try {

			imageLoader = ImageLoader.getInstance();

		} catch (Exception e) {
			Logger.logException(e);
		}

	}

	/**
	 * Handles the page request from loadPage and drives loadImages again once new images have been
	 * appended.
	 */
	private class ImageListHandler extends AsyncHttpResponseHandler {

		@Override
		public void onStart() {
			super.onStart();
			try {
				disableNavigationButtons();
				showProgress(true);
				// Clears the previous image while the page loads.
				fullPhotoView.setImageResource(android.R.color.transparent);
			} catch (Exception e) {
				Logger.logException(e);
			}
		}

		@Override
		public void onFinish() {
			// Runs after success and failure alike, so the progress task is dismissed and action
			// frames re-enabled either way.
			super.onFinish();
			try {
				showProgress(false);
				enableNavigationButtons();
			} catch (Exception e) {
				Logger.logException(e);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			try {
				Logger.logDebug(logTag, "error:" + error.getMessage());
				showProgress(false);
				// undo the step past the loaded list that led to the request
				currentPosition--;
			} catch (Exception e) {
				Logger.logException(e);
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			try {

				// Decodes the body with the charset name held in the lbl_utf8 string resource.
				String response = new String(responseBody, getString(R.string.lbl_utf8));

				if (response.length() > 0) {
					Logger.logDebug(logTag, "getImages response:" + response);

					Gson jsonParser = new Gson();
					Category category = jsonParser.fromJson(response, Category.class);

					// Status codes 0 and 3 only reveal the "no service" text; codes 1 and 2 carry
					// images; anything else, including a null parse, shows "no images found".
					if (category != null && category.statuscode == 0) {

						if (noMediaText.getVisibility() == View.GONE) {
							noMediaText.setVisibility(View.VISIBLE);
						}

					} else if (category != null && category.statuscode == 3) {
						if (noMediaText.getVisibility() == View.GONE) {
							noMediaText.setVisibility(View.VISIBLE);
						}

					} else if (category != null && (category.statuscode == 1 || category.statuscode == 2)) {
						if (category.imageData != null && !category.imageData.isEmpty()) {

							if (noMediaText.getVisibility() == View.VISIBLE) {
								noMediaText.setVisibility(View.GONE);
							}

							// Replaces the total with the server's count, so the last index and
							// arrow dimming follow the server.
							totalCount = Integer.valueOf(category.total_count);
							imageList.addAll(category.imageData);
							cacheImages(getActivity(), imageList, totalCount);
							
							// Reloading from the application object makes imageList and totalCount
							// match what was just stored before loadImages reads them.
							loadCachedImages(getActivity());
							loadImages();
						} else {
							if (noMediaText.getVisibility() == View.VISIBLE) {
								noMediaText.setVisibility(View.GONE);
							}

							alertHelper.showMessage(getActivity(), getString(R.string.No_images_found));
						}
					} else {
						if (noMediaText.getVisibility() == View.VISIBLE) {
							noMediaText.setVisibility(View.GONE);
						}

						alertHelper.showMessage(getActivity(), getString(R.string.No_images_found));
					}

				}

				else {
					// no response
					alertHelper.showMessage(getActivity(), getString(R.string.No_images_found));
				}

			} catch (Exception e) {
				Logger.logException(e);
			}
		}
	}
	
	/**
	 * The total count is stored through setTotalCount and read back through
	 * getTotalCount in loadCachedImages; the two calls must stay paired.
	 */
	private void cacheImages(Context context, ArrayList<ImageData> images, int totalCount) {
		try {
			MyApplication myApplication = (MyApplication) context.getApplicationContext();

			// Storing list and total in the application lets a later instance restore them in
			// onCreate without another request.
			myApplication.setGalleryImages(images);
			myApplication.setTotalCount(totalCount);

		} catch (Exception e) {
			Logger.logException(e);
		}
	}
	
	/**
	 * Replaces imageList and totalCount with the application's stored copy; any exception, such as
	 * a failed cast, is logged and leaves the fields as they were.
	 */
	private void loadCachedImages(Context context) {
		try {
			MyApplication myApplication = (MyApplication) context.getApplicationContext();

			imageList.clear();
			imageList.addAll(myApplication.getGalleryImages());

			totalCount = myApplication.getTotalCount();

		} catch (Exception e) {
			Logger.logException(e);
		}
	}

}
