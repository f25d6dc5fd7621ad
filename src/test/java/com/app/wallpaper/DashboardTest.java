/*
 * Robolectric tests that open the dashboard through SplashActivity and check its six-slot paging
 * against the local test server, whose category 1 images are files under dataDir. Each test waits
 * until the slot tags match an expected id list, clicks the next or previous frame, and then
 * compares the page label and the recorded POST /images requests, whose offsets step 0, 6, 12.
 * Deleting or rewriting those files between clicks makes the server return fewer images or an
 * unknown category, which reaches the status 3 and status 0 branches. ImageDetailsTest reuses the
 * static helpers.
 */
package com.app.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.objects.ImageData;
import com.pelvavex.fashion.designer.suits.shalwar.kameez.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

/** The dashboard pages through the server's images, six a page, from SplashActivity's button. */
public class DashboardTest extends AppTestSupport {

    /**
     * Slot views in display order; slotIds reads them in this order, so an expected string such as
     * "1,2,3,4,5,6" lists the first slot first.
     */
    static final int[] SLOTS = {R.id.image01, R.id.image02, R.id.image03, R.id.image04, R.id.image05, R.id.image06};
    /**
     * The filter the app sets on a navigation icon that can go no further; it is compared with
     * equals, so both the colour and the mode must match.
     */
    static final PorterDuffColorFilter DIMMED =
            new PorterDuffColorFilter(Color.parseColor("#77777777"), PorterDuff.Mode.MULTIPLY);

    /** SplashActivity (config stored), its dashboard button, and the DashboardActivity it starts. */
    static DashboardActivity openDashboard() {
        return open(startSplash(), R.id.btn_dashboard, DashboardActivity.class);
    }

    /** The ids of the images in the six slots ("-" for an empty slot). */
    static String slotIds(DashboardActivity activity) {
        StringBuilder ids = new StringBuilder();
        for (int slot : SLOTS) {
            // Each slot's tag holds the ImageData bound to it; a null tag means the page had fewer
            // than six images, so page 3 of fourteen reads 13,14,-,-,-,-.
            ImageData data = (ImageData) activity.findViewById(slot).getTag();
            // A comma goes before every entry except the first, so six slots always give five
            // commas.
            ids.append(ids.length() > 0 ? "," : "").append(data == null ? "-" : data.id);
        }
        return ids.toString();
    }

    static String pageText(DashboardActivity activity) {
        return ((TextView) activity.findViewById(R.id.txt_page)).getText().toString();
    }

    List<String> listRequests() {
        // Only list requests are kept; image fetches are filtered out, so a size here counts page
        // loads alone.
        return server.requests().stream().filter(r -> r.startsWith("POST /images")).collect(Collectors.toList());
    }

    @Test
    public void pagesSixImagesAtATimeAndPreviousNeedsNoRequest() {
        DashboardActivity activity = openDashboard();
        // Page one asks for offset 0, and each next adds six, so page n requests offset 6 × (n −
        // 1).
        waitFor(() -> "1,2,3,4,5,6".equals(slotIds(activity)));
        assertEquals("1", pageText(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_page).getVisibility());
        assertEquals(List.of("POST /images category_id=1&offset=0"), listRequests());

        activity.findViewById(R.id.frm_next).performClick();
        waitFor(() -> "7,8,9,10,11,12".equals(slotIds(activity)));
        assertEquals("2", pageText(activity));
        assertEquals("POST /images category_id=1&offset=6", listRequests().get(1));

        activity.findViewById(R.id.frm_next).performClick();
        // With fourteen images, page 3 at offset 12 holds only 13 and 14, and the other four slots
        // stay untagged.
        waitFor(() -> "13,14,-,-,-,-".equals(slotIds(activity)));
        assertEquals("3", pageText(activity));
        assertEquals("POST /images category_id=1&offset=12", listRequests().get(2));
        ImageView next = activity.findViewById(R.id.img_next);
        // Once a short page shows, the next icon is dimmed to mark the end.
        assertEquals(DIMMED, next.getColorFilter());
        // Next on the last page stays there.
        activity.findViewById(R.id.frm_next).performClick();
        // The condition holds at once, so this wait only lets queued work run before the label is
        // checked.
        waitFor(() -> true);
        assertEquals("3", pageText(activity));

        activity.findViewById(R.id.frm_previous).performClick();
        waitFor(() -> "7,8,9,10,11,12".equals(slotIds(activity)));
        assertEquals("2", pageText(activity));
        activity.findViewById(R.id.frm_previous).performClick();
        waitFor(() -> "1,2,3,4,5,6".equals(slotIds(activity)));
        assertEquals("1", pageText(activity));
        // Previous reuses the pages already fetched, so the three forward requests are still the
        // only ones.
        assertEquals(3, listRequests().size());
    }

    @Test
    public void withAMultipleOfSixNextStopsOnTheLastFullPage() {
        // Removing images 13 and 14 leaves exactly twelve, which is two full pages.
        for (int i = 13; i <= 14; i++) {
            assertTrue(new File(dataDir, String.format("images/1/img_%02d.jpg", i)).delete());
        }
        DashboardActivity activity = openDashboard();
        waitFor(() -> "1,2,3,4,5,6".equals(slotIds(activity)));
        activity.findViewById(R.id.frm_next).performClick();
        waitFor(() -> "7,8,9,10,11,12".equals(slotIds(activity)));
        activity.findViewById(R.id.frm_next).performClick();
        waitFor(() -> true);
        // The second page was full, yet next neither moves nor sends an offset-12 request, as the
        // request count of two below shows.
        assertEquals("7,8,9,10,11,12", slotIds(activity));
        assertEquals("2", pageText(activity));
        assertEquals(2, listRequests().size());
    }

    @Test
    public void statusThreeAndZeroShowNoServiceAndUndoThePageMove() throws Exception {
        DashboardActivity activity = openDashboard();
        waitFor(() -> "1,2,3,4,5,6".equals(slotIds(activity)));
        View noService = activity.findViewById(R.id.imgNoMedia);
        // This view carries the no-service text and is hidden while images show.
        assertEquals(activity.getString(R.string.no_service_available), ((TextView) noService).getText().toString());
        File folder = new File(dataDir, "images/1");

        // Status 3: the server now holds six images, so offset 6 is past its end.
        for (int i = 7; i <= 14; i++) {
            assertTrue(new File(folder, String.format("img_%02d.jpg", i)).delete());
        }
        // With only six images on the server, offset 6 gets status 3: the no-service view shows
        // and the label stays at 1.
        activity.findViewById(R.id.frm_next).performClick();
        waitFor(() -> noService.getVisibility() == View.VISIBLE);
        assertEquals("1", pageText(activity));
        // The page move was undone: the next press asks for offset 6 again.
        writeImages("1", 14);
        // The images are back, and this press asks for offset 6 again, so the failed move had been
        // rolled back.
        activity.findViewById(R.id.frm_next).performClick();
        waitFor(() -> "7,8,9,10,11,12".equals(slotIds(activity)));
        assertEquals(View.GONE, noService.getVisibility());
        assertEquals("2", pageText(activity));

        // Status 0: the category is unknown to the server.
        for (File f : folder.listFiles()) {
            assertTrue(f.delete());
        }
        // With the category folder gone, the server treats category 1 as unknown and answers
        // status 0.
        assertTrue(folder.delete());
        activity.findViewById(R.id.frm_next).performClick();
        waitFor(() -> noService.getVisibility() == View.VISIBLE);
        assertEquals("2", pageText(activity));
        writeImages("1", 14);
        activity.findViewById(R.id.frm_next).performClick();
        waitFor(() -> "13,14,-,-,-,-".equals(slotIds(activity)));
        // Five list requests in all: offsets 6 and 12 each appear twice, once failing and once
        // retried.
        assertEquals(List.of("POST /images category_id=1&offset=0", "POST /images category_id=1&offset=6",
                "POST /images category_id=1&offset=6", "POST /images category_id=1&offset=12",
                "POST /images category_id=1&offset=12"), listRequests());
    }

    @Test
    public void aFailedPageRequestUndoesThePageMove() throws Exception {
        DashboardActivity activity = openDashboard();
        waitFor(() -> "1,2,3,4,5,6".equals(slotIds(activity)));
        // After the failure, the slots and label still show page 1, and the list below holds only
        // the one successful offset-6 request.
        whileServerFails(() -> activity.findViewById(R.id.frm_next).performClick());
        assertEquals("1,2,3,4,5,6", slotIds(activity));
        assertEquals("1", pageText(activity));
        // The next press asks for the same page again.
        activity.findViewById(R.id.frm_next).performClick();
        waitFor(() -> "7,8,9,10,11,12".equals(slotIds(activity)));
        assertEquals("2", pageText(activity));
        assertEquals(List.of("POST /images category_id=1&offset=6"), listRequests());
    }

    @Test
    public void offlineShowsTheConnectionAlertAndNextLoadsTheFirstPageOnceOnline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored later; a null active network makes the
        // app act as offline.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        DashboardActivity activity = openDashboard();
        waitFor(() -> true);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.connection_title), shadowOf(alert).getTitle().toString());
        assertEquals(activity.getString(R.string.connection_not_available), shadowOf(alert).getMessage().toString());
        // Offline, the dashboard sends no list request and leaves every slot untagged.
        assertTrue(listRequests().isEmpty());
        assertEquals("-,-,-,-,-,-", slotIds(activity));

        // Nothing was loaded, so next starts from the first page.
        shadowOf(cm).setActiveNetworkInfo(online);
        // Nothing was loaded before, so next starts at offset 0 rather than 6.
        activity.findViewById(R.id.frm_next).performClick();
        waitFor(() -> "1,2,3,4,5,6".equals(slotIds(activity)));
        assertEquals("1", pageText(activity));
        assertEquals(List.of("POST /images category_id=1&offset=0"), listRequests());
    }

    @Test
    public void anEmptyListShowsTheNoImagesMessage() throws Exception {
        File folder = new File(dataDir, "images/1");
        for (File f : folder.listFiles()) {
            assertTrue(f.delete());
        }
        DashboardActivity activity = openDashboard();
        // An empty folder yields an empty list, which is reported by a toast rather than by the
        // no-service view or a dialog.
        waitFor(() -> activity.getString(R.string.No_images_found).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.imgNoMedia).getVisibility());
        assertEquals("-,-,-,-,-,-", slotIds(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
