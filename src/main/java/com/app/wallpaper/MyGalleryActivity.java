/*
 * Runs a full-screen gallery screen that swaps fragments inside R.id.frame_container and shares
 * image files with other apps. onCreate sets fragmentManager and installs an ImageGridFragment
 * under "DownLoadFragmant", which is also the starting lastFragTag. switchFragment hides the
 * fragment under lastFragTag and adds or shows the next one, putting each swap on the back stack.
 * onBackPressed pops that stack and calls loadImages(2) on the grid once the stack is empty.
 * shareImage lists the apps that accept the file, and a pick calls sendImageToApp, which
 * media-scans the file and then launches an intent chosen by the package name.
 */
package com.app.wallpaper;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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
import com.pelvavex.photosuit.dashboard.ImageGridFragment;
import com.pelvavex.photosuit.dashboard.PhotoViewFragment;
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
 * The fragment methods and the back handler all read fragmentManager, so none of them may run
 * before onCreate has assigned it.
 */
public class MyGalleryActivity extends LocalBaseActivity {

    public LinearLayout dashboardLayout;
    /**
     * Assigned in onCreate and null until then; every later fragment operation goes through this
     * instance.
     */
    public FragmentManager fragmentManager;
    /**
     * Shared and reassigned by each method that begins a transaction, so it only refers to the
     * most recently begun one.
     */
    public FragmentTransaction fragmentTransaction;
    public Fragment downloadFragment;
    /**
     * Tag of the last fragment added to the frame; switchFragment hides the fragment found under
     * it before bringing in the next.
     */
    public String lastFragTag;
    public Toolbar toolbar;

    /**
     * Returns early when the top back-stack entry already carries newFragTag. Otherwise it commits
     * one transaction that hides the current fragment, adds or shows the new one, and records the
     * swap under newFragTag. Example: top entry "ImageViewsFragmant" and newFragTag
     * "imageviewsfragmant" match case-insensitively, so nothing changes and the fragment passed in
     * is not attached.
     */
    public void switchFragment(Fragment fragment, String newFragTag) {
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_out_right,
                R.anim.slide_in_left,
                R.anim.slide_in_left_rev,
                R.anim.slide_out_right_rev);
        Logger.logDebug(logTag, "newFragTag::" + newFragTag);
        Logger.logDebug(logTag, "lastFragTag::" + lastFragTag);
        // The back stack is inspected only when it has entries; index count - 1 is the most recent
        // entry, whose name is the tag given to addToBackStack below.
        int count = fragmentManager.getBackStackEntryCount();
        Logger.logDebug(logTag, "count::" + count);
        if (count >= 1) {
            String tag = fragmentManager.getBackStackEntryAt((fragmentManager.getBackStackEntryCount() - 1)).getName();
            if (tag != null) {
                if (tag.equals("ImageDetailsFragmant")) {
                    // Drop the image list fragment before leaving the details screen
                    try {
                        // The cast fails if a fragment of another type holds this tag; the
                        // ClassCastException is logged and the switch continues.
                        PhotoViewFragment frag = (PhotoViewFragment) fragmentManager.findFragmentByTag("ImageViewsFragmant");
                        if (frag != null) {
                            Logger.logDebug(logTag, "switchFragment ImageDetailsFragmant");
                            fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.remove(frag);
                            fragmentTransaction.commit();
                            // executePendingTransactions applies the removal now, so the
                            // findFragmentByTag lookup below sees the fragment manager after the
                            // removal rather than before it.
                            fragmentManager.executePendingTransactions();
                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                } else if (tag.equalsIgnoreCase(newFragTag)) {
                    // A request for the screen already on top leaves the stack as it is, so
                    // repeated calls with the same tag push no duplicate entries.
                    return;
                }
            }
        }
        // The fragment found under lastFragTag is passed to hide() in the same transaction that
        // brings in the new one.
        Fragment frag = fragmentManager.findFragmentByTag(lastFragTag);
        fragmentTransaction = fragmentManager.beginTransaction();

        // setCustomAnimations takes enter, exit, pop-enter and pop-exit in that order, so the last
        // two play when back reverses this transaction.
        fragmentTransaction.setCustomAnimations(R.anim.slide_out_right,
                R.anim.slide_in_left,
                R.anim.slide_in_left_rev,
                R.anim.slide_out_right_rev);
        if (frag != null) {
            Logger.logDebug(logTag, "lastFragment::" + frag.getTag());
            fragmentTransaction.hide(frag);
        }

        // commit() is only called on the transaction inside this block, so a null fragment reaches none
        // of the calls below.
        if (fragment != null) {

            if (fragment.isAdded()) {
                Logger.logDebug(logTag, "fragment:show:" + fragment.getTag());
                fragmentTransaction.show(fragment);
            } else {
                fragmentTransaction.add(R.id.frame_container, fragment, newFragTag);
                Logger.logDebug(logTag, "fragment:add:" + fragment.getTag());
                // lastFragTag changes only when the fragment takes the else branch. When
                // fragment.isAdded() is true and show() is used instead, lastFragTag keeps its old value.
                lastFragTag = newFragTag;
            }


            // Naming the entry newFragTag is what lets the top-of-stack checks here and in
            // onBackPressed recognise the screen. Popping it reverses the whole transaction, so
            // the hidden fragment is shown again.
            fragmentTransaction.addToBackStack(newFragTag);
            fragmentTransaction.commit();
        }

    }

    /**
     * The values are concatenated with "" before they go into the Bundle, so a null start or total
     * reaches PhotoViewFragment as the text "null". Category is stored as given.
     */
    public void showCategoryImages(String start, String total, final String Category) {
        Logger.logDebug(logTag,"Category::"+Category);
        // The fragment is built and switched only inside the lambda passed to processDirectAd;
        // when and whether it runs depends on that method.
        processDirectAd(() -> {
            // A new instance is created on each call, so isAdded() is false in switchFragment and
            // the add branch sets lastFragTag to "ImageViewsFragmant", unless the early return
            // drops it.
            Fragment fragment1 = new PhotoViewFragment();
            Bundle args2 = new Bundle();
            args2.putString("start", "" + start);
            args2.putString("total", "" + total);
            args2.putString("Category", Category);
            fragment1.setArguments(args2);
            switchFragment(fragment1, "ImageViewsFragmant");
        });
    }

    /**
     * With an empty back stack, RESULT_CANCELED is set before super finishes the activity.
     * Otherwise super handles one back step, and count is read again to see what is left.
     */
    @Override
    public void onBackPressed() {
        int count = fragmentManager.getBackStackEntryCount();
        if (count == 0) {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        } else {
            super.onBackPressed();
            count = fragmentManager.getBackStackEntryCount();
            // No entries left means the grid from onCreate is the visible fragment again, and
            // loadImages(2) is called on it.
            if (count == 0) {
                try {
                    ImageGridFragment fragment = (ImageGridFragment) fragmentManager.findFragmentByTag("DownLoadFragmant");
                    if (fragment != null) {
                        Logger.logDebug(logTag, "DownLoadFragmant");
                        fragment.loadImages(2);
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            } else {
                try {
                    // With entries still present, only the tag of the new top entry is read and
                    // logged; a matching PhotoViewFragment is looked up but only logged.
                    String tag = fragmentManager.getBackStackEntryAt((count - 1)).getName();
                    Logger.logDebug(logTag, "Fragment visible:" + tag);
                    if (tag != null) {
                        if (tag.equals("ImageViewsFragmant")) {
                            PhotoViewFragment fragment = (PhotoViewFragment) fragmentManager.findFragmentByTag("ImageViewsFragmant");
                            if (fragment != null) {
                                Logger.logDebug(logTag, "ImageViewsFragmant");
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is set before setContentView so the layout is first measured without
        // the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_mygallery);
        setActivity((AppCompatActivity) MyGalleryActivity.this);
        initPhotoSdk();
        // The toolbar field must be assigned before setupToolbar, which dereferences it straight
        // away.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar();
        dashboardLayout = (LinearLayout) findViewById(R.id.lay_dashboard);
        // Every fragment lookup below needs this manager, so it is set before the stale-grid
        // check.
        fragmentManager = getSupportFragmentManager();
        try {
            // Any fragment already held under "DownLoadFragmant" is passed through remove() before a
            // fresh grid is added under the same tag. Errors there are only logged, so the new
            // grid is still added.
            ImageGridFragment fragment = (ImageGridFragment) fragmentManager.findFragmentByTag("DownLoadFragmant");
            if (fragment != null) {
                Logger.logDebug(logTag, "onCreate DownLoadFragmant");
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(fragment);
                fragmentTransaction.commit();
                fragmentManager.executePendingTransactions();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        downloadFragment = new ImageGridFragment();
        lastFragTag = "DownLoadFragmant";
        // This local shadows the field of the same name; the field keeps whatever value it last
        // had.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace() without addToBackStack leaves the back stack empty, which is the count == 0
        // case onBackPressed uses to finish the activity or call loadImages on the grid.
        fragmentTransaction.replace(R.id.frame_container, downloadFragment, "DownLoadFragmant");
        fragmentTransaction.commit();
        if (AppUtils.isNetworkAvailable(getActivity())) {
            // Banner and process ads start only when a network is available and the "add_data"
            // preference is nonzero; with the default of 0 neither call is made.
            if (AppUtils.getIntPref(getActivity(), "add_data", 0) != 0) {
                loadBannerAd();
                checkProcessAd();
            }
        }
    }

    /**
     * Casts the Application to MyApplication to start its image loader; any failure, including a
     * failed cast, is logged and onCreate continues.
     */
    public final void initPhotoSdk() {
        try {
            ((MyApplication) getApplication()).initImageLoader();
        } catch (Exception e) {
            Logger.logException(e);
        }

    }

    /**
     * Needs the toolbar field from onCreate. The home and up affordances are turned off, and the
     * title becomes R.string.title_downloaded.
     */
    public final void setupToolbar() {
        toolbar.setTitleTextColor(Color.WHITE);
        // The toolbar has to be passed to setSupportActionBar() before getSupportActionBar() is read
        // below. Otherwise it may be null
        // and the styling is skipped.
        setSupportActionBar(toolbar);
        toolbar.invalidate();
        if (getSupportActionBar() != null) {
            try {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
                getSupportActionBar().setHomeButtonEnabled(false);
                getSupportActionBar().setTitle(R.string.title_downloaded);
                // "#35000000" is ARGB: black with alpha 0x35, which is 53 of 255 and about 21%
                // opacity, so content shows through the bar.
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#35000000")));
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Depends on dashboardLayout having been found in onCreate; calling it earlier throws a
     * NullPointerException.
     */
    public void applyDashboardColor() {
        int color = Color.parseColor("#4DB6AC");
        dashboardLayout.setBackgroundColor(color);
    }

    /**
     * Set on the first onResume and not cleared in this class, so the dashboard color is applied
     * once per activity instance rather than on every resume.
     */
    public boolean bgColorApplied = false;

    @Override
    public void onResume() {
        super.onResume();
        if (!bgColorApplied) {
            bgColorApplied = true;
            applyDashboardColor();
        }
    }
    /**
     * Builds an ACTION_SEND intent for the file only to find which activities accept it; that
     * intent is never started here. Each resolved activity becomes an AppDetails row in a dialog,
     * and a tap hands its package name to sendImageToApp.
     */
    public void shareImage(final Activity act, final String picFilePath) {

        // The MIME subtype comes from the text after the last dot: "/sdcard/x/pic.jpg" gives
        // ".jpg", then "jpg", then "image/jpg". A path with no dot makes lastIndexOf return -1,
        // and substring(-1) throws StringIndexOutOfBoundsException.
        String extension = picFilePath.substring(picFilePath.lastIndexOf("."));
        extension = extension.replace(".", "");
        Log.e(logTag, "picUri extension : " + extension);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(picFilePath)));
        String message = act.getString(R.string.app_name);
        share.putExtra(Intent.EXTRA_TEXT, message);
        share.putExtra(Intent.EXTRA_SUBJECT, act.getString(R.string.app_name));
        share.setType("image/" + extension);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PackageManager pm = act.getPackageManager();
        final List<AppDetails> LaunchAppList = new ArrayList<>();
        // One entry is added per resolved activity, not per package, so an app with two matching
        // activities appears twice in the list.
        List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);
        for (int i = 0; i < resInfo.size(); i++) {
            AppDetails objAppDetails = new AppDetails();
            objAppDetails.packagename = resInfo.get(i).activityInfo.packageName;
            objAppDetails.app_name = (String) resInfo.get(i).loadLabel(act.getPackageManager());
            objAppDetails.drawable = resInfo.get(i).loadIcon(act.getPackageManager());
            LaunchAppList.add(objAppDetails);
        }

        final Dialog dialog = new Dialog(act);
        Window window = dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Without a window the method returns before anything is shown, and the collected list is
        // simply discarded.
        if (window == null) {
            return;
        }
        window.setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.list_default_share_apps);
        TextView title = (TextView) window.findViewById(R.id.dialogtitle);
        title.setText(R.string.lbl_share_image_via);
        final RecyclerView rcv = (RecyclerView) window.findViewById(R.id.list_share_apps);
        LinearLayoutManager layoutManager = new LinearLayoutManager(act, LinearLayoutManager.VERTICAL, false);
        rcv.setLayoutManager(layoutManager);
        rcv.setHasFixedSize(true);
        final ShareAppsAdapter sharePicAdapter = new ShareAppsAdapter();
        rcv.setAdapter(sharePicAdapter);
        sharePicAdapter.setItems(LaunchAppList);
        // The chosen row's packagename selects the sending branch in sendImageToApp; the dialog is
        // dismissed once that call returns.
        sharePicAdapter.setOnItemClickListener(appDetails -> {
            sendImageToApp(act, picFilePath, appDetails.packagename);
            dialog.dismiss();
        });

        // Dismissal, whether from a tap or from cancelling, clears the list handed to the adapter
        // and detaches the adapter from the RecyclerView.
        dialog.setOnDismissListener(dialog1 -> {
            try {
                LaunchAppList.clear();
                sharePicAdapter.refreshItems();
                rcv.removeAllViews();
                rcv.setAdapter(null);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        });
        dialog.show();
        // Size the dialog to 90% of the screen
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The size is applied after show(). Example: a 1080 x 2340 pixel display gives a 972 x
        // 2106 dialog, since each dimension is multiplied by 0.90f and truncated to int.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenheight = displayMetrics.heightPixels;
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(window.getAttributes());
        int dialogWindowWidth = (int) (screenWidth * 0.90f);
        int dialogWindowHeight = (int) (screenheight * 0.90f);
        layoutParams.width = dialogWindowWidth;
        layoutParams.height = dialogWindowHeight;
        window.setAttributes(layoutParams);
    }

    /**
     * Stops with a connection alert when no network is reported. Otherwise the work goes to
     * processDirectAd as a lambda. A path that is not a regular file does nothing and shows no
     * message.
     */
    public void sendImageToApp(final Activity act, final String picFilePath, final String packageName) {
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            permissionHelper.showAlert(getActivity(), getString(R.string.connection_title),
                    getString(R.string.connection_not_available));
            return;
        }
        processDirectAd(() -> {
            try {
                File file = new File(picFilePath);
                if (file.isFile()) {
                    // Scan the file first to get a content Uri for the target app
                    MediaScannerConnection.scanFile(act,
                            new String[]{file.toString()}, null,
                            (picPath, picUri) -> {
                                try {
                                    // The scan listener posts its work through runOnUiThread, so
                                    // the clipboard, the messages and every startActivityForResult
                                    // below run on the UI thread.
                                    act.runOnUiThread(() -> {
                                        Logger.logDebug(logTag, "picUri : " + picUri);
                                        Logger.logDebug(logTag, "picPath : " + picPath);
                                        String extension = picPath.substring(picPath.lastIndexOf("."));
                                        extension = extension.replace(".", "");
                                        Logger.logDebug(logTag, "picUri extension : "
                                                + extension);


                                        // The literal "set_wallpaper" selects a set-as flow
                                        // instead of naming a package. An ACTION_ATTACH_DATA
                                        // chooser is used when any activity matches with
                                        // MATCH_DEFAULT_ONLY; otherwise the image is opened with
                                        // ACTION_VIEW.
                                        if (packageName != null
                                                && packageName.length() != 0
                                                && packageName.equalsIgnoreCase("set_wallpaper")) {

                                            try {
                                                Intent it = new Intent(Intent.ACTION_ATTACH_DATA);
                                                it.addCategory(Intent.CATEGORY_DEFAULT);
                                                it.setDataAndType(picUri, "image/" + extension);
                                                it.putExtra("mimeType", "image/" + extension);
                                                Intent intent = Intent.createChooser(it, "Set as:");
                                                List<ResolveInfo> activities = act.getPackageManager().queryIntentActivities(
                                                        it, PackageManager.MATCH_DEFAULT_ONLY);
                                                boolean isIntentSafe = activities.size() > 0;
                                                if (isIntentSafe) {

                                                    // Every branch starts its intent with
                                                    // Constants.requestCodeGallery, so results come back
                                                    // to act under that single request code.
                                                    act.startActivityForResult(intent,
                                                            Constants.requestCodeGallery);

                                                } else {
                                                    Intent intentOpen = new Intent();
                                                    intentOpen.setAction(android.content.Intent.ACTION_VIEW);
                                                    intentOpen.setDataAndType(picUri, "image/" + extension);
                                                    act.startActivityForResult(intentOpen, Constants.requestCodeGallery);
                                                }
                                            } catch (Exception e1) {
                                                e1.printStackTrace();
                                            }

                                        } else {
                                            try {
                                                // The caption is copied to the clipboard for every
                                                // non-null package except "com.whatsapp", and this
                                                // happens before the branch below. Example: ""
                                                // copies the caption and then opens the image with
                                                // ACTION_VIEW, while "com.whatsapp" skips the copy
                                                // and gets the caption through EXTRA_TEXT.
                                                if (packageName != null
                                                        && !packageName.equalsIgnoreCase("com.whatsapp")) {
                                                    ClipboardManager clipboard = (ClipboardManager) act
                                                            .getSystemService(Context.CLIPBOARD_SERVICE);
                                                    ClipData clip = ClipData.newPlainText(act
                                                                    .getString(R.string.app_name),
                                                            ShareUtils.getShareMessage(act));
                                                    clipboard.setPrimaryClip(clip);
                                                    permissionHelper.showMessage(act,
                                                            act.getString(R.string.msg_caption_copied));
                                                }
                                            } catch (Exception e) {
                                                Logger.logException(e);
                                            }
                                            // A null or empty package name has no target app, so
                                            // the image is opened with a plain ACTION_VIEW on the
                                            // scanned Uri.
                                            if (packageName == null || packageName.length() == 0) {
                                                try {
                                                    Intent intent = new Intent();
                                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                                    intent.setDataAndType(picUri, "image/" + extension);
                                                    act.startActivityForResult(intent, Constants.requestCodeGallery);
                                                } catch (Exception e1) {
                                                    e1.printStackTrace();
                                                }
                                            } else if (packageName.startsWith("com.facebook")) {
                                                try {
                                                    ArrayList<Uri> photoUris = new ArrayList<Uri>();
                                                    photoUris.add(picUri);
                                                    Intent share = new Intent(
                                                            android.content.Intent.ACTION_SEND_MULTIPLE);
                                                    share.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                                                            photoUris);
                                                    share.setType("image/" + extension);
                                                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    share.setPackage(packageName);
                                                    act.startActivityForResult(share,
                                                            Constants.requestCodeGallery);
                                                } catch (Exception e1) {
                                                    e1.printStackTrace();
                                                }
                                            } else {
                                                // Every other package gets ACTION_SEND limited by
                                                // setPackage to that app, with the caption in
                                                // EXTRA_TEXT and read permission granted on the Uri.
                                                try {
                                                    Intent share = new Intent(
                                                            android.content.Intent.ACTION_SEND);
                                                    share.putExtra(Intent.EXTRA_STREAM, picUri);
                                                    String message = ShareUtils.getShareMessage(act);
                                                    share.putExtra(Intent.EXTRA_TEXT, message);
                                                    share.putExtra(Intent.EXTRA_SUBJECT,
                                                            act.getString(R.string.app_name));
                                                    share.setType("image/" + extension);
                                                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    share.setPackage(packageName);
                                                    act.startActivityForResult(share,
                                                            Constants.requestCodeGallery);
                                                } catch (Exception e1) {
                                                    e1.printStackTrace();
                                                }

                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    Logger.logException(e);
                                    permissionHelper.showMessage(act,
                                            act.getString(R.string.msg_fail_to_load_image));
                                }
                            });
                }
            } catch (final Exception e1) {
                Logger.logException(e1);
                permissionHelper.showMessage(act, act.getString(R.string.msg_fail_to_load_image));
            }

        });


    }
}
