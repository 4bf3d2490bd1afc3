/*
 * Startup screen that decides where the app goes next. Whenever it resumes while isCheck is true,
 * it checks a fixed permission list, asks for the missing ones, and loads the android config only
 * once none are left to ask for. The config entries fill versionControl, appVersion, updateContent
 * and apkUrl. These lead to a forced-upgrade prompt, an optional-upgrade prompt, or straight on to
 * memberData. memberData reloads the signed-in member, logs into JMessageClient and opens
 * MainActivity; any path that ends in startLogin clears the token and opens LoginActivity, while
 * downloadApk fetches the APK with a progress dialog and hands it to the installer.
 */
package top.norbetia.ptdx.activity.base;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.api.BasicCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.activity.main.MainActivity;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.CountDown;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.bean.MemberBean;
import top.norbetia.ptdx.help.DialogHelp;
import top.norbetia.ptdx.help.FileHelp;
import top.norbetia.ptdx.help.HttpHelp;
import top.norbetia.ptdx.help.SharedHelp;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.model.BaseModel;
import top.norbetia.ptdx.model.MemberModel;
import top.norbetia.ptdx.util.JsonUtil;

public class LoadActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Created anew on each downloadApk call and shown only from onLoading, so it stays hidden
     * until the first progress report arrives.
     */
    private ProgressDialog progressDialog;
    /**
     * These four are filled from config entries by getConfig and reset to empty in initData. If an
     * entry is absent, its value stays empty: an empty versionControl never contains
     * "<version>:1", so the forced-upgrade prompt appears.
     */
    private String apkUrl;
    private String versionControl;
    private String appVersion;
    private String updateContent;
    /**
     * Gates the check in onResume: cleared once permissions are granted so later resumes skip it,
     * left true after a denial so the check runs again when the user comes back from the settings
     * screen.
     */
    private boolean isCheck;
    private String[] permissions;

    @Override
    public void initView() {
        setContentView(R.layout.activity_base_load);
    }

    @Override
    public void initData() {
        apkUrl = "";
        appVersion = "";
        updateContent = "";
        versionControl = "";
        isCheck = true;
        // Every one of these must be granted, or must pass the result check, before the config is
        // requested.
        permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        observeKeyborad(findViewById(R.id.mainLinearLayout));
        BaseApp.get().setFullScreen(getActivity());
    }

    @Override
    public void initEven() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the system permission dialog or the app settings
        // page repeats the check until isCheck is cleared.
        if (isCheck) {
            checkPermissions(permissions);
        }
    }

    @Override
    public void onReturn() {
        ActivityManager.get().startHome(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setSlideable(false);
        super.onCreate(savedInstanceState);
    }

    /**
     * Uses request code 0; when the list is empty the config is loaded at once with no dialog.
     */
    private void checkPermissions(String... permissions) {
        List<String> needRequestPermissionList = findPermissions(permissions);
        if ((needRequestPermissionList != null) && (needRequestPermissionList.size() > 0)) {
            ActivityCompat.requestPermissions(this, needRequestPermissionList.toArray(new String[]{}), 0);
        } else {
            getConfig();
        }
    }

    /**
     * Returns true for an empty grantResults array, so an empty result counts as granted.
     */
    private boolean verifyPermissions(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds a permission when it is not granted, and also when it is granted but
     * shouldShowRequestPermissionRationale reports true.
     */
    private List<String> findPermissions(String[] permissions) {
        List<String> needRequestPermissionList = new ArrayList<>();
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(LoadActivity.this, perm) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissionList.add(perm);
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(LoadActivity.this, perm)) {
                    needRequestPermissionList.add(perm);
                }
            }
        }
        return needRequestPermissionList;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // On success isCheck is cleared and the config loads. On denial the app's settings page
        // opens and isCheck stays true, so onResume asks again after the user returns.
        if ((requestCode == -1) || (verifyPermissions(grantResults))) {
            isCheck = false;
            getConfig();
        } else {
            isCheck = true;
            ActivityManager.get().startApplicationSetting(getActivity(), getPackageName());
        }
    }

    private void getConfig() {
        BaseModel.get().getConfig("android", new HttpListener() {
            // Shared "leave" action for the forced-upgrade prompt and both error dialogs: it sends
            // the user to the home screen instead of continuing.
            private final DialogInterface.OnClickListener clickListener = (dialog, which) -> ActivityManager.get().startHome(getActivity());

            @Override
            public void onSuccess(String result) {
                try {
                    // Expects an array of objects with config_name and config_value; unrecognised
                    // names are skipped and a repeated name keeps its last value.
                    JSONArray array = new JSONArray(result);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        if (jsonObject.getString("config_name").equals("android_version_control")) {
                            versionControl = jsonObject.getString("config_value");
                        } else if (jsonObject.getString("config_name").equals("android_update_content")) {
                            updateContent = jsonObject.getString("config_value");
                        } else if (jsonObject.getString("config_name").equals("android_app_version")) {
                            appVersion = jsonObject.getString("config_value");
                        } else if (jsonObject.getString("config_name").equals("android_apk_url")) {
                            apkUrl = jsonObject.getString("config_value");
                        }
                    }
                    // The current version counts as usable only when listed as "<version>:1"
                    if (!versionControl.contains(BaseApp.get().getVersion() + ":1")) {
                        // Example: with version "1.2", a versionControl of "1.1:1,1.2:1" passes,
                        // while "1.2:0" leads here. Here the only choices are downloading or
                        // leaving.
                        DialogHelp.get().confrimYourChoice(getActivity(), "当前版本已弃用，是否升级？", (dialog, which) -> downloadApk(), clickListener);
                    } else if (!appVersion.equals(BaseApp.get().getVersion())) {
                        DialogHelp.get().confrimYourChoice(getActivity(), updateContent, (dialog, which) -> downloadApk(), (dialog, which) -> memberData());
                    } else {
                        memberData();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse error offers a retry that runs the whole config request again, or
                    // leaving through clickListener.
                    DialogHelp.get().queryDataLoadError(getActivity(), e.getMessage(), (dialog, which) -> getConfig(), clickListener);
                }
            }

            @Override
            public void onFailure(String error) {
                DialogHelp.get().queryDataLoadError(getActivity(), error, (dialog, which) -> getConfig(), clickListener);
            }
        });
    }

    private void memberData() {
        // Only a signed-in user gets a profile request; otherwise the screen waits 2 seconds and
        // goes to login.
        if (BaseApp.get().isLogin()) {
            MemberModel.get().getData(new HttpListener() {
                @Override
                public void onSuccess(String result) {
                    BaseApp.get().setMemberBean(JsonUtil.json2Bean(result, MemberBean.class));
                    // In the saved ",,"-separated mobile list, occurrences of the member's
                    // username are replaced by their mobile number, and the list is written back.
                    if (!TextUtils.isEmpty(BaseApp.get().getMemberBean().getMemberUsername())) {
                        String mobile = SharedHelp.get().getString("shared_mobile").replace(BaseApp.get().getMemberBean().getMemberUsername(), BaseApp.get().getMemberBean().getMemberMobile());
                        SharedHelp.get().putString("shared_mobile", mobile);
                    }
                    // Signs into JMessageClient with the profile's mobile and password. Code 0
                    // opens MainActivity and closes this screen; any other code shows its message
                    // and goes back to login.
                    JMessageClient.login(BaseApp.get().getMemberBean().getMemberMobile(), BaseApp.get().getMemberBean().getMemberPassword(), new BasicCallback() {
                        @Override
                        public void gotResult(int code, String desc) {
                            if (code == 0) {
                                ActivityManager.get().start(getActivity(), MainActivity.class);
                                ActivityManager.get().finish(getActivity());
                            } else {
                                ToastHelp.get().show(desc);
                                startLogin();
                            }
                        }
                    });
                }

                @Override
                public void onFailure(String error) {
                    // An invalid-token error forces a fresh login. Any other error is shown and
                    // the profile request is repeated after 2 seconds, again on each further
                    // failure.
                    if (error.contains("令牌无效")) {
                        ToastHelp.get().show("登录信息已失效，请重新登录");
                        startLogin();
                    } else {
                        ToastHelp.get().show(error);
                        new CountDown(2000, 1000) {
                            @Override
                            public void onFinish() {
                                super.onFinish();
                                memberData();
                            }
                        }.start();
                    }
                }
            });
        } else {
            new CountDown(2000, 1000) {
                @Override
                public void onFinish() {
                    super.onFinish();
                    startLogin();
                }
            }.start();
        }
    }

    private void downloadApk() {
        // Downloads from the config's apkUrl into FileHelp's download path, with auto-rename
        // turned on.
        RequestParams params = new RequestParams(apkUrl);
        params.setSaveFilePath(FileHelp.get().getDownPath());
        params.setAutoRename(true);
        params.setAutoRename(true);
        progressDialog = new ProgressDialog(getActivity());
        // Not cancellable by the user, so it closes only through the dismiss calls in the
        // callbacks below.
        progressDialog.setCancelable(false);
        x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                // Hands the saved file to the installer for this package, then closes the dialog.
                ActivityManager.get().startInstallApk(getActivity(), getPackageName(), result);
                progressDialog.dismiss();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                progressDialog.dismiss();
                // The version check runs again, so its question (upgrade or not) is asked again.
                ToastHelp.get().show(ex.getMessage());
                getConfig();
            }

            @Override
            public void onCancelled(CancelledException cex) {
                progressDialog.dismiss();
            }

            @Override
            public void onFinished() {
                progressDialog.dismiss();
            }

            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
                ToastHelp.get().show("开始下载...");
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // Runs on every progress tick. Each call re-applies the style and calls show(),
                // then updates the max and progress from the byte counts cast to int. The blank
                // number format hides the "current/max" text.
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage("正在下载...");
                progressDialog.show();
                progressDialog.setMax(((int) total));
                progressDialog.setProgress(((int) current));
                progressDialog.setProgressNumberFormat(" ");
            }
        });
    }

    private void startLogin() {
        // Clears the token both in HttpHelp and in stored preferences, then finishes this screen
        // so it is not left under the login screen.
        HttpHelp.get().setToken("");
        SharedHelp.get().putString("shared_token", "");
        ActivityManager.get().start(getActivity(), LoginActivity.class);
        ActivityManager.get().finish(getActivity());
    }

}
