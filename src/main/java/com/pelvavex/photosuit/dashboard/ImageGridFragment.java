/*
 * Shows images saved by the app in a paged grid of six fixed slots, with next and previous buttons
 * and a page number. loadImages fills imageData from storage on the handler, then calls
 * changePage, which moves currentPage, clears every slot and asks loadPageImages to bind one page
 * through the Universal Image Loader. Tapping a filled slot sends that item, as JSON, and its
 * overall index to MyGalleryActivity. The fields currentPage, totalImages and imageData are shared
 * by every method and keep the paging state. onCreate has to run before the view is built, so that
 * imageLoader exists before the first page is drawn.
 */
package com.pelvavex.photosuit.dashboard;

import android.annotation.SuppressLint;
import android.content.Context;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.objects.ImageData;
import com.app.wallpaper.LocalBaseActivity;
import com.app.wallpaper.MyGalleryActivity;
import com.pelvavex.fashion.designer.suits.shalwar.kameez.R;
import com.pelvavex.photosuit.dialogs.AlertHelper;
import com.pelvavex.photosuit.helpers.AppUtils;
import com.pelvavex.photosuit.helpers.Logger;
import com.pelvavex.photosuit.helpers.ShareUtils;
import com.pelvavex.photosuit.api.ImageUrls;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pelvavex.photosuit.progress.LoadTask;

import java.util.ArrayList;

public class ImageGridFragment extends Fragment {

    public TextView noMediaText, pageText;
    public ImageView firstImage, secondImage, thirdImage, fourthImage, fifthImage, sixthImage, nextIcon, previousIcon;
    public ProgressBar progressBar1, progressBar2, progressBar3, progressBar4, progressBar5, progressBar6;
    public FrameLayout nextButton, previousButton;
    /**
     * Tag used for every debug and exception log line from this fragment.
     */
    public String logTag = ImageGridFragment.class.getSimpleName();
    public AlertHelper alertHelper = new AlertHelper();
    /**
     * Set in onCreate by initImageLoader; resetImageViews and loadPageImages use it, so it must be
     * set before bindViews starts the first load.
     */
    public com.nostra13.universalimageloader.core.ImageLoader imageLoader;
    /**
     * Default thumbnail size; onCreate replaces it with a value for the screen before any URL is
     * built.
     */
    public int thumbnailSize = 720;
    /**
     * loadImages posts its storage scan here, so that scan runs after setLoadTaskRunning(true) has
     * returned.
     */
    public Handler handler = new Handler();

    /**
     * Saved images for the whole gallery, not one page; loadImages clears and refills it, and
     * slots read from it by currentPage * pageSize plus the slot index.
     */
    public ArrayList<ImageData> imageData = new ArrayList<>();
    /**
     * Created on first use by setLoadTaskRunning and reused after that.
     */
    public LoadTask loadTask;

    /*
     * EVENT LISTENERS
     */

    // Image click listener

    public View.OnClickListener imageClickListener = new View.OnClickListener() {

        // Works out which image in the full list was tapped and reports it; a slot with no tag is
        // only logged.
        @Override
        public void onClick(View view) {

            // The tag is set only by loadPageImages and cleared by resetImageViews, so a null tag
            // means the slot is empty on this page.
            ImageData imageIndex = (ImageData) view.getTag();

            if (imageIndex != null) {

                // Index of the first slot on this page; the chain below adds the slot's place. For
                // example, on page 2 the fourth image gives 2 * 6 + 3 = 15, and the first image
                // adds nothing.
                int position = currentPage * pageSize;

                if (view == secondImage) {
                    position += 1;
                } else if (view == thirdImage) {
                    position += 2;
                } else if (view == fourthImage) {
                    position += 3;
                } else if (view == fifthImage) {
                    position += 4;
                } else if (view == sixthImage) {
                    position += 5;
                }

                reportImageCategory(imageIndex, position);

            } else {
                Logger.logDebug(logTag, "No photo");
            }

        }
    };

    // Next and previous button click listener

    public View.OnClickListener pageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Page buttons do nothing but show an alert while the network is down, and currentPage
            // is not changed.
            boolean networkAvailable = AppUtils.isNetworkAvailable(getActivity());
            if (!networkAvailable) {
                alertHelper.showAlert(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available));
                return;
            }
            if (v == nextButton) {
                showNextPage();
            } else if (v == previousButton) {
                showPreviousPage();
            }

        }
    };

    /**
     * Matches the six image slots; each page fills at most this many, so the value and the slot
     * count have to change together.
     */
    public int pageSize = 6;
    /**
     * Zero-based page index; pageText shows it plus one.
     */
    public int currentPage = 0;
    /**
     * Set from imageData.size() by loadImages and again by loadPageImages; the paging checks
     * divide it by pageSize.
     */
    public int totalImages = 0;

    /*
     * CUSTOM METHODS
     */

    public final void showPreviousPage() {
        // With no images known, any tap goes back to page 0 through changePage(0) instead of
        // stepping.
        if (totalImages != 0) {
            // Already on the first page, so the button is only dimmed.
            if (currentPage == 0) {
                dimPreviousButton();
            } else {
                // The tinting and the step back happen only inside the callback handed to
                // processDirectAd; outside MyGalleryActivity the tap has no effect.
                if (getActivity() instanceof MyGalleryActivity) {
                    LocalBaseActivity activity = (MyGalleryActivity) getActivity();
                    if (activity != null)
                        activity.processDirectAd(() -> {
                            tintNextButton();
                            tintPreviousButton();
                            changePage(-1);
                        });
                }
            }
        } else {
            Logger.logDebug(logTag, "total page is " + totalImages);
            // Resets to page 0, which with no images shows the no-media text.
            changePage(0);
        }

    }

    /**
     * Gives both arrow icons the active tint with MULTIPLY; the dim helpers later override each
     * one on its own.
     */
    public final void tintNavigationButtons() {
        int color = Color.parseColor("#4DB6AC");
        nextIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        previousIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Shows the no-media text when the list is empty and hides it otherwise, changing visibility
     * only if it differs.
     */
    public final void updateNoMediaVisibility() {
        Logger.logDebug(logTag, "imageData:" + imageData.size());
        if (imageData != null && imageData.isEmpty()) {
            if (noMediaText.getVisibility() == View.GONE)
                noMediaText.setVisibility(View.VISIBLE);
        } else {
            if (noMediaText.getVisibility() == View.VISIBLE)
                noMediaText.setVisibility(View.GONE);
        }

    }

    /**
     * Clears all six slots before a new page is bound: placeholder image, null tag, and any
     * pending load cancelled. Slots past the end of the list on the last page keep this state. Any
     * exception is logged and swallowed.
     */
    public final void resetImageViews() {

        try {
            firstImage.invalidate();
            firstImage.setImageResource(R.drawable.home_bg);
            firstImage.setTag(null);

            // Cancels a load still running for this view, so an image from the page being left
            // cannot later land in the slot.
            imageLoader.cancelDisplayTask(firstImage);

            secondImage.invalidate();
            secondImage.setImageResource(R.drawable.home_bg);
            secondImage.setTag(null);

            imageLoader.cancelDisplayTask(secondImage);

            thirdImage.invalidate();
            thirdImage.setImageResource(R.drawable.home_bg);
            thirdImage.setTag(null);

            imageLoader.cancelDisplayTask(thirdImage);

            fourthImage.invalidate();
            fourthImage.setImageResource(R.drawable.home_bg);
            fourthImage.setTag(null);

            imageLoader.cancelDisplayTask(fourthImage);

            fifthImage.invalidate();
            fifthImage.setImageResource(R.drawable.home_bg);
            fifthImage.setTag(null);

            imageLoader.cancelDisplayTask(fifthImage);

            sixthImage.invalidate();
            sixthImage.setImageResource(R.drawable.home_bg);
            sixthImage.setTag(null);

            imageLoader.cancelDisplayTask(sixthImage);

            // Hides every spinner, since cancelled loads may not have hidden theirs yet.
            setProgressBar1Visible(false);
            setProgressBar2Visible(false);
            setProgressBar3Visible(false);
            setProgressBar4Visible(false);
            setProgressBar5Visible(false);
            setProgressBar6Visible(false);

        } catch (Exception e) {
            Logger.logException(e);
        }

    }

    /**
     * Tints the next icon with the dim color to show there is no further page; it still takes
     * clicks.
     */
    public final void dimNextButton() {
        int color = Color.parseColor("#77777777");
        nextIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    public final void dimPreviousButton() {
        int color = Color.parseColor("#77777777");
        previousIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Binds the images of currentPage into the slots, starting at currentPage * pageSize. With an
     * empty list it only shows a message and binds nothing.
     */
    @SuppressLint("SetTextI18n")
    public final void loadPageImages() {
        // Size read once here; each slot check below reads the list again.
        final int result = imageData.size();
        if (result > 0) {
            // Keeps totalImages in line with the list before updateNavigation compares against it.
            totalImages = result;
            Logger.logDebug(logTag, "total images :" + totalImages);
            // Page shown to the user is one-based.
            pageText.setText("" + (currentPage + 1));
            pageText.setVisibility(View.VISIBLE);
            // With 13 images, page 2 gives offset 12, so only the first slot passes its size check
            // and slots two to six stay empty.
            int offset = currentPage * pageSize;
            updateNavigation();

            // image 01
            if (imageData.size() > offset) {
                // The tag carries the ImageData for imageClickListener.
                firstImage.setTag(imageData.get(offset));
                imageLoader.displayImage(ImageUrls.getImageUrl(imageData.get(offset), thumbnailSize, true), firstImage,
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                setProgressBar1Visible(true);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                setProgressBar1Visible(false);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                setProgressBar1Visible(false);
                                // On failure the same URL is requested once more with no listener,
                                // so this retry does not show the spinner.
                                imageLoader.displayImage(ImageUrls.getImageUrl(imageData.get(offset), thumbnailSize, true), firstImage);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                setProgressBar1Visible(false);
                            }
                        });
            }
            // image 02
            if (imageData.size() > offset + 1) {
                secondImage.setTag(imageData.get(offset + 1));
                imageLoader.displayImage(ImageUrls.getImageUrl(imageData.get(offset + 1), thumbnailSize, true), secondImage,
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                setProgressBar2Visible(true);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                setProgressBar2Visible(false);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                setProgressBar2Visible(false);
                                imageLoader.displayImage(ImageUrls.getImageUrl(imageData.get(offset + 1), thumbnailSize, true), secondImage);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                setProgressBar2Visible(false);
                            }
                        });
            }

            // image 03
            if (imageData.size() > offset + 2) {
                thirdImage.setTag(imageData.get(offset + 2));
                imageLoader.displayImage(ImageUrls.getImageUrl(imageData.get(offset + 2), thumbnailSize, true), thirdImage,
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                setProgressBar3Visible(true);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                setProgressBar3Visible(false);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                setProgressBar3Visible(false);
                                imageLoader.displayImage(ImageUrls.getImageUrl(imageData.get(offset + 2), thumbnailSize, true), thirdImage);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                setProgressBar3Visible(false);
                            }
                        });
            }

            // image 04
            if (imageData.size() > offset + 3) {
                fourthImage.setTag(imageData.get(offset + 3));
                imageLoader.displayImage(ImageUrls.getImageUrl(imageData.get(offset + 3), thumbnailSize, true), fourthImage,
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                setProgressBar4Visible(true);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                setProgressBar4Visible(false);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                setProgressBar4Visible(false);
                                imageLoader.displayImage(ImageUrls.getImageUrl(imageData.get(offset + 3), thumbnailSize, true), fourthImage);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                setProgressBar4Visible(false);
                            }
                        });
            }

            // image 05
            if (imageData.size() > offset + 4) {
                fifthImage.setTag(imageData.get(offset + 4));
                imageLoader.displayImage(ImageUrls.getImageUrl(imageData.get(offset + 4), thumbnailSize, true), fifthImage,
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                setProgressBar5Visible(true);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                setProgressBar5Visible(false);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                setProgressBar5Visible(false);
                                imageLoader.displayImage(ImageUrls.getImageUrl(imageData.get(offset + 4), thumbnailSize, true), fifthImage);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                setProgressBar5Visible(false);
                            }
                        });
            }

            // image 06
            if (imageData.size() > offset + 5) {
                sixthImage.setTag(imageData.get(offset + 5));
                imageLoader.displayImage(ImageUrls.getImageUrl(imageData.get(offset + 5), thumbnailSize, true), sixthImage,
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                setProgressBar6Visible(true);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                setProgressBar6Visible(false);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                setProgressBar6Visible(false);
                                imageLoader.displayImage(ImageUrls.getImageUrl(imageData.get(offset + 5), thumbnailSize, true), sixthImage);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                setProgressBar6Visible(false);
                            }
                        });
            }
        } else {
            // An empty list gives only a message; slots and page text stay as they were.
            alertHelper.showMessage(getActivity(), getString(R.string.No_images_found));
        }
    }

    public final void tintNextButton() {
        int color = Color.parseColor("#4DB6AC");
        nextIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    public final void tintPreviousButton() {
        int color = Color.parseColor("#4DB6AC");
        previousIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Takes the loader's shared instance; if this throws, the error is logged and imageLoader
     * stays null.
     */
    public final void initImageLoader() {
        try {
            imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Dims next when currentPage equals totalImages / pageSize (13 images on page 2: 13 / 6 = 2)
     * and dims previous on page 0. Nothing is tinted back here.
     */
    public final void updateNavigation() {
        if (currentPage == (totalImages / pageSize)) {
            dimNextButton();
        }
        if (currentPage == 0) {
            dimPreviousButton();
        }
    }

    /**
     * Moves one page forward unless this is already the last page. With no images known it resets
     * to page 0 instead.
     */
    public final void showNextPage() {
        if (totalImages != 0) {
            Logger.logDebug(logTag, "page number:" + totalImages / pageSize);
            // Integer division: with 13 images the last page index is 2.
            if (currentPage == totalImages / pageSize) {
                dimNextButton();
            } else if (imageData.size() == (currentPage + 1) * pageSize) {
                dimNextButton();
            } else {
                // As in showPreviousPage, the step only happens in the callback given to
                // processDirectAd.
                if (getActivity() instanceof MyGalleryActivity) {
                    LocalBaseActivity activity = (MyGalleryActivity) getActivity();
                    if (activity != null)
                        activity.processDirectAd(() -> {
                            tintNextButton();
                            tintPreviousButton();
                            changePage(1);
                        });
                }

            }
        } else {
            Logger.logDebug(logTag, "total page is " + totalImages);
            changePage(0);
        }
    }

    /**
     * Each slot has its own spinner setter, and slot n's listener calls setter n. Hidden spinners
     * use GONE.
     */
    public final void setProgressBar1Visible(boolean visible) {
        if (visible) {
            progressBar1.setVisibility(View.VISIBLE);
        } else {
            progressBar1.setVisibility(View.GONE);
        }

    }

    public final void setProgressBar2Visible(boolean visible) {
        if (visible) {
            progressBar2.setVisibility(View.VISIBLE);
        } else {
            progressBar2.setVisibility(View.GONE);
        }

    }

    public final void setProgressBar3Visible(boolean visible) {
        if (visible) {
            progressBar3.setVisibility(View.VISIBLE);
        } else {
            progressBar3.setVisibility(View.GONE);
        }

    }

    public final void setProgressBar4Visible(boolean visible) {
        if (visible) {
            progressBar4.setVisibility(View.VISIBLE);
        } else {
            progressBar4.setVisibility(View.GONE);
        }

    }

    public final void setProgressBar5Visible(boolean visible) {
        if (visible) {
            progressBar5.setVisibility(View.VISIBLE);
        } else {
            progressBar5.setVisibility(View.GONE);
        }

    }

    public final void setProgressBar6Visible(boolean visible) {
        if (visible) {
            progressBar6.setVisibility(View.VISIBLE);
        } else {
            progressBar6.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the LoadTask when running is true and dismisses it when false, creating it on first
     * show. Errors are logged and never thrown.
     */
    public final void setLoadTaskRunning(boolean running) {
        try {
            if (running) {
                // LoadTask is built from the current activity, so it needs the fragment to be
                // attached the first time.
                if (loadTask == null) {
                    loadTask = new LoadTask(getActivity());
                }
                loadTask.run();
            } else {
                if (loadTask != null) {
                    // Dismiss before any show does nothing, since the task is still null.
                    loadTask.dismiss();
                }
            }
        } catch (Exception e) {
            try {
                Logger.logException(e);
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }

    /**
     * Finds every view by id, attaches the two shared click listeners and hides the spinners and
     * no-media text. Then it starts the first load. Any missing id raises an exception, which
     * onCreateView logs.
     */
    public final void bindViews(View layout) {
        noMediaText = (TextView) layout.findViewById(R.id.imgNoMedia);
        noMediaText.setBackgroundResource(R.drawable.bg_white);
        noMediaText.setText(R.string.no_download);
        noMediaText.setVisibility(View.GONE);

        pageText = (TextView) layout.findViewById(R.id.txt_page);
        pageText.setVisibility(View.INVISIBLE);

        nextIcon = (ImageView) layout.findViewById(R.id.img_next);
        nextButton = (FrameLayout) layout.findViewById(R.id.frm_next);
        nextButton.setOnClickListener(pageClickListener);
        previousIcon = (ImageView) layout.findViewById(R.id.img_previous);
        previousButton = (FrameLayout) layout.findViewById(R.id.frm_previous);
        previousButton.setOnClickListener(pageClickListener);

        firstImage = (ImageView) layout.findViewById(R.id.image01);
        firstImage.setOnClickListener(imageClickListener);
        secondImage = (ImageView) layout.findViewById(R.id.image02);
        secondImage.setOnClickListener(imageClickListener);
        thirdImage = (ImageView) layout.findViewById(R.id.image03);
        thirdImage.setOnClickListener(imageClickListener);
        fourthImage = (ImageView) layout.findViewById(R.id.image04);
        fourthImage.setOnClickListener(imageClickListener);
        fifthImage = (ImageView) layout.findViewById(R.id.image05);
        fifthImage.setOnClickListener(imageClickListener);
        sixthImage = (ImageView) layout.findViewById(R.id.image06);
        sixthImage.setOnClickListener(imageClickListener);

        progressBar1 = (ProgressBar) layout.findViewById(R.id.progressBar01);
        progressBar1.setVisibility(View.GONE);
        progressBar2 = (ProgressBar) layout.findViewById(R.id.progressBar02);
        progressBar2.setVisibility(View.GONE);
        progressBar3 = (ProgressBar) layout.findViewById(R.id.progressBar03);
        progressBar3.setVisibility(View.GONE);
        progressBar4 = (ProgressBar) layout.findViewById(R.id.progressBar04);
        progressBar4.setVisibility(View.GONE);
        progressBar5 = (ProgressBar) layout.findViewById(R.id.progressBar05);
        progressBar5.setVisibility(View.GONE);
        progressBar6 = (ProgressBar) layout.findViewById(R.id.progressBar06);
        progressBar6.setVisibility(View.GONE);

        // Tint navigation buttons
        tintNavigationButtons();
        // -2 matches none of changePage's cases, so currentPage keeps its value (0 on first
        // creation) and only the list is reloaded.
        loadImages(-2);
    }

    /**
     * Runs before onCreateView, so thumbnailSize and imageLoader are ready before bindViews starts
     * the first load.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Replaces the 720 default with a size picked for this screen.
        thumbnailSize = ShareUtils.getImageSizeForScreen((Context) getActivity());
        initImageLoader();
    }

    /**
     * Reloads imageData from storage and shows the page that changePage picks for the given code.
     * The progress task stays up until the posted work has run.
     */
    public void loadImages(int page) {

        setLoadTaskRunning(true);
        // Queued on the handler instead of run inline, so the progress task is shown before the
        // scan starts.
        handler.post(() -> {
            /*
             * CLEARING PREVIOUS IMAGES
             */
            imageData.clear();
            // Images are loaded only inside MyGalleryActivity, and only with storage permission;
            // otherwise the cleared list stays empty.
            if (getActivity() instanceof MyGalleryActivity) {
                LocalBaseActivity baseActivity = (MyGalleryActivity) getActivity();
                if (baseActivity != null && baseActivity.hasStoragePermission()) {

                    String path = AppUtils.ensurePictureDirectory(getActivity(), false);

                    // Saved images are read only if ensurePictureDirectory gives a non-empty path.
                    if (path != null && path.length() != 0) {
                        imageData.addAll(AppUtils.loadSavedImages());
                    }
                }
            }
            // The count is set before changePage, which uses it to work out the page total.
            totalImages = imageData.size();
            setLoadTaskRunning(false);
            // Runs before updateNoMediaVisibility, so the no-media text matches the list that was
            // just loaded.
            changePage(page);
            updateNoMediaVisibility();
        });
    }

    /**
     * Page codes: 1 forward, -1 back, 0 first page, 2 keep the current page unless the list has
     * shrunk below it; any other value keeps currentPage. Then it works out the page count,
     * redraws the slots and dims buttons at either end.
     */
    public final void changePage(int page) {


        // Without network it alerts and returns before currentPage or the slots change, including
        // when called from loadImages.
        boolean networkAvailable = AppUtils.isNetworkAvailable(getActivity());
        if (!networkAvailable) {
            alertHelper.showAlert(getActivity(), getString(R.string.connection_title),
                    getString(R.string.connection_not_available));
            return;
        }

        try {
            if (page == 1) {
                currentPage += 1;
            } else if (page == -1) {
                currentPage -= 1;
            } else if (page == 0) {
                currentPage = 0;
            } else if (page == 2) {
                // With 6 images on page 1 the offset is 6, not below 6, so the page is now empty
                // and showPreviousPage moves back.
                if (imageData.size() > 0) {
                    int current_page = currentPage * pageSize;
                    if (!(imageData.size() > current_page)) {
                        Logger.logDebug("getImages", "Need previous click");
                        showPreviousPage();
                        return;
                    } else {
                        Logger.logDebug("getImages", "No Need previous click");
                    }
                }
            }

            // Dims only; neither button is tinted back here, because the page buttons tint both
            // before calling in.
            if (currentPage == 0) {
                dimPreviousButton();
            }
            if (totalImages == 0) {
                dimNextButton();
            }
            Logger.logDebug("getImages", "page:" + currentPage);
            Logger.logDebug("getImages", "total:" + totalImages);
            // No images and page 0: nothing to draw, only the no-media text.
            if (currentPage == 0 && totalImages == 0) {
                updateNoMediaVisibility();
            } else {
                // Rounds up to whole pages: 13 images give 2 full pages plus 1 left over, so 3
                // pages (indices 0 to 2).
                int full_page = totalImages / pageSize;
                int remain_page = (totalImages % pageSize);
                int total_page = full_page;
                if (remain_page > 0) {
                    total_page = (full_page + 1);
                }

                Logger.logDebug("getImages", "full_page:" + full_page);
                Logger.logDebug("getImages", "remain_page:" + remain_page);
                Logger.logDebug("getImages", "page:" + currentPage);
                Logger.logDebug("getImages", "total_page:" + total_page);

                // currentPage can pass the last page after a forward step, and this check catches
                // that.
                if (currentPage < total_page) {

                    Logger.logDebug("getImages", "(page < total_page)");

                    resetImageViews();

                    loadPageImages();

                    // On the last page (index 2 of 3) next is dimmed.
                    if ((currentPage + 1) == total_page) {

                        Logger.logDebug("getImages", "((page + 1) == total_page)");

                        dimNextButton();

                    }
                } else {
                    Logger.logDebug("getImages", "(page < total_page) else");

                    dimNextButton();

                    // Undoes the step that went past the end, so currentPage goes back to the last
                    // valid index without redrawing.
                    currentPage -= 1;
                }

            }


        } catch (Exception e) {
            Logger.logException(e);
        }

    }

    /*
     * LIFE CYCLE METHODS
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout needs every id that bindViews looks up.
        View layout = inflater.inflate(R.layout.fragment_downloads, container, false);

        try {
            bindViews(layout);
        } catch (Exception e) {

            Logger.logException(e);
        }

        return layout;
    }

    /**
     * Serializes the tapped item with Gson and passes it, with its overall index and totalImages
     * as strings, to MyGalleryActivity.showCategoryImages. Nothing happens under any other
     * activity, and errors are logged.
     */
    public final void reportImageCategory(final ImageData imageData, final int position) {
        try {
            // The parameter hides the imageData field, so this serializes only the tapped item,
            // not the whole list.
            final String category = new com.google.gson.Gson().toJson(imageData);
            Logger.logDebug(logTag, "Category::" + category);
            if (getActivity() instanceof MyGalleryActivity) {
                MyGalleryActivity activity = (MyGalleryActivity) getActivity();
                if (activity != null) {
                    activity.showCategoryImages("" + position, "" + totalImages, category);
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }

    }
}
