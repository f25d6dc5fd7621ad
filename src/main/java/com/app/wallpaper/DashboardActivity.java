/*
 * Hosts the wallpaper dashboard and moves between its screens and its sharing flow. onCreate sets
 * up a fullscreen window and toolbar, then puts a fresh DashboardFragment in the frame container,
 * first removing any restored copy. openImageDetails passes its arguments to ImageDetailsFragment
 * through switchFragment and turns on the share menu item. onBackPressed pops the back stack, and
 * when the stack empties it reloads the dashboard images and hides the item again. shareImage
 * lists the apps that accept the image in a dialog; picking one calls shareToApp, which
 * media-scans the file before it launches a set-as, targeted-share or view intent. The tag
 * strings, lastFragTag and shareMenuVisible are the state these methods share.
 */
package com.app.wallpaper;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.objects.AppDetails;
import com.pelvavex.fashion.designer.suits.shalwar.kameez.R;
import com.pelvavex.photosuit.adapters.ShareAppsAdapter;
import com.pelvavex.photosuit.dashboard.DashboardFragment;
import com.pelvavex.photosuit.dashboard.ImageDetailsFragment;
import com.pelvavex.photosuit.helpers.AppUtils;
import com.pelvavex.photosuit.helpers.Constants;
import com.pelvavex.photosuit.helpers.Logger;
import com.pelvavex.photosuit.helpers.ShareUtils;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Navigation relies on the strings "DashBoardFragmant" and "ImageDetailsFragmant", which serve
 * both as fragment tags and as back stack names. Every comparison in this class uses these exact
 * spellings, so a renamed tag must be changed everywhere at once.
 */
public class DashboardActivity extends LocalBaseActivity {

    /**
     * Reused by onCreate and switchFragment. Each use calls beginTransaction again, so the field
     * only ever holds the most recent transaction.
     */
    public FragmentTransaction fragmentTransaction;
    public FragmentManager fragmentManager;
    public Fragment dashboardFragment;
    /**
     * Tag of the fragment most recently added to the container. switchFragment hides the fragment
     * found under this tag before it shows the next one. It is set to the dashboard tag in
     * onCreate and changes only when switchFragment adds a fragment that was not yet added.
     */
    public String lastFragTag;
    public LinearLayout dashboardLayout;
    public Toolbar toolbar;
    /**
     * Read by onCreateOptionsMenu each time the menu is rebuilt. Change it through
     * setShareMenuVisible so the menu is rebuilt to match.
     */
    public boolean shareMenuVisible = false;
    /**
     * Limits applyDashboardBackground to the first onResume of this instance. A recreated activity
     * starts with false again and so repaints once.
     */
    public boolean resumed = false;

    /**
     * Function is used to set share menu option visibility on action bar.
     *
     * @param shareVisible if true then share menu option is visible in action bar else not.
     */
    public void setShareMenuVisible(boolean shareVisible) {
        try {
            // The field must be set before the menu is invalidated, because invalidateOptionsMenu
            // leads to onCreateOptionsMenu, which reads this flag to show or hide the share item.
            shareMenuVisible = shareVisible;
            getActivity().invalidateOptionsMenu();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Function is used to open image details fragment with startIndex, totalItem and category name.
     *
     * @param startIndex start position passed to the fragment
     * @param totalItem  total item count passed to the fragment
     * @param category   category name passed to the fragment
     */
    public void openImageDetails(final String startIndex, final String totalItem, final String category) {
        Logger.logDebug(logTag, "Category::" + category);

        // The details screen is built and shown only inside the callback handed to
        // processDirectAd, so nothing changes on screen until that callback runs.
        processDirectAd(() -> {
            Fragment frag = new ImageDetailsFragment();

            Bundle arg = new Bundle();
            // Appending "" turns a null argument into the text "null" instead of storing null. The
            // keys "start", "total" and "Category" must match the keys the receiving fragment
            // reads.
            arg.putString("start", startIndex + "");
            arg.putString("total", totalItem + "");
            arg.putString("Category", category);
            frag.setArguments(arg);

            // This tag is also the back stack name that onBackPressed and switchFragment compare
            // against.
            switchFragment(frag, "ImageDetailsFragmant");

            // Make true of shareMenuVisible
            setShareMenuVisible(true);
        });
    }

    @Override
    public void onBackPressed() {
        // Is used to handle onBackPressed when FragmentManager count is Zero then close the activity
        // else take new action
        if (fragmentManager.getBackStackEntryCount() == 0) {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
            return;
        }

        // Pops the top fragment entry, so the checks below read the count after the pop.
        super.onBackPressed();

        // When the back stack became empty the dashboard is visible again
        if (fragmentManager.getBackStackEntryCount() == 0) {
            try {
                DashboardFragment dashComFrag = (DashboardFragment) fragmentManager.findFragmentByTag("DashBoardFragmant");
                if (dashComFrag != null) {
                    dashComFrag.loadImagesFromApp(this.getActivity());
                }
            } catch (Exception e) {
                Logger.logException(e);
            }

            setShareMenuVisible(false);
        } else {
            try {
                String fragName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();

                Logger.logDebug(logTag, "Fragment visible:" + fragName);

                if (fragName != null) {
                    if (fragName.equals("ImageDetailsFragmant")) {
                        ImageDetailsFragment fragment = (ImageDetailsFragment) fragmentManager.findFragmentByTag("ImageDetailsFragmant");
                        if (fragment != null) {
                            Logger.logDebug(logTag, "ImageDetailsFragmant");
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before setContentView so the layout is laid out fullscreen from the start.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_dashboard);

        // Runs before any getActivity() call below, including the ones in onCreate.
        setActivity((AppCompatActivity) this);

        // Initializes the image loader before the fragments that display images are created.
        initSdk();

        toolbar = findViewById(R.id.toolbar);
        setupToolbar();
        dashboardLayout = findViewById(R.id.lay_dashboard);

        fragmentManager = getSupportFragmentManager();
        try {
            // Rebuild the fragments and views from a previous instance
            DashboardFragment dashComFrag = (DashboardFragment) fragmentManager.findFragmentByTag("DashBoardFragmant");
            if (dashComFrag != null) {
                Logger.logDebug(logTag, "onCreate DashBoardFragmant");

                // Remove the old fragment and add the recreated fragment
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(dashComFrag);
                fragmentTransaction.commit();
                fragmentManager.executePendingTransactions();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }

        dashboardFragment = new DashboardFragment();
        lastFragTag = "DashBoardFragmant";

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Uses replace without addToBackStack, so the dashboard forms the base screen and the back
        // stack count stays 0 while it is shown.
        transaction.replace(R.id.frame_container, dashboardFragment, lastFragTag);
        transaction.commit();

        // Ads load only when a network is available and the int preference "add_data" is non-zero.
        // When the preference is absent it defaults to 0, so no ads load.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            if (AppUtils.getIntPref(getActivity(), "add_data", 0) != 0) {
                loadBannerAd();
                checkProcessAd();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem item = menu.findItem(R.id.ivShare);
        // The menu is inflated again on every invalidation, so the share item always reflects the
        // current value of shareMenuVisible.
        item.setVisible(shareMenuVisible);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the share item as handled. A failure while sharing is logged rather
        // than passed on, and other items go to the superclass.
        if (item.getItemId() == R.id.ivShare) {
            try {
                shareCurrentImage();
            } catch (Exception e) {
                Logger.logException(e);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checks the flag first and then sets it, so later resumes of this instance leave the
        // background alone.
        if (!resumed) {
            resumed = true;
            applyDashboardBackground();
        }
    }

    public final void initSdk() {
        try {
            ((MyApplication) getApplication()).initImageLoader();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Function is used to share showing image on full screen view.
     */
    public void shareCurrentImage() {
        // The flag becomes true when storage permission is missing. In that case the permission
        // request is made with Constants.requestCodeSettings and this call returns without
        // sharing.
        boolean isStoragePermission = false;
        if (getActivity() instanceof DashboardActivity) {
            DashboardActivity dashBoardAct = (DashboardActivity) getActivity();
            if (dashBoardAct != null) {
                if (!dashBoardAct.hasStoragePermission()) {
                    isStoragePermission = true;
                    dashBoardAct.requestStoragePermission(Constants.requestCodeSettings);
                }
            }
        }

        if (isStoragePermission) {
            return;
        }

        // Sharing is handed to the details fragment found under its tag. When no such fragment
        // exists, nothing happens.
        ImageDetailsFragment fragment = (ImageDetailsFragment) fragmentManager.findFragmentByTag("ImageDetailsFragmant");
        if (fragment != null) {
            Logger.logDebug(logTag, "ImageDetailsFragmant");
            fragment.shareImage();
        }
    }

    public final void setupToolbar() {
        // The toolbar becomes the support action bar. Home and up are turned off and the title
        // comes from title_dashboard.
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        toolbar.invalidate();

        if (getSupportActionBar() != null) {
            try {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
                getSupportActionBar().setHomeButtonEnabled(false);
                getSupportActionBar().setTitle(R.string.title_dashboard);

                // ARGB color with alpha 0x35 (53 of 255, about 21 percent) over black, which gives
                // a translucent bar over the content.
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#35000000")));
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    public void applyDashboardBackground() {
        // Painted behind the fragment container on the first resume only.
        int color = Color.parseColor("#4DB6AC");
        dashboardLayout.setBackgroundColor(color);
    }

    /**
     * Is used to switch fragment.
     *
     * @param newFragment fragment to show or add
     * @param newFragTag  tag of the new fragment, also used as back stack name
     */
    public void switchFragment(Fragment newFragment, String newFragTag) {

        Logger.logDebug(logTag, "newFragTag::" + newFragTag);
        Logger.logDebug(logTag, "lastFragTag::" + lastFragTag);
        // The top entry's name decides between two early actions. If it is the details tag, the
        // existing details fragment is removed at once, so a new one can take its tag. If it
        // equals the new tag in any letter case, the call returns and no duplicate entry is
        // pushed.
        int count = fragmentManager.getBackStackEntryCount();
        Logger.logDebug(logTag, "count::" + count);

        if (count >= 1) {
            String tagfrg = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            Logger.logDebug(logTag, "tagfrg::" + tagfrg);
            Logger.logDebug(logTag, "lastFragTag::" + lastFragTag);

            if (tagfrg != null) {
                // Example: dashboard at the base, with details open at count 1 and top name
                // "ImageDetailsFragmant". Opening details again removes the old instance, and the
                // code below then adds the new one with a second back stack entry.
                if (tagfrg.equals("ImageDetailsFragmant")) {
                    try {
                        ImageDetailsFragment fragmentGallery = (ImageDetailsFragment) fragmentManager.findFragmentByTag("ImageDetailsFragmant");
                        if (fragmentGallery != null) {
                            Logger.logDebug(logTag, "switchFragment ImageDetailsFragmant");

                            fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.remove(fragmentGallery);
                            fragmentTransaction.commit();
                            fragmentManager.executePendingTransactions();
                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                } else if (tagfrg.equalsIgnoreCase(newFragTag)) {
                    return;
                }
            }
        }

        // When the old details fragment was just removed, lastFragTag still names it, so this
        // lookup can return null and no hide is added.
        Fragment lastFragment = fragmentManager.findFragmentByTag(lastFragTag);

        fragmentTransaction = fragmentManager.beginTransaction();

        // The four animations are, in order, enter, exit, pop-enter and pop-exit, so the reverse
        // pair plays when this entry is popped.
        fragmentTransaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left,
                R.anim.slide_in_left_rev, R.anim.slide_out_right_rev);

        if (lastFragment != null) {
            Logger.logDebug(logTag, "lastFragment::" + lastFragment.getTag());
            fragmentTransaction.hide(lastFragment);
        }

        if (newFragment != null) {
            // A fragment already in the manager is only shown. A new one is added under
            // newFragTag, and only then is lastFragTag updated.
            if (newFragment.isAdded()) {
                Logger.logDebug(logTag, "fragment:show:" + newFragment.getTag());
                fragmentTransaction.show(newFragment);
            } else {
                fragmentTransaction.add(R.id.frame_container, newFragment, newFragTag);
                Logger.logDebug(logTag, "fragment:add:" + newFragment.getTag());
                lastFragTag = newFragTag;
            }

            // The back stack entry is named with the tag, which is the name onBackPressed reads
            // from the top entry. A null newFragment commits nothing, so the hide above never
            // takes effect.
            fragmentTransaction.addToBackStack(newFragTag);
            fragmentTransaction.commit();
        }
    }

    /**
     * Shows a dialog listing the apps that can receive the image.
     *
     * @param act      Parent activity
     * @param picPath  Path of the image file to share
     */
    public void shareImage(final Activity act, final String picPath) {

        // The extension is taken from the last dot. For example, "/pics/a.jpg" gives ".jpg", then
        // "jpg", so the MIME type becomes "image/jpg".
        int start = picPath.lastIndexOf(".");
        String extension = picPath.substring(start);
        extension = extension.replace(".", "");

        Log.e(logTag, "picUri extension : " + extension);

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);

        // A file Uri built from the path, with read permission granted to the receiver by the flag
        // below.
        Uri screenshotUri = Uri.fromFile(new File(picPath));

        sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, act.getString(R.string.app_name));
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, act.getString(R.string.app_name));

        sharingIntent.setType("image/" + extension);
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        PackageManager pm = act.getPackageManager();
        final ArrayList<AppDetails> apps = new ArrayList<>();
        // Lists the activities that can handle this send intent. Each one becomes an AppDetails
        // holding its package name, label and icon for the dialog rows.
        List<ResolveInfo> launchables = pm.queryIntentActivities(sharingIntent, 0);

        for (int i = 0; i < launchables.size(); i++) {
            AppDetails appDetail = new AppDetails();

            appDetail.packagename = launchables.get(i).activityInfo.packageName;
            appDetail.app_name = (String) launchables.get(i).loadLabel(act
                    .getPackageManager());
            appDetail.drawable = launchables.get(i).loadIcon(act.getPackageManager());

            apps.add(appDetail);
        }

        final Dialog dialog = new Dialog(act);
        final Window mDialogWindow = dialog.getWindow();
        // Android requires window features to be requested before content is set, so this call
        // must stay ahead of setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (mDialogWindow != null) {
            mDialogWindow.setBackgroundDrawableResource(android.R.color.transparent);

            dialog.setContentView(R.layout.list_default_share_apps);
            TextView tv = mDialogWindow.findViewById(R.id.dialogtitle);
            tv.setText(R.string.lbl_share_image_via);
            final RecyclerView recycler_share_apps = mDialogWindow.findViewById(R.id.list_share_apps);

            final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(act, LinearLayoutManager.VERTICAL, false);
            recycler_share_apps.setLayoutManager(layoutManager);
            recycler_share_apps.setHasFixedSize(true);
            final ShareAppsAdapter shareAppsListAdapter = new ShareAppsAdapter();
            recycler_share_apps.setAdapter(shareAppsListAdapter);
            shareAppsListAdapter.setItems(apps);

            // Tapping a row shares to that row's package through shareToApp and then closes the
            // dialog.
            shareAppsListAdapter.setOnItemClickListener(item -> {
                shareToApp(act, picPath, item.packagename);
                dialog.dismiss();
            });

            // On dismiss, the app list is cleared and the RecyclerView is emptied and detached
            // from its adapter, which releases the loaded icons and views. Errors at this stage
            // are only printed.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    try {
                        apps.clear();
                        shareAppsListAdapter.refreshItems();
                        recycler_share_apps.removeAllViews();
                        recycler_share_apps.setAdapter(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            dialog.show();

            // Sized after show(), to 90 percent of the display in both directions. For example, a
            // 1080x1920 display gives a 972x1728 dialog.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(mDialogWindow.getAttributes());

            layoutParams.width = (int) (width * 0.9f);
            layoutParams.height = (int) (height * 0.9f);
            mDialogWindow.setAttributes(layoutParams);
        }
    }

    /**
     * Shares the image with the given app package, or offers to set it as wallpaper
     * when the package is "set_wallpaper".
     */
    public void shareToApp(final Activity act, final String picPath, final String appPackage) {
        // Sharing requires a network. Without one, an alert is shown and the image is neither
        // scanned nor sent.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            permissionHelper.showAlert(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available));
            return;
        }

        // All of the work below runs inside the processDirectAd callback.
        processDirectAd(() -> {
            try {
                final File pictureFile = new File(picPath);

                // Only an existing regular file is scanned. For any other path nothing is launched
                // and no message is shown.
                if (pictureFile.isFile()) {
                    // The media scan indexes the file and reports a content Uri, which the intents
                    // below carry in place of the raw path. The result arrives off the main
                    // thread, so the intent handling is posted to the UI thread.
                    MediaScannerConnection.scanFile(act, new String[]{pictureFile.toString()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(final String path, final Uri uri) {
                                    try {
                                        act.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Logger.logDebug(logTag, "picUri : " + String.valueOf(uri));
                                                Logger.logDebug(logTag, "picPath : " + path);

                                                // The extension is derived from the scanned path in
                                                // the same way as in shareImage.
                                                int start = path.lastIndexOf(".");
                                                String extension = path.substring(start);
                                                extension = extension.replace(".", "");

                                                Logger.logDebug(logTag, "picUri extension : " + extension);

                                                // "set_wallpaper" is a pseudo package name, compared
                                                // case-insensitively, that selects the set-as flow
                                                // instead of a share.
                                                if (appPackage != null && appPackage.length() != 0 && appPackage.equalsIgnoreCase("set_wallpaper")) {
                                                    try {
                                                        // ACTION_ATTACH_DATA with the image type opens the
                                                        // system set-as chooser titled "Set as:". The result
                                                        // comes back under Constants.requestCodeGallery.
                                                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                                                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                                                        intent.setDataAndType(uri, "image/" + extension);
                                                        intent.putExtra("mimeType", "image/" + extension);

                                                        String title = "Set as:";
                                                        Intent chooser = Intent.createChooser(intent, title);

                                                        // If no activity takes the attach intent, the image
                                                        // is opened with a plain ACTION_VIEW instead.
                                                        int size = act.getPackageManager().queryIntentActivities(
                                                                intent, PackageManager.MATCH_DEFAULT_ONLY).size();
                                                        // Counts the activities that resolve the attach
                                                        // intent with MATCH_DEFAULT_ONLY. A count of 0 means
                                                        // the chooser would have no targets, so the image is
                                                        // opened for viewing instead.
                                                        boolean is_intent_safe = size > 0 ? true : false;

                                                        if (is_intent_safe) {
                                                            act.startActivityForResult(chooser, Constants.requestCodeGallery);
                                                        } else {
                                                            Intent shareIntent = new Intent();
                                                            shareIntent.setAction(Intent.ACTION_VIEW);
                                                            shareIntent.setDataAndType(uri, "image/" + extension);
                                                            act.startActivityForResult(shareIntent, Constants.requestCodeGallery);
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    try {
                                                        // For every named package except the one excluded by
                                                        // this literal, the share message is copied to the
                                                        // clipboard and a confirmation message is shown. A
                                                        // clipboard failure is logged and sharing continues.
                                                        if (appPackage != null && !appPackage.equalsIgnoreCase("com.whatsapp")) {
                                                            ClipboardManager clipboard =
                                                                    (ClipboardManager) act.getSystemService(CLIPBOARD_SERVICE);
                                                            ClipData clip = ClipData.newPlainText(act.getString(R.string.app_name), ShareUtils
                                                                    .getShareMessage(act));
                                                            clipboard.setPrimaryClip(clip);
                                                            permissionHelper.showMessage(act, act.getString(R.string.msg_caption_copied));
                                                        }
                                                    } catch (Exception e) {
                                                        Logger.logException(e);
                                                    }

                                                    // A non-empty package gets a share aimed at that
                                                    // package through setPackage. A null or empty
                                                    // package falls through to a plain view of the
                                                    // image.
                                                    if (appPackage != null && appPackage.length() != 0) {
                                                        // Packages with this prefix receive
                                                        // ACTION_SEND_MULTIPLE with a one-item Uri list and
                                                        // no text or subject extras.
                                                        if (appPackage.startsWith("com.facebook")) {
                                                            try {
                                                                ArrayList<Uri> shareImageList = new ArrayList<>();
                                                                shareImageList.add(uri);

                                                                Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                                                sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareImageList);
                                                                sharingIntent.setType("image/" + extension);
                                                                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                                sharingIntent.setPackage(appPackage);
                                                                act.startActivityForResult(sharingIntent, Constants.requestCodeGallery);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        } else {
                                                            try {
                                                                // Every other package receives ACTION_SEND with the
                                                                // image stream, the share message as text and the
                                                                // app name as subject.
                                                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);

                                                                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                                                sharingIntent.putExtra(Intent.EXTRA_TEXT, ShareUtils
                                                                        .getShareMessage(act));
                                                                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, act.getString(R.string.app_name));
                                                                sharingIntent.setType("image/" + extension);
                                                                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                                sharingIntent.setPackage(appPackage);
                                                                act.startActivityForResult(sharingIntent, Constants.requestCodeGallery);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    } else {
                                                        try {
                                                            Intent shareIntent = new Intent();
                                                            shareIntent.setAction(Intent.ACTION_VIEW);
                                                            shareIntent.setDataAndType(uri, "image/" + extension);
                                                            act.startActivityForResult(shareIntent, Constants.requestCodeGallery);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        // If posting to the UI thread fails, the exception is
                                        // logged and a failure message is shown.
                                        Logger.logException(e);
                                        permissionHelper.showMessage(act, act.getString(R.string.msg_fail_to_load_image));
                                    }
                                }
                            });
                }
            } catch (Exception e) {
                // Covers failures before the scan starts, such as building the File or calling
                // scanFile, with the same failure message.
                Logger.logException(e);
                permissionHelper.showMessage(act, act.getString(R.string.msg_fail_to_load_image));
            }
        });
    }
}
