/*
 * Shows a paged grid of six images per page from a remote list and keeps the fetched items in
 * imageDataList, indexed by absolute position. requestPage moves currentPage, then either renders
 * from what is already held or posts a request whose ImageResponseHandler appends the new items
 * and renders. Rendering always runs clearImages first and then loadPageImages, which tags each
 * slot with its item and loads its image. currentPage, totalCount and imageDataList are shared by
 * the click listeners, the request path and the response handler, and they are mirrored into the
 * application object. Navigation and image taps are passed to the host only when it is a
 * DashboardActivity.
 */
package com.pelvavex.photosuit.dashboard;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.objects.Category;
import com.android.objects.ImageData;
import com.app.wallpaper.DashboardActivity;
import com.app.wallpaper.MyApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pelvavex.fashion.designer.suits.shalwar.kameez.R;
import com.pelvavex.photosuit.api.ImageUrls;
import com.pelvavex.photosuit.dialogs.AlertHelper;
import com.pelvavex.photosuit.helpers.AppUtils;
import com.pelvavex.photosuit.helpers.Callback;
import com.pelvavex.photosuit.helpers.Logger;
import com.pelvavex.photosuit.helpers.ShareUtils;
import com.pelvavex.photosuit.progress.LoadTask;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class DashboardFragment extends Fragment {

	/**
	 * Page number label; it stays hidden until loadPageImages has items to show.
	 */
	public TextView pageText;
	public ImageView imageView01, imageView02, imageView03, imageView04,
	imageView05, imageView06;
	public ImageView nextImageView, previousImageView;
	public FrameLayout nextFrame, previousFrame;
	public TextView noMediaText;

	public String logTag = DashboardFragment.class.getSimpleName();

	/**
	 * Items per page; it matches the six image slots, so every position calculation multiplies
	 * currentPage by this.
	 */
	public int pageSize = 6;
	/**
	 * Zero-based page index, moved by requestPage before any data is checked and moved back by the
	 * response handler when no new items arrive.
	 */
	public int currentPage = 0;
	/**
	 * Total item count reported by the server; zero means nothing has been loaded yet, which
	 * several branches treat as a first load.
	 */
	public int totalCount = 0;

	public LoadTask loadTask;
	public AlertHelper alertHelper = new AlertHelper();
	public ProgressBar progressBar01, progressBar02, progressBar03,
	progressBar04, progressBar05, progressBar06;

	public com.nostra13.universalimageloader.core.ImageLoader imageLoader;
	/**
	 * Default only. It is replaced by the screen-based size in onCreate().
	 */
	public int imageSize = 720;


	/**
	 * Every item fetched so far, in request order; item k of page p sits at p * pageSize + k.
	 */
	public ArrayList<ImageData> imageDataList = new ArrayList<ImageData>();

	/**
	 * Client of the latest request; requestPage replaces it for each request and cancels the
	 * previous one's requests first.
	 */
	public AsyncHttpClient httpClient;

	/**
	 * Cancels any request still running for this activity, with interruption allowed, so a late
	 * response does not reach a fragment that is gone.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {

			if (httpClient != null) {
				httpClient.cancelRequests(getActivity(), true);
				httpClient = null;
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Sizes images to the screen, gets the shared loader, then starts from an empty list and a
	 * zero total, stores that pair in the application object and reads it back before any view
	 * exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageSize = ShareUtils.getImageSizeForScreen(getActivity());
		initImageLoader();
		imageDataList.clear();
		saveImagesToApp(getActivity(), imageDataList, totalCount);
		loadImagesFromApp(getActivity());

	}

	/**
	 * Inflates the layout and wires it; any failure while binding is logged and the view is still
	 * returned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_dashboard, container,
				false);
		try {

			bindViews(view);

		} catch (Exception e) {
			Logger.logException(e);
		}
		return view;
	}

	/**
	 * Looks up every view, attaches the listeners and hides the progress bars and the no-media
	 * text; it ends by loading the current page when the network is up, or by showing a connection
	 * alert.
	 */
	public final void bindViews(View v) {

		pageText = (TextView) v.findViewById(R.id.txt_page);
		pageText.setVisibility(View.INVISIBLE);

		noMediaText = (TextView) v.findViewById(R.id.imgNoMedia);
		noMediaText.setBackgroundResource(R.drawable.bg_white);
		noMediaText.setText(R.string.no_service_available);
		noMediaText.setVisibility(View.GONE);

		nextImageView = (ImageView) v.findViewById(R.id.img_next);

		nextFrame = (FrameLayout) v.findViewById(R.id.frm_next);
		nextFrame.setOnClickListener(navClickListener);

		previousImageView = (ImageView) v.findViewById(R.id.img_previous);

		previousFrame = (FrameLayout) v.findViewById(R.id.frm_previous);
		previousFrame.setOnClickListener(navClickListener);


		imageView01 = (ImageView) v.findViewById(R.id.image01);
		imageView01.setOnClickListener(imageClickListener);

		imageView02 = (ImageView) v.findViewById(R.id.image02);
		imageView02.setOnClickListener(imageClickListener);

		imageView03 = (ImageView) v.findViewById(R.id.image03);
		imageView03.setOnClickListener(imageClickListener);

		imageView04 = (ImageView) v.findViewById(R.id.image04);
		imageView04.setOnClickListener(imageClickListener);

		imageView05 = (ImageView) v.findViewById(R.id.image05);
		imageView05.setOnClickListener(imageClickListener);

		imageView06 = (ImageView) v.findViewById(R.id.image06);
		imageView06.setOnClickListener(imageClickListener);

		progressBar01 = (ProgressBar) v.findViewById(R.id.progressBar01);
		progressBar01.setVisibility(View.GONE);

		progressBar02 = (ProgressBar) v.findViewById(R.id.progressBar02);
		progressBar02.setVisibility(View.GONE);

		progressBar03 = (ProgressBar) v.findViewById(R.id.progressBar03);
		progressBar03.setVisibility(View.GONE);
		progressBar04 = (ProgressBar) v.findViewById(R.id.progressBar04);
		progressBar04.setVisibility(View.GONE);
		progressBar05 = (ProgressBar) v.findViewById(R.id.progressBar05);
		progressBar05.setVisibility(View.GONE);
		progressBar06 = (ProgressBar) v.findViewById(R.id.progressBar06);
		progressBar06.setVisibility(View.GONE);

		highlightBothButtons();

		if (AppUtils.isNetworkAvailable(getActivity())) {
			// -2 keeps the current page and only loads it
			requestPage(-2);
		} else {
			alertHelper.showAlert(
					getActivity(),
					getString(R.string.connection_title),
					getString(R.string.connection_not_available));
		}

	}

	/**
	 * Keeps the library's shared ImageLoader instance in imageLoader; clearImages and
	 * loadPageImages need it to be set before they run.
	 */
	public final void initImageLoader() {
		try {

			imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

		} catch (Exception e) {
			Logger.logException(e);
		}

	}

	/**
	 * Shows the loader when flag is true and dismisses it otherwise; the LoadTask is created on
	 * first use and reused for later requests.
	 */
	public final void toggleLoader(boolean flag) {
		try {

			if (flag) {
				if (loadTask == null)
					loadTask = new LoadTask((Activity) getActivity());
				int bgColor = Color.parseColor("#0B9A8D");
				loadTask.setColor(bgColor);
				loadTask.run();
			} else {
				if (loadTask != null)
					loadTask.dismiss();
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Handles both arrow frames. It checks the network first, and when no total is known it
	 * fetches the first page instead of moving.
	 */
	public View.OnClickListener navClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!AppUtils.isNetworkAvailable(getActivity())) {
				alertHelper.showAlert(
						getActivity(),
						getString(R.string.connection_title),
						getString(R.string.connection_not_available));
				return;
			}
			// Zero total means no list has arrived yet, so either arrow simply restarts at page 0.
			if (totalCount == 0) {
				Logger.logDebug(logTag, "total page is " + totalCount);
				requestPage(0);
			} else {
				Logger.logDebug(logTag, "page number:" + (totalCount / pageSize));

				if (v == nextFrame) {
					// Next is refused once currentPage equals (totalCount - 1) / pageSize, the last
					// page index. For example, 14 items give 2 and 12 items give 1.
					if (currentPage == ((totalCount - 1) / pageSize)) {
						dimNextButton();
					} else {
						if(getActivity() instanceof DashboardActivity){
							DashboardActivity activity = (DashboardActivity) getActivity();
							if(activity!=null){
								// Only a DashboardActivity host can change pages. The highlights
								// and the request run inside the Callback given to processDirectAd.
								activity.processDirectAd(new Callback() {
									@Override
									public void execute() {
										highlightPreviousButton();
										highlightNextButton();
										requestPage(1);
									}
								});
							}
						}

					}
				} else if (v == previousFrame) {
					// Page 0 has no previous page, so the arrow is only dimmed and no request is
					// made.
					if (currentPage == 0) {
						dimPreviousButton();
					} else {
						if(getActivity() instanceof DashboardActivity){
							DashboardActivity activity = (DashboardActivity) getActivity();
							if(activity!=null){
								activity.processDirectAd(new Callback() {
									@Override
									public void execute() {
										highlightNextButton();
										highlightPreviousButton();
										requestPage(-1);
									}
								});


							}
						}


					}
				}
			}
		}
	};

	/**
	 * Opens the tapped image. The tag set by loadPageImages holds the item; slots left empty by
	 * clearImages have a null tag and only log.
	 */
	public View.OnClickListener imageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {


			ImageData imageData = (ImageData) v.getTag();
			if (imageData != null) {
				// Absolute position is the page start plus the slot offset; for example, slot four
				// on page 2 gives 2 * 6 + 3 = 15.
				int selectedPosition = (currentPage * pageSize);
				if (v == imageView02)
					selectedPosition = selectedPosition + 1;
				else if (v == imageView03)
					selectedPosition = selectedPosition + 2;
				else if (v == imageView04)
					selectedPosition = selectedPosition + 3;
				else if (v == imageView05)
					selectedPosition = selectedPosition + 4;
				else if (v == imageView06)
					selectedPosition = selectedPosition + 5;

				openImageCategory(imageData, selectedPosition);
			} else {
				Logger.logDebug(logTag, "No photo");
			}

		}
	};

	/**
	 * Serializes the item to JSON with Gson and passes it to the host with the position and the
	 * total as strings; nothing happens when the host is not a DashboardActivity.
	 */
	public final void openImageCategory(ImageData imageData, int selectedPosition) {
		try {
			com.google.gson.Gson parser = new com.google.gson.Gson();
			String jsonStr = parser.toJson(imageData);
			Logger.logDebug(logTag, "Category::"+jsonStr);
			if (getActivity() instanceof DashboardActivity) {
				DashboardActivity activity = (DashboardActivity) getActivity();
				if (activity != null) {
					activity.openImageDetails("" + selectedPosition, "" + totalCount,jsonStr);
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}

	}

	/**
	 * Tints both arrow icons with the active colour by multiplying it over the image, which
	 * bindViews uses as the starting state.
	 */
	public final void highlightBothButtons() {
		int color = Color.parseColor("#4DB6AC");

		nextImageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		previousImageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

	}

	public final void highlightNextButton() {
		int color = Color.parseColor("#4DB6AC");
		nextImageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}

	public final void highlightPreviousButton() {
		int color = Color.parseColor("#4DB6AC");
		previousImageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}

	/**
	 * Dim variants use the other colour to show that the arrow has nowhere to go; they are set
	 * again by the highlight methods before each move.
	 */
	public final void dimNextButton() {
		int color = Color.parseColor("#77777777");
		nextImageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}

	public final void dimPreviousButton() {
		int color = Color.parseColor("#77777777");
		previousImageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}

	/**
	 * Each slot has its own progress bar; these six setters are called from the image loading
	 * callbacks of the matching slot.
	 */
	public final void setProgressBar01Visible(boolean visible) {
		if (visible)
			progressBar01.setVisibility(View.VISIBLE);
		else
			progressBar01.setVisibility(View.GONE);
	}

	public final void setProgressBar02Visible(boolean visible) {
		if (visible)
			progressBar02.setVisibility(View.VISIBLE);
		else
			progressBar02.setVisibility(View.GONE);
	}

	public final void setProgressBar03Visible(boolean visible) {
		if (visible)
			progressBar03.setVisibility(View.VISIBLE);
		else
			progressBar03.setVisibility(View.GONE);
	}

	public final void setProgressBar04Visible(boolean visible) {
		if (visible) {
			progressBar04.setVisibility(View.VISIBLE);
		} else {
			progressBar04.setVisibility(View.GONE);
		}
	}

	public final void setProgressBar05Visible(boolean visible) {
		if (visible) {
			progressBar05.setVisibility(View.VISIBLE);
		} else {
			progressBar05.setVisibility(View.GONE);
		}
	}

	public final void setProgressBar06Visible(boolean visible) {
		if (visible) {
			progressBar06.setVisibility(View.VISIBLE);
		} else {
			progressBar06.setVisibility(View.GONE);
		}
	}

	/**
	 * Resets all six slots before a page is drawn: it sets the placeholder, clears the tag so taps
	 * on an unfilled slot do nothing, and cancels any pending load so a late result from the old
	 * page is not shown. All progress bars are hidden.
	 */
	public final void clearImages() {

		try {

			imageView01.invalidate();
			imageView01.setImageResource(R.drawable.home_bg);
			imageView01.setTag(null);
			imageLoader.cancelDisplayTask(imageView01);

			imageView02.invalidate();
			imageView02.setImageResource(R.drawable.home_bg);
			imageView02.setTag(null);
			imageLoader.cancelDisplayTask(imageView02);

			imageView03.invalidate();
			imageView03.setImageResource(R.drawable.home_bg);
			imageView03.setTag(null);
			imageLoader.cancelDisplayTask(imageView03);

			imageView04.invalidate();
			imageView04.setImageResource(R.drawable.home_bg);
			imageView04.setTag(null);
			imageLoader.cancelDisplayTask(imageView04);

			imageView05.invalidate();
			imageView05.setImageResource(R.drawable.home_bg);
			imageView05.setTag(null);
			imageLoader.cancelDisplayTask(imageView05);

			imageView06.invalidate();
			imageView06.setImageResource(R.drawable.home_bg);
			imageView06.setTag(null);
			imageLoader.cancelDisplayTask(imageView06);


			setProgressBar01Visible(false);
			setProgressBar02Visible(false);
			setProgressBar03Visible(false);
			setProgressBar04Visible(false);
			setProgressBar05Visible(false);
			setProgressBar06Visible(false);

		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Dims the arrows that cannot move from the current page. Page 0 dims previous and a zero
	 * total dims next. Otherwise the page count is the ceiling of totalCount / pageSize: 14 items
	 * give 2 full pages plus 1, so 3 pages, and page 2 is the last, which dims next.
	 */
	public final void updatePageButtons() {
		if (currentPage == 0) {
			dimPreviousButton();
		}
		if (totalCount == 0)
			dimNextButton();
		if (currentPage != 0 && totalCount != 0) {


			int full_page = (totalCount / pageSize);
			int remain_page = (totalCount % pageSize);
			int total_page = remain_page > 0 ? full_page + 1 : full_page;
			Logger.logDebug("initNextPrevious", "full_page:" + full_page);
			Logger.logDebug("initNextPrevious", "remain_page:" + remain_page);
			Logger.logDebug("initNextPrevious", "page:" + currentPage);
			Logger.logDebug("initNextPrevious", "total_page:" + total_page);
			Logger.logDebug("initNextPrevious",
					" (imageData.size()):" + imageDataList.size());
			if (currentPage < total_page) {
				Logger.logDebug("initNextPrevious", "(page < total_page)");
				if ((currentPage + 1) == total_page) {
					Logger.logDebug("initNextPrevious", "((page + 1) == total_page)");
					dimNextButton();
				}
			} else {
				// Past the last page, next is dimmed and currentPage steps back by one.
				Logger.logDebug("initNextPrevious", "(page < total_page) else");
				dimNextButton();
				currentPage = currentPage - 1;

			}
		}
	}

	/**
	 * Draws the current page from imageDataList and shows a message when the list is empty. The
	 * page label is one-based.
	 */
	@SuppressLint("SetTextI18n")
	public final void loadPageImages() {

		int size = imageDataList.size();
		if (size > 0) {
			pageText.setText("" + (currentPage + 1));
			pageText.setVisibility(View.VISIBLE);
			// Slot k shows item startPosition + k only when the list is long enough; with 14 items
			// on page 2 the start is 12, so slots one and two are filled and the rest keep the
			// placeholder from clearImages.
			int startPosition = (currentPage * pageSize);

			updatePageButtons();
			// Tag first, then start the load, so a tap during loading already finds the item.
			if (imageDataList.size() > startPosition) {
				imageView01.setTag(imageDataList.get(startPosition));
				imageLoader.displayImage(
						ImageUrls.getImageUrl(imageDataList.get(startPosition), imageSize,
								false), imageView01, new ImageLoadingListener() {

							// Progress bar is shown from start until the load completes, fails or
							// is cancelled.
							@Override
							public void onLoadingStarted(String imageUri, View view) {

								setProgressBar01Visible(true);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								setProgressBar01Visible(false);
							}

							// On failure the same URL is requested once more without a listener,
							// so this retry cannot trigger another retry and does not show the
							// progress bar.
							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {
								setProgressBar01Visible(false);
								imageLoader.displayImage(ImageUrls.getImageUrl(
										imageDataList.get(startPosition),
										imageSize, false), imageView01);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								setProgressBar01Visible(false);
							}

						});
			}
			if (imageDataList.size() > (startPosition + 1)) {

				imageView02.setTag(imageDataList.get(startPosition + 1));
				imageLoader.displayImage(
						ImageUrls.getImageUrl(imageDataList.get(startPosition + 1),
								imageSize, false), imageView02,
								new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {
								setProgressBar02Visible(true);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								setProgressBar02Visible(false);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {

								setProgressBar02Visible(false);
								imageLoader.displayImage(ImageUrls.getImageUrl(
										imageDataList.get(startPosition + 1),
										imageSize, false), imageView02);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								setProgressBar02Visible(false);

							}

						});

			}
			if (imageDataList.size() > (startPosition + 2)) {

				imageView03.setTag(imageDataList.get(startPosition + 2));
				imageLoader.displayImage(
						ImageUrls.getImageUrl(imageDataList.get(startPosition + 2),
								imageSize, false), imageView03,
								new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {
								setProgressBar03Visible(true);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								setProgressBar03Visible(false);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {

								setProgressBar03Visible(false);
								imageLoader.displayImage(ImageUrls.getImageUrl(
										imageDataList.get(startPosition + 2),
										imageSize, false), imageView03);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								setProgressBar03Visible(false);

							}

						});
			}
			if (imageDataList.size() > (startPosition + 3)) {
				imageView04.setTag(imageDataList.get(startPosition + 3));
				imageLoader.displayImage(
						ImageUrls.getImageUrl(imageDataList.get(startPosition + 3),
								imageSize, false), imageView04,
								new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {
								setProgressBar04Visible(true);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								setProgressBar04Visible(false);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {

								setProgressBar04Visible(false);
								imageLoader.displayImage(ImageUrls.getImageUrl(
										imageDataList.get(startPosition + 3),
										imageSize, false), imageView04);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								setProgressBar04Visible(false);

							}

						});
			}
			if (imageDataList.size() > (startPosition + 4)) {
				imageView05.setTag(imageDataList.get(startPosition + 4));
				imageLoader.displayImage(
						ImageUrls.getImageUrl(imageDataList.get(startPosition + 4),
								imageSize, false), imageView05,
								new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {
								setProgressBar05Visible(true);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								setProgressBar05Visible(false);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {

								setProgressBar05Visible(false);
								imageLoader.displayImage(ImageUrls.getImageUrl(
										imageDataList.get(startPosition + 4),
										imageSize, false), imageView05);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								setProgressBar05Visible(false);

							}

						});
			}
			if (imageDataList.size() > (startPosition + 5)) {
				imageView06.setTag(imageDataList.get(startPosition + 5));
				imageLoader.displayImage(
						ImageUrls.getImageUrl(imageDataList.get(startPosition + 5),
								imageSize, false), imageView06,
								new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {
								setProgressBar06Visible(true);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								setProgressBar06Visible(false);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {

								setProgressBar06Visible(false);
								imageLoader.displayImage(ImageUrls.getImageUrl(
										imageDataList.get(startPosition + 5),
										imageSize, false), imageView06);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								setProgressBar06Visible(false);

							}

						});
			}

		} else {

			alertHelper.showMessage(getActivity(), getString(R.string.No_images_found));
		}
	}

	/**
	 * Moves to a page and shows it. Argument 1 goes forward, -1 goes back, 0 resets to page 0, and
	 * any other value keeps the page. The page is changed before the data check, so the response
	 * handler must undo the change when no items arrive.
	 */
	public final void requestPage(int pageNumber) {

		if (AppUtils.isNetworkAvailable(getActivity())) {

			boolean isRequestCall = false;

			try {

				if (pageNumber == 1)
					currentPage++;
				else if (pageNumber == -1)
					currentPage--;
				else if (pageNumber == 0)
					currentPage = 0;

				// Index one past the last item of the page; page 1 needs 12 items held to draw
				// without a request.
				int get_upto = ((currentPage * pageSize) + pageSize);
				if (imageDataList.size() >= get_upto) {


					clearImages();


					loadPageImages();
				} else if (totalCount != 0
						&& (totalCount == imageDataList.size())) {

					clearImages();


					loadPageImages();
				} else {
					// No page moved and no total known means the first load, so a request is
					// always made.
					if ((currentPage == 0) && (totalCount == 0)) {

						isRequestCall = true;
					} else {
						// Same ceiling page count as updatePageButtons: 13 items give 2 full pages
						// and a remainder of 1, so 3 pages.
						int full_page = (totalCount / pageSize);
						int remain_page = (totalCount % pageSize);
						int total_page = remain_page > 0 ? full_page + 1
								: full_page;
						Logger.logDebug(logTag, "full_page:" + full_page);
						Logger.logDebug(logTag, "remain_page:" + remain_page);
						Logger.logDebug(logTag, "page:" + currentPage);
						Logger.logDebug(logTag, "total_page:" + total_page);



						if (currentPage < total_page) {

							Logger.logDebug(logTag, "(page < total_page)");
							if ((currentPage + 1) == total_page) {

								Logger.logDebug(logTag,
										"((page + 1) == total_page)");
								dimNextButton();


							}
							// A page inside the range that is not yet held is fetched; on the last
							// page next is dimmed first.
							isRequestCall = true;
						} else {

							Logger.logDebug(logTag, "(page < total_page) else");


							// Beyond the last page nothing is fetched; next is dimmed and the page
							// moves back.
							dimNextButton();
							currentPage = currentPage - 1;


						}

					}
					Logger.logDebug(logTag, "isRequestCall:" + isRequestCall);
					if (isRequestCall) {
						// Offset sent to the server is the first absolute index of the page, so
						// page 2 asks from 12 onward and the reply is appended after the items
						// already held.
						RequestParams params = ImageUrls.getImageListParams(getActivity(),
								ShareUtils.getCategoryId(getActivity()),
								String.valueOf((pageSize * currentPage)));

						if (httpClient != null) {
							httpClient.cancelRequests(getActivity(), true);

						}
						// New client on each request, with the library's default ports for http
						// (80) and https (443), and without the library's fix for missing
						// responses.
						httpClient = new AsyncHttpClient(false, 80, 443);
						AppUtils.configureClient(getActivity(), httpClient, true);
						httpClient.post(getActivity(), ImageUrls.getImageListUrl(),
								params, new ImageResponseHandler(pageNumber));
					}
				}
			} catch (Exception e) {
				Logger.logException(e);
			}
		} else {
			alertHelper.showAlert(
					getActivity(),
					getString(R.string.connection_title),
					getString(R.string.connection_not_available));
		}
	}


	 /**
	  * Handles one list request. direction is the argument given to requestPage, so the page move
	  * it made can be undone when the request brings no new items.
	  */
	 public class ImageResponseHandler extends AsyncHttpResponseHandler {
	        public int direction = 0;

	        public ImageResponseHandler(int direction) {
	            this.direction = direction;
	        }

	        /**
	         * Loader is shown for the whole request and dismissed in onFinish, after success or
	         * failure.
	         */
	        @Override
	        public void onStart() {

	            super.onStart();
	            toggleLoader(true);
	        }

	        @Override
	        public void onFinish() {
	            super.onFinish();
	            toggleLoader(false);
	        }

	        /**
	         * Decodes the body as text using the charset name held in a string resource and parses
	         * it into a Category. Status codes 0 and 3 show the no-media text and undo the page
	         * move. Codes 1 and 2 with a non-empty list append the items. Anything else shows a
	         * message and keeps the page. Exceptions are only logged.
	         */
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

	            try {

	                String responseJson = new String(responseBody, getString(R.string.lbl_utf8));
	                if (responseJson.length() > 0) {
	                    Logger.logDebug(logTag, "getImages response:" + responseJson);
	                    Type listType = new com.google.gson.reflect.TypeToken<Category>() {
	                    }.getType();
	                    Category category = (Category) new com.google.gson.Gson().fromJson(responseJson, listType);

	                    if (category != null && (category.statuscode == 0)) {

	                        if (View.GONE == noMediaText.getVisibility()) {
	                            noMediaText.setVisibility(View.VISIBLE);
	                        }
	                        // undo the page change made before the request
	                        if (direction == 1) {
	                            currentPage--;
	                        } else if (direction == -1) {
	                            currentPage++;
	                        } else if (direction == 0) {
	                            currentPage = 0;
	                        }
	                    } else if (category != null && (category.statuscode == 3)) {

	                        if (View.GONE == noMediaText.getVisibility()) {
	                            noMediaText.setVisibility(View.VISIBLE);
	                        }
	                        if (direction == 1) {
	                            currentPage--;
	                        } else if (direction == -1) {
	                            currentPage++;
	                        } else if (direction == 0) {
	                            currentPage = 0;
	                        }
	                    } else if (category != null
	                            && ((category.statuscode == 1) || (category.statuscode == 2))
	                            && category.imageData != null && !category.imageData.isEmpty()) {

	                        // Items arrived, so the no-media text is hidden and the reported total
	                        // replaces the stored one.
	                        if (View.VISIBLE == noMediaText.getVisibility())
	                            noMediaText.setVisibility(View.GONE);
	                        totalCount = Integer.valueOf(category.total_count);
	                        // New items are appended rather than replacing the list, since the
	                        // request offset asked only for the items after those already held.
	                        imageDataList.addAll(category.imageData);
	                        // Updated list and total are stored in the application object and read
	                        // back before drawing, so other screens see the same data.
	                        saveImagesToApp(getActivity(), imageDataList, totalCount);
	                        loadImagesFromApp(getActivity());

	                        // Placeholders are restored before drawing because the new page may
	                        // fill fewer than six slots.
	                        clearImages();


	                        loadPageImages();
	                    } else {

	                        if (View.VISIBLE == noMediaText.getVisibility())
	                            noMediaText.setVisibility(View.GONE);
	                        alertHelper.showMessage(getActivity(),
	                                getString(R.string.No_images_found));
	                    }
	                } else {

	                    alertHelper.showMessage(getActivity(), getString(R.string.No_images_found));
	                }
	            } catch (Exception e) {
	                Logger.logException(e);
	            }
	        }

	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	            try {
	                // Logs, hides the loader and undoes the page change made before the request;
	                // onFinish dismisses the loader as well.
	                Logger.logDebug(logTag, "error:" + error.getMessage());
	                toggleLoader(false);
	                if (direction == 1) {
	                    currentPage--;
	                } else if (direction == -1) {
	                    currentPage++;
	                } else if (direction == 0) {
	                    currentPage = 0;
	                }
	            } catch (Exception e) {
	                Logger.logException(e);
	            }
	        }
	    }


	/**
	 * Stores the list and the total in the application object; a context whose application is not
	 * a MyApplication only causes a logged exception.
	 */
	public final void saveImagesToApp(Context ctx,
			ArrayList<ImageData> imageDataList, int totalCount) {
		try {
			MyApplication ga = (MyApplication) ctx.getApplicationContext();
			ga.setGalleryImages(imageDataList);
			ga.setTotalCount(totalCount);

		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Replaces imageDataList and totalCount with what the application object holds; failures are
	 * logged and may leave the list empty.
	 */
	public void loadImagesFromApp(Context ctx) {
		try {
			MyApplication ga = (MyApplication) ctx.getApplicationContext();
			imageDataList.clear();
			imageDataList.addAll(ga.getGalleryImages());
			totalCount = ga.getTotalCount();

		} catch (Exception e) {
			Logger.logException(e);
		}
	}
}
