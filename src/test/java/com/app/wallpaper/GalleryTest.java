/*
 * Robolectric tests for the downloads gallery. MyGalleryActivity shows ImageGridFragment, which
 * pages the saved JPEG files six at a time; a tap hides the grid and shows PhotoViewFragment,
 * which steps through the same list and deletes, sets or shares the shown file. saveImages writes
 * files of distinct widths, and shownWidth reads the width of the displayed bitmap back, so a test
 * knows which file is on screen without comparing pixels. openGallery stores the started activity
 * in the gallery field, which tap, shownPhotoView and most assertions read, so openGallery must
 * run first. Paging checks read the fragments' fields directly.
 */
package com.app.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.objects.ImageData;
import com.pelvavex.fashion.designer.suits.shalwar.kameez.R;
import com.pelvavex.photosuit.dashboard.ImageGridFragment;
import com.pelvavex.photosuit.dashboard.PhotoViewFragment;
import com.pelvavex.photosuit.helpers.AppUtils;
import com.pelvavex.photosuit.helpers.Constants;
import com.pelvavex.photosuit.helpers.ShareUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * The downloads gallery and its photo view, started from SplashActivity's downloads
 * button, with saved images in the picture folder as the details screen names them. Image i is
 * (20 + i) pixels wide, so a shown bitmap's width tells which file it was loaded from.
 */
public class GalleryTest extends AppTestSupport {

    /**
     * Set by openGallery; each call replaces it with a newly started activity, and fragments found
     * afterwards belong to that one.
     */
    private MyGalleryActivity gallery;

    // ---- the gallery and the photo view ----

    @Test
    public void galleryListsTheSavedImagesSixAPageWithNextAndPrevious() throws Exception {
        File[] saved = saveImages(8);
        ImageGridFragment grid = openGallery(true);

        // totalImages counts every listed file, not just the six on the current page.
        assertEquals(8, grid.totalImages);
        assertEquals(View.GONE, grid.noMediaText.getVisibility());
        assertEquals("1", grid.pageText.getText().toString());
        assertEquals(View.VISIBLE, grid.pageText.getVisibility());
        ImageView[] slots = slots(grid);
        for (int i = 0; i < 6; i++) {
            // Files fill the slots in order, so saved[i] lands in slot i.
            assertEquals(saved[i].getAbsolutePath(), pathOf(slots[i]));
        }
        // Bitmaps load asynchronously; widths 21 and 26 mean files 1 and 6 are displayed.
        waitFor(() -> shownWidth(grid.firstImage) == 21 && shownWidth(grid.sixthImage) == 26);
        // On the first page the previous icon is dimmed.
        assertTrue(dimmed(grid.previousIcon));

        grid.nextButton.performClick();
        // Runs the main looper's queued work so the page change is applied before the asserts.
        idle();
        assertEquals("2", grid.pageText.getText().toString());
        assertEquals(saved[6].getAbsolutePath(), pathOf(grid.firstImage));
        assertEquals(saved[7].getAbsolutePath(), pathOf(grid.secondImage));
        // Eight images leave two on page 2, so the third slot has no tag.
        assertNull(grid.thirdImage.getTag());
        waitFor(() -> shownWidth(grid.firstImage) == 27);
        // The short page dims next.
        assertTrue(dimmed(grid.nextIcon));

        grid.previousButton.performClick();
        idle();
        assertEquals("1", grid.pageText.getText().toString());
        assertEquals(saved[0].getAbsolutePath(), pathOf(grid.firstImage));
    }

    @Test
    public void withoutPermissionOrWithNothingSavedTheGalleryShowsTheNoDownloadText() throws Exception {
        File[] saved = saveImages(2);
        // Without storage permission the grid lists nothing, even though two files exist.
        ImageGridFragment grid = openGallery(false);
        assertTrue(grid.imageData.isEmpty());
        assertNull(grid.firstImage.getTag());
        assertEquals(View.VISIBLE, grid.noMediaText.getVisibility());
        assertEquals(gallery.getString(R.string.no_download), grid.noMediaText.getText().toString());

        // Granted, the same files are listed; once they are gone the text is back.
        ImageGridFragment granted = openGallery(true);
        // With permission granted, a newly opened activity and fragment list both files.
        assertEquals(2, granted.imageData.size());
        assertEquals(View.GONE, granted.noMediaText.getVisibility());
        for (File file : saved) {
            assertTrue(file.delete());
        }
        // After deletion the list is empty: totalImages is zero and the no-download text shows
        // again.
        ImageGridFragment empty = openGallery(true);
        assertEquals(0, empty.totalImages);
        assertEquals(View.VISIBLE, empty.noMediaText.getVisibility());
    }

    @Test
    public void tapOpensThatImageInThePhotoViewAndNextPreviousStepThroughTheSavedImages() throws Exception {
        File[] saved = saveImages(8);
        ImageGridFragment grid = openGallery(true);

        PhotoViewFragment photo = tap(grid.thirdImage);
        // The grid is hidden rather than removed, so back can reveal it with its page state
        // intact.
        assertTrue(grid.isHidden());
        assertEquals(saved[2].getAbsolutePath(), photo.currentImage.sdcardPath);
        // Width 23 means the third file is displayed.
        waitFor(() -> shownWidth(photo.fullPhotoView) == 23);

        photo.nextButton.performClick();
        // Next moves to the fourth file, which is 24 px wide.
        waitFor(() -> shownWidth(photo.fullPhotoView) == 24);
        assertEquals(saved[3].getAbsolutePath(), photo.currentImage.sdcardPath);

        photo.previousButton.performClick();
        waitFor(() -> shownWidth(photo.fullPhotoView) == 23);
        assertEquals(saved[2].getAbsolutePath(), photo.currentImage.sdcardPath);
    }

    @Test
    public void deleteRemovesTheFileShowsANeighbourAndBackRefreshesTheGridAPageBack() throws Exception {
        File[] saved = saveImages(7);
        ImageGridFragment grid = openGallery(true);
        // Seven images leave only the seventh on page 2, and that is the one tapped.
        grid.nextButton.performClick();
        idle();
        PhotoViewFragment photo = tap(grid.firstImage);
        // The wait also requires the delete button to be enabled, which happens once the image has
        // loaded.
        waitFor(() -> shownWidth(photo.fullPhotoView) == 27 && photo.downloadButton.isEnabled());

        // In the photo view this button deletes the saved file.
        photo.downloadButton.performClick();
        // Deleting the last image shows its previous neighbour, the sixth file, which is 26 px
        // wide.
        waitFor(() -> shownWidth(photo.fullPhotoView) == 26);
        assertFalse(saved[6].exists());
        assertEquals(saved[5].getAbsolutePath(), photo.currentImage.sdcardPath);
        // The total drops from seven to six.
        assertEquals(6, photo.totalCount);
        // deleteFromGallery removed the scanned media row.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getDeletedUris().size());

        // Back: page 2 is gone, so the grid steps back to page 1 with the six left.
        gallery.onBackPressed();
        idle();
        assertFalse(photo.isAdded());
        assertFalse(grid.isHidden());
        // Page index 1 would now start past the six that are left, so the grid falls back to index
        // 0.
        assertEquals(0, grid.currentPage);
        assertEquals("1", grid.pageText.getText().toString());
        assertEquals(6, grid.totalImages);
        assertEquals(saved[0].getAbsolutePath(), pathOf(grid.firstImage));
        assertEquals(saved[5].getAbsolutePath(), pathOf(grid.sixthImage));
        // Six images fill exactly one page, so next is dimmed.
        assertTrue(dimmed(grid.nextIcon));
    }

    @Test
    public void setAsWallpaperStartsTheAttachDataChooserForTheScannedFile() throws Exception {
        saveImages(2);
        PhotoViewFragment photo = tap(openGallery(true).secondImage);
        waitFor(() -> photo.wallpaperButton.isEnabled());
        // Registers an app that takes the image, so the chooser path is taken.
        installSetAsApp();

        photo.wallpaperButton.performClick();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        // requestCodeGallery is the code these launches carry; ImageDetailsTest's waitForStarted
        // filters on it.
        assertEquals(Constants.requestCodeGallery, started.requestCode);
        Intent attach = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/jpg", attach.getType());
        // The data is the content URI of the scanned media row, not a file path.
        assertTrue(attach.getData().toString().startsWith("content://media/external/images/media/"));
    }

    @Test
    public void shareOpensTheDialogOfAppsAndAPickSendsTheImageToThatApp() throws Exception {
        saveImages(2);
        PhotoViewFragment photo = tap(openGallery(true).firstImage);
        waitFor(() -> photo.shareButton.isEnabled());
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpg");
        // Only one send target is registered, so the dialog's list has a single row.
        shadowOf(gallery.getPackageManager()).addResolveInfoForIntent(send,
                appInfo("com.example.chat", "Example Chat"));

        photo.shareButton.performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(gallery.getString(R.string.lbl_share_image_via),
                ((TextView) dialog.findViewById(R.id.dialogtitle)).getText().toString());
        RecyclerView apps = dialog.findViewById(R.id.list_share_apps);
        assertEquals(1, apps.getChildCount());
        View row = apps.getChildAt(0);
        assertEquals("Example Chat", ((TextView) row.findViewById(R.id.app_name)).getText().toString());

        row.performClick();
        idle();
        // Picking a row dismisses the dialog before the send starts.
        assertFalse(dialog.isShowing());
        ShadowActivity.IntentForResult started = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, started.intent.getAction());
        // The picked app's package is set on the intent, so the send goes straight to it.
        assertEquals("com.example.chat", started.intent.getPackage());
        assertEquals("image/jpg", started.intent.getType());
        assertTrue(started.intent.getParcelableExtra(Intent.EXTRA_STREAM).toString()
                .startsWith("content://media/external/images/media/"));
        // The caption is put into EXTRA_TEXT and also copied to the clipboard, with a toast.
        String caption = ShareUtils.getShareMessage(gallery);
        assertEquals(caption, started.intent.getStringExtra(Intent.EXTRA_TEXT));
        ClipboardManager clipboard = (ClipboardManager) gallery.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(caption, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(gallery.getString(R.string.msg_caption_copied), ShadowToast.getTextOfLatestToast());
    }

    // ---- the paging rules ----

    @Test
    public void nextAndPreviousStopAtTheEndsAndChangePageKeepsTheIndexInRange() throws Exception {
        File[] saved = saveImages(14);
        ImageGridFragment grid = openGallery(true);
        // Previous on the first page does nothing, and the index stays 0.
        grid.previousButton.performClick();
        idle();
        assertEquals(0, grid.currentPage);

        // Two clicks followed by one idle: both moves apply, landing on page 3 of fourteen.
        grid.nextButton.performClick();
        grid.nextButton.performClick();
        idle();
        assertEquals("3", grid.pageText.getText().toString());
        assertEquals(saved[12].getAbsolutePath(), pathOf(grid.firstImage));
        assertEquals(saved[13].getAbsolutePath(), pathOf(grid.secondImage));
        for (int i = 2; i < 6; i++) {
            assertNull(slots(grid)[i].getTag());
        }
        // On the last page a next click is refused without the ad step.
        int adCounter = AppUtils.getIntPref(gallery, "direct_ad_counter", 0);
        // The ad counter pref is read before the refused click; an unchanged value afterwards
        // shows the click returned before its ad step.
        grid.nextButton.performClick();
        idle();
        assertEquals(2, grid.currentPage);
        assertEquals(adCounter, AppUtils.getIntPref(gallery, "direct_ad_counter", 0));
        // A step past the last page is taken back; 2 keeps a page that still has images,
        // other codes keep the index, 0 returns to the first page.
        grid.changePage(1);
        // changePage(1) from index 2 would give 3, past the last page, so the move is taken back
        // and the first slot still holds image 13.
        assertEquals(2, grid.currentPage);
        assertEquals(saved[12].getAbsolutePath(), pathOf(grid.firstImage));
        // Code 2 keeps index 2, because that page still has images.
        grid.changePage(2);
        assertEquals(2, grid.currentPage);
        // A code such as -2 leaves the index as it is.
        grid.changePage(-2);
        assertEquals(2, grid.currentPage);
        // Code 0 resets to the first page, images 1 to 6, with previous dimmed.
        grid.changePage(0);
        assertEquals("1", grid.pageText.getText().toString());
        assertEquals(saved[0].getAbsolutePath(), pathOf(grid.firstImage));
        assertTrue(dimmed(grid.previousIcon));

        // Twelve images: the second page is the last one although 12 / 6 is 2.
        assertTrue(saved[12].delete() && saved[13].delete());
        // With images 13 and 14 deleted, loadImages(0) rereads the twelve files left, starting
        // from the first page.
        grid.loadImages(0);
        idle();
        grid.nextButton.performClick();
        idle();
        adCounter = AppUtils.getIntPref(gallery, "direct_ad_counter", 0);
        // The counter read just before confirms that no ad step ran for this refused click either.
        grid.nextButton.performClick();
        idle();
        assertEquals(1, grid.currentPage);
        assertEquals(saved[11].getAbsolutePath(), pathOf(grid.sixthImage));
        assertEquals(adCounter, AppUtils.getIntPref(gallery, "direct_ad_counter", 0));

        // Offline the page stays and the connection alert shows.
        ConnectivityManager cm = (ConnectivityManager) gallery.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the previous click is refused before the page changes.
        shadowOf(cm).setActiveNetworkInfo(null);
        grid.previousButton.performClick();
        idle();
        assertEquals(1, grid.currentPage);
        assertEquals(gallery.getString(R.string.connection_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void photoViewStartsAtTheTappedImagesListPositionAndStopsAtTheLast() throws Exception {
        File[] saved = saveImages(8);
        ImageGridFragment grid = openGallery(true);
        grid.nextButton.performClick();
        idle();
        PhotoViewFragment photo = tap(grid.secondImage);
        // The second slot of page 2 is list position 7 (page index 1 × 6 + slot 1), which is the
        // eighth file, 28 px wide.
        assertEquals(7, photo.currentPosition);
        assertEquals(8, photo.totalCount);
        waitFor(() -> shownWidth(photo.fullPhotoView) == 28);

        photo.nextButton.performClick();
        idle();
        // Next at the last position stays at 7.
        assertEquals(7, photo.currentPosition);
        assertEquals(saved[7].getAbsolutePath(), photo.currentImage.sdcardPath);
        photo.previousButton.performClick();
        waitFor(() -> shownWidth(photo.fullPhotoView) == 27);
        assertEquals(saved[6].getAbsolutePath(), photo.currentImage.sdcardPath);
    }

    @Test
    public void openedWithoutAPhotoThePhotoViewShowsTheSavedImageAtItsPositionAndOfflineItsActionsDoNothing()
            throws Exception {
        File[] saved = saveImages(4);
        openGallery(true);
        // Called with a null photo and "1", "4" as the other arguments, the view shows the saved
        // file at position 1, the second one, 22 px wide.
        gallery.showCategoryImages("1", "4", null);
        PhotoViewFragment photo = shownPhotoView();
        waitFor(() -> shownWidth(photo.fullPhotoView) == 22);
        assertEquals(saved[1].getAbsolutePath(), photo.currentImage.sdcardPath);

        gallery.onBackPressed();
        idle();
        ConnectivityManager cm = (ConnectivityManager) gallery.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline, reopening the same way shows the connection alert.
        gallery.showCategoryImages("1", "4", null);
        PhotoViewFragment offline = shownPhotoView();
        assertEquals(gallery.getString(R.string.connection_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(gallery).clearNextStartedActivities();
        // Offline, both actions do nothing: the file survives and no activity is started for a
        // result.
        offline.downloadButton.performClick();
        offline.wallpaperButton.performClick();
        idle();
        assertTrue(saved[1].exists());
        assertNull(shadowOf(gallery).getNextStartedActivityForResult());
    }

    // ---- the delete branches ----

    @Test
    public void deletingShowsTheNextThePreviousOrTheOneLeftAndTheLastDeleteGoesBackToTheEmptyGrid() throws Exception {
        File[] saved = saveImages(4);
        ImageGridFragment grid = openGallery(true);
        PhotoViewFragment photo = tap(grid.firstImage);
        waitFor(() -> shownWidth(photo.fullPhotoView) == 21 && photo.downloadButton.isEnabled());

        // The first image: its neighbour, the next one, is shown at the same place.
        photo.downloadButton.performClick();
        // Deleting position 0 shows the next file, file 2, at the same position.
        waitFor(() -> shownWidth(photo.fullPhotoView) == 22 && photo.downloadButton.isEnabled());
        assertFalse(saved[0].exists());
        assertEquals(0, photo.currentPosition);

        // A middle image: the previous one is shown.
        photo.nextButton.performClick();
        waitFor(() -> shownWidth(photo.fullPhotoView) == 23 && photo.downloadButton.isEnabled());
        // Deleting file 3 at position 1 shows the previous file, file 2, at position 0.
        photo.downloadButton.performClick();
        waitFor(() -> shownWidth(photo.fullPhotoView) == 22 && photo.downloadButton.isEnabled());
        assertFalse(saved[2].exists());
        assertEquals(0, photo.currentPosition);

        // The first of two: the one left is shown at the same place.
        photo.downloadButton.performClick();
        // Files 2 and 4 remain; deleting the first leaves file 4 alone, 24 px wide.
        waitFor(() -> shownWidth(photo.fullPhotoView) == 24 && photo.downloadButton.isEnabled());
        assertFalse(saved[1].exists());
        assertEquals(saved[3].getAbsolutePath(), photo.currentImage.sdcardPath);

        // The only one: back to the grid, which now shows the no-download text.
        photo.downloadButton.performClick();
        idle();
        assertFalse(saved[3].exists());
        assertFalse(photo.isAdded());
        // The last delete pops the photo view off the back stack and returns to the grid.
        assertEquals(0, gallery.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(0, grid.totalImages);
        assertEquals(View.VISIBLE, grid.noMediaText.getVisibility());
        // Four deletes remove four media rows.
        assertEquals(4, shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getDeletedUris().size());
    }

    // ---- helpers ----

    /** n small JPEGs named as the details screen saves them; image i is (20 + i) px wide. */
    private File[] saveImages(int n) throws Exception {
        // The files go to the directory the gallery lists saved images from.
        String dir = AppUtils.ensurePictureDirectory(RuntimeEnvironment.getApplication(), true);
        File[] files = new File[n];
        for (int i = 1; i <= n; i++) {
            // The index is zero-padded to two digits in the first place, so image 3 is named
            // ..._03_suit3.jpg.
            files[i - 1] = new File(dir, String.format("Designer Salwar Suit_%02d_suit%d.jpg", i, i));
            // Width 20 + i and height 30 + i; JPEG keeps the dimensions, so the width alone
            // identifies the file.
            ImageIO.write(new BufferedImage(20 + i, 30 + i, BufferedImage.TYPE_INT_RGB), "jpg", files[i - 1]);
        }
        return files;
    }

    /** SplashActivity's downloads button, then the gallery it starts, its grid loaded. */
    private ImageGridFragment openGallery(boolean grantStorage) {
        if (grantStorage) {
            // Granted before the gallery starts, since the grid lists the files as it opens.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        }
        gallery = open(startSplash(), R.id.btn_downloads, MyGalleryActivity.class);
        idle();
        // Fragment tags are spelled as the app registers them.
        return (ImageGridFragment) gallery.getSupportFragmentManager().findFragmentByTag("DownLoadFragmant");
    }

    private PhotoViewFragment tap(ImageView slot) {
        slot.performClick();
        return shownPhotoView();
    }

    /** The photo view that the gallery shows now. */
    private PhotoViewFragment shownPhotoView() {
        idle();
        PhotoViewFragment photo = (PhotoViewFragment) gallery.getSupportFragmentManager()
                .findFragmentByTag("ImageViewsFragmant");
        // Fails the test if the photo view is missing or not visible.
        assertTrue(photo != null && photo.isVisible());
        return photo;
    }

    private static ImageView[] slots(ImageGridFragment grid) {
        return new ImageView[]{grid.firstImage, grid.secondImage, grid.thirdImage,
                grid.fourthImage, grid.fifthImage, grid.sixthImage};
    }

    private static String pathOf(ImageView slot) {
        // Empty slots carry no tag and give null.
        return slot.getTag() == null ? null : ((ImageData) slot.getTag()).sdcardPath;
    }

    private static int shownWidth(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Returns -1 until a bitmap is set, so a wait on a width keeps polling.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap().getWidth();
        }
        return -1;
    }

    private static boolean dimmed(ImageView icon) {
        // The same dimming filter as DashboardTest.DIMMED, compared by colour and mode.
        return new PorterDuffColorFilter(Color.parseColor("#77777777"), PorterDuff.Mode.MULTIPLY)
                .equals(icon.getColorFilter());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
