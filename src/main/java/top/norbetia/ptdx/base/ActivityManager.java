/*
 * Keeps one app-wide list of open activities and gathers the intents used to move between screens.
 * get() returns the single shared instance, and init() must run before add() or finish(Activity),
 * since both use the list it creates. Screens add themselves and leave through finish() or
 * finishOk(), which take them off the list and then close them; exit() closes every listed screen
 * and ends the process. The start methods build an intent with named extras and launch it from the
 * given activity, while those that open system screens or other apps print any failure instead of
 * throwing.
 */
package top.norbetia.ptdx.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.dmcbig.mediapicker.PickerActivity;
import com.dmcbig.mediapicker.PickerConfig;
import com.ess.filepicker.FilePicker;

import java.io.File;
import java.util.ArrayList;

import top.norbetia.ptdx.activity.base.BrowserActivity;
import top.norbetia.ptdx.activity.base.MapActivity;
import top.norbetia.ptdx.activity.base.PlayerActivity;
import top.norbetia.ptdx.activity.chat.GroupActivity;
import top.norbetia.ptdx.activity.chat.GroupDTActivity;
import top.norbetia.ptdx.activity.chat.SingleActivity;
import top.norbetia.ptdx.activity.dynamic.DetailedActivity;
import top.norbetia.ptdx.activity.dynamic.ListActivity;
import top.norbetia.ptdx.help.ToastHelp;

/**
 * Activity 管理类
 */
@SuppressWarnings("UnusedReturnValue")
public class ActivityManager {

    /**
     * volatile so that a thread seeing a non-null instance also sees it fully built; the double
     * check in get() depends on this.
     */
    private static volatile ActivityManager instance;
    /**
     * Open activities in the order they were added; created only by init().
     */
    private ArrayList<Activity> arrayList;

    /**
     * 获取单例对象
     */
    public static ActivityManager get() {
        //双重锁定
        if (instance == null) {
            synchronized (ActivityManager.class) {
                // Checked again inside the lock because another thread may have created the
                // instance while this one waited for it.
                if (instance == null) {
                    instance = new ActivityManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化方法
     */
    public void init() {
        arrayList = new ArrayList<>();
    }

    /**
     * 退出软件方法
     */
    public void exit() {
        // Calls Activity.finish() directly rather than finish(Activity), which would remove items
        // during this loop and make the iterator throw; the list is left as is since the process
        // ends right after.
        for (Activity activity : arrayList) {
            if (activity != null) {
                activity.finish();
            }
        }
        System.exit(0);
    }

    /**
     * 添加方法
     */
    public void add(Activity activity) {
        arrayList.add(activity);
    }

    public void finish(Class<?> cls) {
        if (arrayList != null) {
            for (Activity activity : arrayList) {
                // Only an exact class match counts, so a subclass of cls is not closed, and only
                // the first match is finished.
                if (activity.getClass().equals(cls)) {
                    arrayList.remove(activity);
                    finish(activity);
                    // Stopping right after the removal is needed, because continuing a for-each
                    // over a changed ArrayList throws ConcurrentModificationException;
                    // finish(activity) then tries the removal again and finds nothing.
                    break;
                }
            }
        }
    }

    /**
     * 移除和关闭 Activity 方法
     */
    public void finish(Activity activity) {
        // Null is ignored; the activity leaves the list before it is finished, so the list never
        // holds a closing screen.
        if (activity != null) {
            arrayList.remove(activity);
            activity.finish();
        }
    }

    public void finishOk(Activity activity) {
        // The result is set before finishing so the caller's onActivityResult receives RESULT_OK.
        activity.setResult(Activity.RESULT_OK);
        finish(activity);
    }

    public void finishOk(Activity activity, Intent intent) {
        // Same as above, with the intent's extras handed back to the caller.
        activity.setResult(Activity.RESULT_OK, intent);
        finish(activity);
    }

    public void start(Activity activity, Class cls) {
        activity.startActivity(new Intent(activity, cls));
    }

    public void start(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    /**
     * The result comes back to onActivityResult of the passed activity under requestCode.
     */
    public void start(Activity activity, Class cls, int requestCode) {
        activity.startActivityForResult(new Intent(activity, cls), requestCode);
    }

    public void start(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    public void startUrl(Activity activity, String url) {
        Intent intent = new Intent(activity, BrowserActivity.class);
        // Target screens read these extras by key, so each key here must match what the target
        // reads.
        intent.putExtra("url", url);
        start(activity, intent);
    }

    public void startChatGroup(Activity activity, long id) {
        Intent intent = new Intent(activity, GroupActivity.class);
        // The id is put in as a long, so the group screen must read it as a long, while the
        // dynamic detail screen below gets a String id.
        intent.putExtra("id", id);
        start(activity, intent);
    }

    public void startPlayer(Activity activity, String path) {
        Intent intent = new Intent(activity, PlayerActivity.class);
        intent.putExtra("path", path);
        start(activity, intent);
    }

    public void startFilePicker(Activity activity, int requestCode) {
        // Lets the user pick a single file of the listed types; the pick comes back under
        // requestCode.
        FilePicker.from(activity)
                .chooseForMimeType()
                .setMaxCount(1)
                .setFileTypes("doc", "apk", "mp3", "flac", "xls", "txt", "zip")
                .requestCode(requestCode)
                .start();
    }

    public void startDynamicDetailed(Activity activity, String id) {
        Intent intent = new Intent(activity, DetailedActivity.class);
        intent.putExtra("id", id);
        start(activity, intent);
    }

    public void startVideoPicker(Activity activity, int count, int requestCode) {
        Intent intent = new Intent(activity, PickerActivity.class);
        intent.putExtra("select_mode", PickerConfig.PICKER_VIDEO);
        // count caps how many items the picker lets the user select; the three picker methods
        // differ only in select_mode.
        intent.putExtra("max_select_count", count);
        start(activity, intent, requestCode);
    }

    public void startImagePicker(Activity activity, int count, int requestCode) {
        Intent intent = new Intent(activity, PickerActivity.class);
        intent.putExtra("select_mode", PickerConfig.PICKER_IMAGE);
        intent.putExtra("max_select_count", count);
        start(activity, intent, requestCode);
    }

    public void startImageVideoPicker(Activity activity, int count, int requestCode) {
        Intent intent = new Intent(activity, PickerActivity.class);
        intent.putExtra("select_mode", PickerConfig.PICKER_IMAGE_VIDEO);
        intent.putExtra("max_select_count", count);
        start(activity, intent, requestCode);
    }

    public void startGroupDetailed(Activity activity, long id) {
        Intent intent = new Intent(activity, GroupDTActivity.class);
        intent.putExtra("id", id);
        start(activity, intent);
    }

    public void startDynamicList(Activity activity, String mobile) {
        Intent intent = new Intent(activity, ListActivity.class);
        intent.putExtra("mobile", mobile);
        start(activity, intent);
    }

    public void startChatSignle(Activity activity, String mobile) {
        Intent intent = new Intent(activity, SingleActivity.class);
        intent.putExtra("mobile", mobile);
        start(activity, intent);
    }

    public void startMap(Activity activity, double latitude, double longitude) {
        Intent intent = new Intent(activity, MapActivity.class);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        start(activity, intent);
    }

    public void startFriendDetailed(Activity activity, String mobile, String condition) {
        // The full class name is needed because the dynamic package has a DetailedActivity too.
        Intent intent = new Intent(activity, top.norbetia.ptdx.activity.friend.DetailedActivity.class);
        intent.putExtra("mobile", mobile);
        // The condition argument goes under the key from.
        intent.putExtra("from", condition);
        start(activity, intent);
    }

    public void startHome(Activity activity) {
        // Any failure, for example no activity able to take the intent, is printed and swallowed;
        // the methods below do the same.
        try {
            Intent intent = new Intent();
            // Sends the user to the launcher while the app keeps running in the background.
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startLocation(Activity activity) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startCall(Activity activity, String number) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL only fills the dialer with the number; the user still has to place the
            // call.
            intent.setData(Uri.parse("tel:" + number));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startEmail(Activity activity, String email) {
        try {
            Uri uri = Uri.parse("mailto:" + email);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            // The chooser asks each time which mail app should handle the mailto address.
            activity.startActivity(Intent.createChooser(intent, "请选择邮件类应用"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startApp(Activity activity, String packageName) {
        try {
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            // getLaunchIntentForPackage returns null when the package has no launchable activity,
            // which leads to the fixed toast instead.
            if (intent != null) {
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setAction(Intent.ACTION_MAIN);
                activity.startActivity(intent);
            } else {
                ToastHelp.get().show("未安装支付宝");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startMessage(Activity activity, String number) {
        try {
            Uri uri = Uri.parse("smsto:" + number);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startInstallApk(Activity activity, String packageName, File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.intent.action.INSTALL_PACKAGE");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(activity, packageName + ".fileprovider", file);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startApplicationSetting(Activity activity, String packageName) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Builds package:<packageName>, which opens that app's details page in system
            // settings.
            intent.setData(Uri.fromParts("package", packageName, null));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
