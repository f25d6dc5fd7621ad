/*
 * Robolectric tests for ImageDetailsFragment as the dashboard opens it. A tap on a slot passes the
 * start index, the total and the image's JSON as arguments; the fragment fetches the full image,
 * and next or previous step through the category, posting for another page of six when a step
 * leaves the loaded list. The test learns which image is shown from the search action, whose query
 * carries the image name. Other tests cover saving and deleting the file, set as wallpaper,
 * sharing from the toolbar and offline use, checking the started intents and the media ids from
 * ShadowScanner. Storage permissions are granted before each test.
 */
package com.app.wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvavex.fashion.designer.suits.shalwar.kameez.R;
import com.pelvavex.photosuit.dashboard.ImageDetailsFragment;
import com.pelvavex.photosuit.helpers.Constants;
import com.pelvavex.photosuit.helpers.ShareUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** The details screen opened from a dashboard image, and its actions. */
public class ImageDetailsTest extends AppTestSupport {

    static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
    static final String READ = "android.permission.READ_EXTERNAL_STORAGE";
    Application app;

    @Before
    public void grantStorage() {
        // Granted before each test so download, share and wallpaper can write without a permission
        // prompt; one test denies them on purpose.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(WRITE, READ);
    }

    /** The dashboard's first page, then a tap on the given slot; waits until the full image shows. */
    DashboardActivity openDetails(int slot) {
        return tapImage(DashboardTest.openDashboard(), slot);
    }

    static DashboardActivity tapImage(DashboardActivity activity, int slot) {
        // Waits for the first page before tapping, since an empty slot has nothing to open.
        waitFor(() -> "1,2,3,4,5,6".equals(DashboardTest.slotIds(activity)));
        activity.findViewById(slot).performClick();
        waitFor(() -> imageShown(activity));
        return activity;
    }

    static Fragment details(DashboardActivity activity) {
        // Returns null once the fragment has been popped by back.
        return activity.getSupportFragmentManager().findFragmentByTag("ImageDetailsFragmant");
    }

    static View view(DashboardActivity activity, int id) {
        return details(activity).getView().findViewById(id);
    }

    static ImageView photo(DashboardActivity activity) {
        return (ImageView) view(activity, R.id.imgFullPhoto);
    }

    /** The full image is loaded (a bitmap in the view) and the action buttons are enabled again. */
    static boolean imageShown(DashboardActivity activity) {
        return details(activity) != null && details(activity).getView() != null
                && view(activity, R.id.frmDownload).isEnabled()
                && photo(activity).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo(activity).getDrawable()).getBitmap() != null;
    }

    /** The shown image's name, as its search asks for it. */
    static String shownName(DashboardActivity activity) {
        // Each call starts a search and removes it from the shadow's queue, so a later call never
        // reads an older search.
        view(activity, R.id.frmSearch).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        return search.getStringExtra(SearchManager.QUERY);
    }

    /** Presses next or previous and waits until the image it leads to shows. */
    static void press(DashboardActivity activity, int id) {
        // The old drawable is kept so the wait needs a new one, not the image that is still
        // displayed.
        Drawable before = photo(activity).getDrawable();
        view(activity, id).performClick();
        waitFor(() -> photo(activity).getDrawable() != before && imageShown(activity));
    }

    static MenuItem shareItem(DashboardActivity activity) {
        // Lets pending work run so the toolbar menu reflects the current screen.
        waitFor(() -> true);
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.ivShare);
    }

    static int iconRes(DashboardActivity activity) {
        // Reports which icon resource the download button shows: ic_down_white before saving,
        // ic_delete after.
        return shadowOf(((ImageView) view(activity, R.id.imgDownload)).getDrawable()).getCreatedFromResId();
    }

    static File savedFile(String id, String name) {
        // The path the app saves to, built from the id and the name; id 1 with name img_01 gives
        // ..._1_img_01.jpg in that subfolder.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Designer Salwar Suit/Designer Salwar Suit_" + id + "_" + name + ".jpg");
    }

    long listRequests() {
        return server.requests().stream().filter(r -> r.startsWith("POST /images")).count();
    }

    long originalFetches(String image) {
        // Matches the exact request text, so fetches that end with a size parameter are not
        // counted.
        return server.requests().stream().filter(("GET /image/" + image)::equals).count();
    }

    /** The next intent the app starts for a result (the splash's and the searches' have none). */
    static Intent waitForStarted(DashboardActivity activity) {
        // It only peeks, so a different for-result intent at the head of the queue would make the
        // wait fail rather than be skipped.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null
                && shadowOf(activity).peekNextStartedActivityForResult().requestCode == Constants.requestCodeGallery);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void aTapOpensThatImageAndNextPreviousStepThroughTheList() {
        DashboardActivity activity = openDetails(R.id.image02);
        Fragment details = details(activity);
        assertTrue(details instanceof ImageDetailsFragment);
        // start is the zero-based position, so slot image02 gives "1"; total is the category's
        // fourteen.
        assertEquals("1", details.getArguments().getString("start"));
        assertEquals("14", details.getArguments().getString("total"));
        // The tapped image's data is passed as JSON under the key Category.
        assertTrue(details.getArguments().getString("Category").contains("\"image\":\"1/img_02.jpg\""));
        // The dashboard fragment is hidden, not removed, so back can show it again.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("DashBoardFragmant").isHidden());
        assertEquals("img_02", shownName(activity));

        press(activity, R.id.frm_next);
        assertEquals("img_03", shownName(activity));
        press(activity, R.id.frm_previous);
        press(activity, R.id.frm_previous);
        // Two previous presses from img_03 reach img_01.
        assertEquals("img_01", shownName(activity));
        // The first image is the lower end: previous dims its icon and stays.
        view(activity, R.id.frm_previous).performClick();
        waitFor(() -> true);
        assertEquals("img_01", shownName(activity));
        // Previous is dimmed on the first image.
        assertEquals(DashboardTest.DIMMED, ((ImageView) view(activity, R.id.img_previous)).getColorFilter());
    }

    @Test
    public void steppingPastTheLoadedPageFetchesItTheLastImageShowsAndBackRereadsTheList() {
        DashboardActivity activity = openDetails(R.id.image06);
        assertEquals("img_06", shownName(activity));
        // Image 7 lies past the loaded first page, so this step posts offset 6.
        press(activity, R.id.frm_next);
        assertEquals("img_07", shownName(activity));
        assertTrue(server.requests().contains("POST /images category_id=1&offset=6"));
        for (int i = 8; i <= 14; i++) {
            press(activity, R.id.frm_next);
        }
        assertEquals("img_14", shownName(activity));
        assertTrue(server.requests().contains("POST /images category_id=1&offset=12"));
        // The full image of img_14 is fetched with a size query.
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /image/1/img_14.jpg size=")));
        assertEquals(DashboardTest.DIMMED, ((ImageView) view(activity, R.id.img_next)).getColorFilter());
        // Next on the last image stays there.
        view(activity, R.id.frm_next).performClick();
        waitFor(() -> true);
        assertEquals("img_14", shownName(activity));
        long lists = listRequests();

        activity.onBackPressed();
        waitFor(() -> true);
        assertNull(details(activity));
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("DashBoardFragmant").isHidden());
        // The share item is visible only while the details screen shows.
        assertFalse(shareItem(activity).isVisible());
        // The dashboard took the fourteen images the details loaded: its pages need no request.
        activity.findViewById(R.id.frm_next).performClick();
        waitFor(() -> "7,8,9,10,11,12".equals(DashboardTest.slotIds(activity)));
        activity.findViewById(R.id.frm_next).performClick();
        waitFor(() -> "13,14,-,-,-,-".equals(DashboardTest.slotIds(activity)));
        // The count from before back is unchanged, so both dashboard steps came from memory.
        assertEquals(lists, listRequests());
    }

    @Test
    public void aFailedPageRequestStepsBackSoTheNextPressShowsTheNextImage() throws Exception {
        DashboardActivity activity = openDetails(R.id.image06);
        // The failed step to image 7 is undone, so the retry asks for offset 6 again and shows
        // img_07.
        whileServerFails(() -> view(activity, R.id.frm_next).performClick());
        press(activity, R.id.frm_next);
        assertEquals("img_07", shownName(activity));
        assertEquals("POST /images category_id=1&offset=6", server.requests().get(0));
    }

    @Test
    public void openedOfflineWithoutAPhotoTheActionsDoNothing() {
        DashboardActivity activity = DashboardTest.openDashboard();
        waitFor(() -> "1,2,3,4,5,6".equals(DashboardTest.slotIds(activity)));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Opened by hand with position "0", total "14" and no image data, while offline.
        activity.openImageDetails("0", "14", null);
        waitFor(() -> details(activity) != null && details(activity).getView() != null);
        shadowOf(activity).clearNextStartedActivities();
        view(activity, R.id.frmDownload).performClick();
        view(activity, R.id.frmSetAsWallpaper).performClick();
        waitFor(() -> true);
        // Nothing was saved, and no wallpaper intent was started.
        assertFalse(savedFile("1", "img_01").exists());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void downloadSavesTheJpegAndPressedAgainDeletesIt() throws Exception {
        DashboardActivity activity = openDetails(R.id.image01);
        File file = savedFile("1", "img_01");
        assertEquals(R.drawable.ic_down_white, iconRes(activity));

        // Without storage permission the press only asks for it.
        shadowOf(app).denyPermissions(WRITE, READ);
        // With permission denied, the press requests both permissions and saves nothing.
        view(activity, R.id.frmDownload).performClick();
        assertArrayEquals(new String[]{WRITE, READ}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(WRITE, READ);
        waitFor(() -> true);
        assertFalse(file.exists());

        // ShadowScanner numbers each scan, so the save's scan takes the next id.
        int scans = ShadowScanner.lastId;
        view(activity, R.id.frmDownload).performClick();
        waitFor(() -> file.exists() && iconRes(activity) == R.drawable.ic_delete);
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The first two bytes are the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        assertEquals(scans + 1, ShadowScanner.lastId);
        assertEquals(activity.getString(R.string.Downloaded_successfully), ShadowToast.getTextOfLatestToast());

        // Pressed again, the button deletes: the file goes, another scan runs, and the media URI
        // with that newest id is deleted.
        view(activity, R.id.frmDownload).performClick();
        waitFor(() -> true);
        assertFalse(file.exists());
        Uri scanned = Uri.parse("content://media/external/images/media/" + ShadowScanner.lastId);
        assertEquals(scans + 2, ShadowScanner.lastId);
        assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().contains(scanned));
        assertEquals(R.drawable.ic_down_white, iconRes(activity));
    }

    @Test
    public void setAsWallpaperDownloadsThenOpensTheImageOrTheSetAsChooser() throws Exception {
        DashboardActivity activity = openDetails(R.id.image01);
        File file = savedFile("1", "img_01");

        // Nothing takes the image to set it: it is opened with ACTION_VIEW, after its download.
        view(activity, R.id.frmSetAsWallpaper).performClick();
        // The click downloads first, and the view intent then carries the scanned file's media
        // URI.
        Intent view = waitForStarted(activity);
        assertTrue(file.exists());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://media/external/images/media/" + ShadowScanner.lastId, view.getData().toString());
        assertEquals("image/jpg", view.getType());

        installSetAsApp();
        view(activity, R.id.frmSetAsWallpaper).performClick();
        // With a set-as handler installed, the same click starts the chooser instead.
        Intent started = waitForStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        assertEquals("Set as:", started.getStringExtra(Intent.EXTRA_TITLE));
        Intent attach = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("content://media/external/images/media/" + ShadowScanner.lastId, attach.getData().toString());
        // The attach intent also carries the MIME type as a mimeType extra.
        assertEquals("image/jpg", attach.getStringExtra("mimeType"));
        // The saved file was used: the original was fetched once.
        assertEquals(1, originalFetches("1/img_01.jpg"));
    }

    /** Opens the share dialog from the toolbar's item and picks the row with the given label. */
    static void shareTo(DashboardActivity activity, String label) {
        // Called for its wait, so the menu is current before the action is invoked.
        shareItem(activity);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.ivShare, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.list_share_apps) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.lbl_share_image_via),
                ((TextView) dialog.findViewById(R.id.dialogtitle)).getText().toString());
        RecyclerView list = dialog.findViewById(R.id.list_share_apps);
        // The calling test registers two send targets, so two rows appear.
        waitFor(() -> list.getChildCount() == 2);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are found by label, not by position.
            if (label.equals(((TextView) list.getChildAt(i).findViewById(R.id.app_name)).getText().toString())) {
                row = list.getChildAt(i);
            }
        }
        assertNotNull(label, row);
        row.performClick();
        // Picking a row dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void shareFromTheToolbarDownloadsListsTheAppsAndSendsToThePickedOne() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpg");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, appInfo("com.whatsapp", "WhatsApp"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, appInfo("com.facebook.katana", "Facebook"));
        DashboardActivity activity = DashboardTest.openDashboard();
        // Before any details open, the share item is hidden.
        assertFalse(shareItem(activity).isVisible());
        tapImage(activity, R.id.image03);
        assertTrue(shareItem(activity).isVisible());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String caption = ShareUtils.getShareMessage(app);
        String uri = "content://media/external/images/media/";

        // com.facebook*: the caption goes to the clipboard, ACTION_SEND_MULTIPLE to that package.
        shareTo(activity, "Facebook");
        // Sharing downloads the image first.
        assertTrue(savedFile("3", "img_03").exists());
        Intent multiple = waitForStarted(activity);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, multiple.getAction());
        assertEquals("com.facebook.katana", multiple.getPackage());
        ArrayList<Uri> streams = multiple.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The stream URI carries the latest scan id.
        assertEquals(uri + ShadowScanner.lastId, streams.get(0).toString());
        assertEquals(caption, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.msg_caption_copied), ShadowToast.getTextOfLatestToast());

        // com.whatsapp: ACTION_SEND with the caption as text; the clipboard is left alone.
        clipboard.setPrimaryClip(ClipData.newPlainText("mine", "mine"));
        shareTo(activity, "WhatsApp");
        Intent single = waitForStarted(activity);
        assertEquals(Intent.ACTION_SEND, single.getAction());
        assertEquals("com.whatsapp", single.getPackage());
        assertEquals(uri + ShadowScanner.lastId, single.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals(caption, single.getStringExtra(Intent.EXTRA_TEXT));
        // The clipboard still holds the test's own clip, so this branch did not copy the caption.
        assertEquals("mine", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Both shares used the one saved file, so the original was fetched once.
        assertEquals(1, originalFetches("1/img_03.jpg"));
    }

    @Test
    public void searchStartsAWebSearchOrFallsBackToASearchPage() {
        DashboardActivity activity = openDetails(R.id.image04);
        assertEquals("img_04", shownName(activity));

        // Nothing handles ACTION_WEB_SEARCH: the search page opens in the browser.
        shadowOf(app).checkActivities(true);
        // checkActivities(true) makes an intent with no handler fail to start, so the web search
        // fails and the app falls back to opening this URL.
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=img_04"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(page, appInfo("com.browser", "Browser"));
        view(activity, R.id.frmSearch).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The fallback page's query is the image name.
        assertEquals("https://www.google.com/search?q=img_04", started.getDataString());
    }
}
