/*
 * Connects a game engine to Android: it takes integer-coded messages from native code and turns
 * them into dialogs, browser and web pages, mail sharing, gallery saves, video playback, vibration
 * and permission requests, and it answers query messages with strings such as paths, device
 * details and "Y"/"N" flags. The constructor reads manifest flags and starts a worker thread.
 * onActivityCreate must run before any message is handled, because it sets the activity and
 * inserts the overlay RelativeLayout that splash and video views are added to. Dialogs are kept in
 * a map keyed by message type, so a later message can close them and onActivityDestroy can dismiss
 * them all. Results and user choices go back to the engine through WJUtils.sendMessageToCpp, and
 * dialog answers use type -1.
 */
package com.fenvabex.modules;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenvabex.MyApplication;
import com.fenvabex.R;
import com.fenvabex.api.InitializeApi;
import com.fenvabex.dialog.GiftCodeDialogFragment;
import com.fenvabex.dialog.WebDialogFragment;
import com.fenvabex.dialog.XDialog;
import com.fenvabex.libcamera.ICameraToGameCallBack;
import com.fenvabex.libcamera.FenvabexCamera;
import com.fenvabex.libpromo.utils.DownloadUtils;
import com.fenvabex.media.WJMoviePlayer;
import com.fenvabex.provider.GameFileProvider;
import com.fenvabex.statistics.FenvabexTracking;
import com.fenvabex.utils.ActivityUtils;
import com.fenvabex.utils.AppHelper;
import com.fenvabex.utils.AssetsFileUtils;
import com.fenvabex.utils.DeviceUtils;
import com.fenvabex.utils.GameUtils;
import com.fenvabex.utils.LogUtils;
import com.fenvabex.utils.MetaDataUtils;
import com.fenvabex.utils.NetworkUtils;
import com.fenvabex.utils.SPUtils;
import com.fenvabex.utils.permission.Permission;
import com.fenvabex.utils.permission.PermissionUtils;
import com.fenvabex.utils.permission.RuntimeDefaultRationale;
import com.fenvabex.view.CopyrightView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.OpenUDID.OpenUDID_manager;
import org.json.JSONException;
import org.json.JSONObject;

import wj.utils.WJUtils;

/**
 * Implements the module callbacks, so it gets activity lifecycle events and engine messages; the
 * annotation gives it priority value 1000.
 */
@ModulePriority(1000)
public class MainModule implements IModule {

    /**
     * Keys are message types: 16 for exit, 9 for progress, and 3, 7 or 27 for alerts. Putting a
     * new dialog under an existing key replaces the entry, and the older dialog is not dismissed
     * by that.
     */
    private Map<Integer, Dialog> dialogMap = new HashMap<>();
    private Activity activity;
    /**
     * Null until onActivityCreate runs; playVideo adds its player view here, so video messages
     * need that call to have happened first.
     */
    private ViewGroup mSdkFrameView;
    private CopyrightView mCopyrightView;
    /**
     * Stays "" until initDeviceId sets it. On the GOOGLE_PLAY channel it is set in a callback, so
     * queries 65 and 105 can return "" before that callback arrives.
     */
    private String deviceId = "";
    /**
     * Holds the most recently created player, so resume, pause and release reach only that one;
     * the field is not cleared when playback ends.
     */
    private WJMoviePlayer moviePlayer;

    /**
     * When true, message 16 shows no exit dialog here.
     */
    private boolean useCustomExitWindow;

    /**
     * Setting this to true hands the exit prompt to other code, because message 16 then does
     * nothing in this class.
     */
    public void setUseCustomExitWindow(boolean useCustomExitWindow) {
        this.useCustomExitWindow = useCustomExitWindow;
    }

    /**
     * The WJUtils.tag value captured when the camera opens, so the camera reply goes back under
     * the same tag even if the tag changes later.
     */
    private int cameraTag;
    /**
     * Read once from the manifest meta-data in the constructor; it controls the splash behaviour
     * and whether the startup network requests run.
     */
    private boolean isHCGProject;
    private boolean needShowSplashPage;
    private InitializeApi initializeApi;

    /**
     * The cast holds because onActivityCreate always stores a RelativeLayout; before that call
     * this returns null.
     */
    public RelativeLayout getSdkFrameView() {
        return (RelativeLayout) mSdkFrameView;
    }

    private MyApplication application;
    private ModuleProvider moduleProvider;

    /**
     * Takes the application from the ModuleProvider singleton, so the provider must already hold
     * it. The worker thread started here lives until onActivityDestroy quits it.
     */
    public MainModule() {
        moduleProvider = ModuleProvider.get();
        this.application = moduleProvider.application;

        isHCGProject = MetaDataUtils.getBooleanValue("hcg_project");
        needShowSplashPage = MetaDataUtils.getBooleanValue("needShowSplashPage");

        initializeApi = new InitializeApi();

        // Work posted to this thread's handler, the Android Q+ gallery save, runs off the thread
        // that sent the message.
        workThread = new HandlerThread("GameMainModule-work");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
    }


    /**
     * 相机回调
     */
    private ICameraToGameCallBack mCameraToGameCallBack = new ICameraToGameCallBack() {
        @Override
        public void onSuccess(String s) {
            // Sends the camera result string back with type -1 and the tag saved when message 30
            // opened the camera.
            WJUtils.sendMessageToCpp(-1, cameraTag, s);
        }
    };


    //创建游戏activity后调用
    @Override
    public void onActivityCreate() {

        if (GameUtils.isUnityGame()) {
            Log.d("WJUtilsAndroid", "start...for Unity.");
        } else {
            Log.d("WJUtilsAndroid", "start...for Cocos.");
        }

        // The provider must hold the activity by now, since every later dialog and the overlay use
        // it.
        activity = moduleProvider.activity;

        //添加SDK自己的View层
        ViewGroup rootViewGroup = activity.findViewById(android.R.id.content);
        // Assumes the first child of the content view is a FrameLayout; any other layout would
        // make this cast throw.
        FrameLayout appView = (FrameLayout) rootViewGroup.getChildAt(0);

        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        // The tag and the id let other code find this overlay in the view tree.
        RelativeLayout sdkFrameView = new RelativeLayout(activity);
        sdkFrameView.setTag("view_frame");
        sdkFrameView.setId(R.id.sdk_frame);
        sdkFrameView.setLayoutParams(layoutParams);

        // Added as the last child, so it is drawn above the game's own view.
        appView.addView(sdkFrameView);

        // May swap the full-size layout params for a centred, aspect-limited size before the
        // splash is attached.
        adapterScreen(sdkFrameView);

        // Runs before mSdkFrameView is assigned, so the splash gets the parent passed in directly.
        showSplashView(sdkFrameView);

        // 引用给后面使用
        mSdkFrameView = sdkFrameView;

        // HCG projects skip all the startup network calls; the others start them here.
        if (!isHCGProject) {
            DownloadUtils.cleanUpDownloadDir();
            initializeApi.requestProductInfo();
            initializeApi.requestReviewStatus();
            initializeApi.requestPraiseRewardedParam();
            // The update check waits 5000 ms on the main handler, after the other requests have
            // been started.
            application.getMainHandler().postDelayed(() -> initializeApi.checkUpdate(), 5 * 1000);//初始化后检查更新
        }

        //初始化相机模块
        FenvabexCamera.getInstance().init(activity);

        // 获取 deviceId
        initDeviceId();
    }

    private void showSplashView(ViewGroup parent) {
        if (!needShowSplashPage) {
            return;
        }

        // Unity 游戏只有 HCG 项目才显示 copyright 页面
        if (GameUtils.isUnityGame() && !isHCGProject) {
            return;
        }

        mCopyrightView = new CopyrightView(activity, parent);
        mCopyrightView.show();
        if (isHCGProject) {
            // HCG splashes hide themselves on a timer instead of waiting for the engine.
            application.getMainHandler().postDelayed(() ->mCopyrightView.hide(), 5 * 1000);
        } else {
            // Only the non-HCG path plays sound, and its view stays up until hideSplashView is
            // called.
            playFenvabexSound();
        }
    }

    /**
     * Does nothing when no splash was ever created, so message 14 can arrive in any configuration.
     */
    private void hideSplashView() {
        if (mCopyrightView != null) {
            mCopyrightView.hide();
        }
    }

    // 回到游戏
    @Override
    public void onActivityResume() {
        // Forwards the activity resume to the current player, if one was created.
        if (moviePlayer != null) {
            moviePlayer.resume();
        }
    }

    @Override
    public void onActivityPause() {
        // Pauses video playback along with the activity.
        if (moviePlayer != null) {
            moviePlayer.pause();
        }
    }

    // 游戏完全退出
    @Override
    public void onActivityDestroy() {
        // Dismisses every tracked dialog before the activity goes away, so none of their windows
        // outlives it.
        for (Dialog dialog : dialogMap.values()) {
            dialog.dismiss();
        }
        // Clearing the map drops the references to the dismissed dialogs.
        dialogMap.clear();
        // Frees the player's resources; the field still points at the released player afterwards.
        if (moviePlayer != null) {
            moviePlayer.releasePlayer();
        }
        // 清除所有回调
        workHandler.removeCallbacksAndMessages(null);
        // 停止 thread
        workThread.quit();

        // Tracking and camera teardown run after the worker thread has been told to quit.
        FenvabexTracking.destroy();

        FenvabexCamera.getInstance().destroy();

        // 通知引擎停止
        WJUtils.sendMessageToCpp(16, 0, "");
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onApplicationCreate() {
    }

    @Override
    public void onTerminate() {
    }

    /**
     * The body is empty, so message 43 has no effect.
     */
    private void sendUmengEvent(String str) {
    }

    /**
     * Dispatches each one-way engine message by type. Unknown types fall to default and are
     * ignored. Replies, where there are any, are sent later through sendMessageToCpp.
     */
    @Override
    public void onReceiveCppMessage(int type, String str) {
        switch (type) {
            //1. 打开网页
            case 1:
                // The string is the URL itself.
                openBrowser(str);
                break;
            //16. 退出游戏
            case 16:
                // With a custom exit window enabled, this class ignores the exit request entirely.
                if (!useCustomExitWindow) {
                    showDefaultExitWindow();
                }
                break;
            //7. 展示简单信息提示框
            //9. 展示简单进度框
            case 7:
            case 9:
                // Types 7 and 9 are both parsed by showDialog; 9 becomes a progress dialog that
                // message 10 later closes.
                showDialog(type, str);
                break;
            //8. 用邮件发送文本或图片
            case 8:
            //2. 自定义邮件发送
            case 2:
                // Types 8 and 2 use different field layouts of the same '|'-separated string.
                sendMessageToApp(type, str);
                break;
            //4. 显示 Toast
            case 4:
                // Uses the application context, so the toast does not depend on the activity.
                Toast.makeText(application, str, Toast.LENGTH_LONG).show();
                break;
            //6. 扫描文件
            case 6:
            case 17:
                // Types 6 and 17 both save the file at the given path into the gallery.
                scanMediaFile(str);
                break;
            //3. 展示提示选择框
            //27. 展示自定义按钮的提示框
            case 3:
            case 27:
                // Types 3 and 27 are separated by type inside showDialog.
                showDialog(type, str);
                break;
            case 14:
                // The engine sends 14 when the non-HCG splash should go away.
                hideSplashView();
                break;
            case 22:
                // On the GOOGLE_PLAY channel the normal rate prompt is skipped; type 23 below
                // forces the prompt on any channel.
                if (!application.currentChannel.equals("GOOGLE_PLAY")) {
                    showRateDialog(str, false);
                }
                break;
            case 23:
                // Forced mode skips every stored rated, declined, count and time check.
                showRateDialog(str, true);
                break;
            case 10:
                // Closes the progress dialog stored under key 9.
                dismissDialog(9);
                break;
            case 43:
                sendUmengEvent(str);
                break;
            case 108:
                // 输入礼品码
                GiftCodeDialogFragment.show(activity.getFragmentManager(), input -> {
                    // Callback codes: 1 starts verifying and shows a progress dialog through
                    // message 9; 2 closes it and tells the engine with 109; 3 only closes it.
                    if (input == 1) {
                        onReceiveCppMessage(9, application.getString(R.string.game_api_gift_code_verifying));
                    } else if (input == 2) {
                        onReceiveCppMessage(10, "");
                        WJUtils.sendMessageToCpp(109, "");
                    } else if (input == 3) {
                        onReceiveCppMessage(10, "");
                    }
                });
                break;

            case 90:
                // The string holds a path, skip-button text and two rectangles; see playVideo.
                playVideo(str);
                break;

            case 29:
            case 63:
            case 75:
                // Types 29, 63 and 75 each build their URL differently in showWebViewDialog.
                showWebViewDialog(type, str);
                break;

            case 117:
                // A fixed 500 ms vibration with no parameters.
                vibrateDevice();
                break;
            case 133:
                // ·震动强度；
                // 1：轻微       100
                // 2：中           200
                // 其他：重        255
                impactFeedback(str);
                break;

            case 30:
                // Captured before the camera opens, because the reply callback reads this field
                // rather than the current tag.
                cameraTag = WJUtils.tag;
                FenvabexCamera.getInstance().showCamera(str, mCameraToGameCallBack);
                break;


            case 10011:
                // The string is a JSON object holding the dialog texts.
                showOutMemoryDialog(str);
                break;

            // SDK 的权限申请 API
            case 6001:
                // An empty permission list is ignored, and no 6002 reply is sent.
                if (TextUtils.isEmpty(str)) {
                    break;
                }
                requestPermission(str);
                break;
            default:
                break;
        }
    }

    /**
     * Answers synchronous engine queries with a string; unknown types return null, and boolean
     * answers are "Y" or "N".
     */
    @Override
    public String onReceiveCppMessageAndReturn(int type, String data) {
        switch (type) {
            //5.找到写入SDCard的路径
            case 5:
            case 40:
                // getExternalFilesDir returns null when shared storage is not available, and that
                // case becomes "".
                File file = application.getExternalFilesDir("game");
                return file != null ? file.getAbsolutePath() : "";
            //64.
            case 64:
                // Type 64 checks any connection, while 104 checks only Wi-Fi.
                return NetworkUtils.isInternetConnected() ? "Y" : "N";
            case 104:
                return NetworkUtils.isWIFIConnected() ? "Y" : "N";
            //18. 获取程序版本号
            case 18:
                return application.versionName;
            //77. 获取应用签名
            case 77:
                return getApkSignatures();
            case 32:
            case 38:
                return "0";
            case 33:
                return "Android";
            case 67:
                // OpenUDID can still be null before its sync in initDeviceId finishes, so "" is
                // returned then.
                return OpenUDID_manager.getOpenUDID() != null ? OpenUDID_manager.getOpenUDID() : "";
            case 65:
                return deviceId;
            case 112:
                return OpenUDID_manager.getOpenUDID() != null ? OpenUDID_manager.getOpenUDID() : "";
            case 73:
                return application.getPackageName();
            case 66:
                // The same fixed string is returned on every device; no hardware address is read.
                return "02:00:00:00:00:00";
            case 105:// 获取设备 id
                return deviceId;
            case 126:
                return application.getCurrentChannel();
            case 78:
                return application.getCurrentUmengChannel();
            case 106:
                // For example, RELEASE "13" gives "Android 13".
                return "Android " + Build.VERSION.RELEASE;
            case 26:
                return Build.MODEL;
            case 107:
                return Build.MANUFACTURER + "|" + Build.MODEL;
            case 72:
                return Build.VERSION.RELEASE;
            case 131:
                // Turns the locale string into a hyphenated form, e.g. "en_US" becomes "en-US";
                // type 113 returns the underscore form unchanged.
                return Locale.getDefault().toString().replaceAll("_", "-");
            case 114:
                return getStringResourceByName(data);
            case 80:
                // Whole seconds since boot; e.g. 125900 ms of uptime gives "125".
                return String.valueOf(SystemClock.elapsedRealtime() / 1000);
            case 111:
                return TimeZone.getDefault().getDisplayName();
            case 113:
                return Locale.getDefault().toString();
            case 147:
                // Keys of the engine's preference file joined by a separator; see getGameSPAllKey.
                return getGameSPAllKey();
            case 28:
                // Data has the form "directory|suffix".
                return getSpecifiedAssetsDirFiles(data);

            case 148:
                // 点赞奖励弹框信息
                return initializeApi.praiseRewardedParam;

            // Returns whatever the startup review-status request stored, which may still be unset
            // if that request has not completed or was skipped for HCG.
            case 151:
                return initializeApi.reviewStatus;


            // SDK 的权限申请 API
            case 6000:
                // Data is a comma-separated permission list, and "Y" means all of them are
                // granted.
                return hasPermissions(data);

            case 3771:
                // The path is read from the assets through the activity, so the activity must be
                // set.
                return assetFileExists(data);
            case 3772:
                return readAssetFile(data);

            default:
                // Null tells the engine the type is not handled here.
                return null;
        }
    }

    /**
     * Reuses the cached dialog under key 16. A second request while it is showing returns early,
     * so only one exit prompt is ever visible.
     */
    private void showDefaultExitWindow() {
        Dialog dialog = dialogMap.get(16);
        if (dialog != null) {
            if (dialog.isShowing()) {
                return;
            }
        } else {
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.game_api_exit_game_title)
                    .setMessage(R.string.game_api_exit_game_message)
                    .setPositiveButton(R.string.game_api_yes, (dialog1, which) -> {
                        // The engine is told about the exit before the process ends.
                        WJUtils.sendMessageToCpp(16, "");
                        AppHelper.exitApp();
                    })
                    .setNegativeButton(R.string.game_api_no, (dialog12, which) -> {
                    })
                    .setCancelable(false)
                    .create();
            dialogMap.put(16, dialog);
        }
        dialog.show();
        // Called after show(), because the dialog window only exists once it has been shown.
        GameUtils.hideWindowNavigationBar(dialog.getWindow());
    }

    /**
     * Needs the JSON keys title, message and yesBtnText. A missing key throws inside the try and
     * leaves the later fields null, so no dialog appears; e.g. {"title":"T"} sets only the title.
     */
    private void showOutMemoryDialog(String text) {
        LogUtils.D("showOutMemoryDialog:text= " + text);
        String title = null;
        String message = null;
        String yesBtnText = null;
        try {
            JSONObject jsonObject = new JSONObject(text);
            title = jsonObject.getString("title");
            message = jsonObject.getString("message");
            yesBtnText = jsonObject.getString("yesBtnText");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (title != null && message != null && yesBtnText != null) {
            // Not stored in dialogMap, so destroy does not dismiss it and a repeat message shows
            // another one.
            Dialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(yesBtnText, (dialog1, which) -> {
                        // Its only button reports back with 10011, the same type that opened it.
                        WJUtils.sendMessageToCpp(10011, "");
                    })
                    .setCancelable(false)
                    .create();
            dialog.show();
            GameUtils.hideWindowNavigationBar(dialog.getWindow());
        }
    }


    /**
     * str is comma-separated, e.g. "android.permission.CAMERA,android.permission.RECORD_AUDIO".
     * The outcome goes to the engine as 6002 with "Y" or "N", except that permanently denied ones
     * first open the settings prompt.
     */
    private void requestPermission(String str) {
        String[] params = str.split(",");
        PermissionUtils.with(activity)
                .runtime()
                .permission(params)
                .rationale(new RuntimeDefaultRationale())
                .onGranted(permissions -> {
                    requestPermissionSuccess();
                })
                .onDenied(deniedPermissions -> {
                    // If any permission is marked never-ask-again, the system dialog cannot be
                    // shown again, so the user is sent to the settings screen.
                    if (PermissionUtils.hasAlwaysDeniedPermission(activity, deniedPermissions)) {
                        showSettingDialog(activity, deniedPermissions);
                    } else {
                        requestPermissionFailed();
                    }
                })
                .start();
    }

    /**
     * Display setting dialog.
     */
    private void showSettingDialog(Activity context, final List<String> permissions) {
        // Builds a list of readable permission names joined by a localized separator, e.g.
        // "Camera, Microphone", for the message text.
        String separator = context.getString(R.string.dialog_rationale_msg2_sep);
        final StringBuilder sb = new StringBuilder();
        final List<String> nameList = Permission.transformText(context, permissions);
        for (String name : nameList) {
            // The separator goes only between names, never before the first one.
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(name);
        }

        final String message = context.getResources().getString(R.string.dialog_rationale_setting_msg2, sb.toString());
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_button_setting, (dialog1, which) -> PermissionUtils.with(context)
                        .runtime()
                        .setting()
                        .onComeback(() -> {
                            // On return from settings, all the originally denied permissions are
                            // checked again, and the engine gets a single Y or N.
                            String[] permissionArray = permissions.toArray(new String[permissions.size()]);
                            if (PermissionUtils.hasPermissions(context, permissionArray)) {
                                requestPermissionSuccess();
                            } else {
                                requestPermissionFailed();
                            }
                        })
                        .start())
                .setNegativeButton(R.string.dialog_button_cancel, (dialog12, which) -> requestPermissionFailed())
                .show();
        // Done after show() so the dialog window exists.
        GameUtils.hideWindowNavigationBar(dialog.getWindow());
    }

    /**
     * Returns "Y" only if every listed permission is granted.
     */
    private String hasPermissions(String data) {
        String[] params = data.split(",");
        boolean hasAllPermissions = PermissionUtils.hasPermissions(application, params);
        return hasAllPermissions ? "Y" : "N";
    }

    /**
     * Success and failure share type 6002 and differ only in the payload.
     */
    private void requestPermissionSuccess() {
        WJUtils.sendMessageToCpp(6002, "Y");
    }

    private void requestPermissionFailed() {
        WJUtils.sendMessageToCpp(6002, "N");
    }

    // 评分弹框
    private void showRateDialog(String param, boolean isForce) {
        String url;
        boolean rateOnce;
        try {
            String[] params = param.split(",");
            url = params[2];
            rateOnce = "1".equals(params[3]);
        } catch (Exception e) {
            Log.w("WJUtilsAndroid", "show Rate Dialog  (param parser exception).");
            return;
        }
        // The current version name is compared with, and later saved as, the is_rated value.
        String version = application.versionName;
        if (!isForce) {
            // is_rated holds the version name at the time the user chose to rate, or null if they
            // never did.
            String sp_rated = SPUtils.getInstance().getString("is_rated", null);
            if (rateOnce) {// 当前版本已经评分过则不再询问
                // With rate-once set, a rating on an older version does not block the prompt; only
                // the same version does.
                if (version.equals(sp_rated)) {
                    Log.w("WJUtilsAndroid", "show Rate Dialog  (already rated).");
                    return;
                }
            } else {// 评分过则不再询问
                if (sp_rated != null) {
                    Log.w("WJUtilsAndroid", "show Rate Dialog  (already rated).");
                    return;
                }
            }

            // One "no thanks" blocks every later non-forced prompt.
            boolean sp_rate_declined = SPUtils.getInstance().getBoolean("rate_declined", false);
            if (sp_rate_declined) {// 拒绝过则不在询问
                Log.w("WJUtilsAndroid", "show Rate Dialog (show declined).");
                return;
            }

            // The stored count only goes up to 2, because it is saved only while below 3, so the
            // value read here is at most 3.
            int count = SPUtils.getInstance().getInt("rate_count", 0) + 1;
            if (count < 3) {// 统计调用的次数, 小于 3 后面会用来判断
                SPUtils.getInstance().put("rate_count", count);
            }

            // The first call stamps the current time, so the prompt waits at least a day from
            // then.
            long lastTime = SPUtils.getInstance().getLong("rate_later", 0);
            if (lastTime == 0) {// 第一次调用
                lastTime = System.currentTimeMillis();
                SPUtils.getInstance().put("rate_later", lastTime);
            }
            // Trace: call 1 stores count 1 and the time, then returns here; a second call on the
            // same day stores 2 and returns; a call a day or more later reads 3, skips the store,
            // passes this check and the count check, and shows the dialog.
            if (System.currentTimeMillis() - lastTime < DateUtils.DAY_IN_MILLIS) {// 上次询问后间隔不超过一天
                Log.w("WJUtilsAndroid", "show Rate Dialog (show later).");
                return;
            }

            // Also blocks the case where the day has passed but fewer than three calls have been
            // made.
            if (count < 3) {
                Log.w("WJUtilsAndroid", "show Rate Dialog (show next time).");
                return;
            }
        }

        // Forced calls reach here directly, skipping all the stored checks above.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.game_api_rate_message)
                .setPositiveButton(R.string.game_api_rate_now, (dialog1, which) -> {// 立即评分
                    // Saves the version before opening the store link, so the rate-once check
                    // finds it next time.
                    SPUtils.getInstance().put("is_rated", version);
                    GameUtils.openUrl(activity, url);
                })
                .setNeutralButton(R.string.game_api_rate_later, (dialog12, which) -> SPUtils.getInstance().put("rate_later", System.currentTimeMillis()))// 稍后评分
                .setNegativeButton(R.string.game_api_rate_no_thanks, (dialog13, which) -> SPUtils.getInstance().put("rate_declined", true))// 不评
                .show();
        GameUtils.hideWindowNavigationBar(dialog.getWindow());

    }

    //打开网页url
    private void openBrowser(String url) {
        // Sends the URL straight to GameUtils.openUrl.
        GameUtils.openUrl(activity, url);
    }

    //SHOW_DIALOG_CHOICE
    //SHOW_DIALOG_ONLY_MSG
    //SHOW_PROGRESS_DIALOG
    //CLOSE_WAITTING_UI
    @SuppressLint("WrongConstant")
    private void dismissDialog(int type) {
        // Does nothing if there is no dialog or it is already hidden; the map entry stays and is
        // replaced by the next dialog of that type.
        Dialog dialog = dialogMap.get(type);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Created and started in the constructor, quit in onActivityDestroy.
     */
    private HandlerThread workThread;
    private Handler workHandler;

    /**
     * Copies an image file into the device gallery. On Android Q+ the work runs on the worker
     * thread through MediaStore. Below Q it first needs the write-storage permission and then uses
     * the legacy insertImage call.
     */
    private void scanMediaFile(final String filePath) {

        final File imageFile = new File(filePath);

        // A missing file only logs; no toast is shown.
        if (!imageFile.exists()) {
            Log.w("WJUtilsAndroid", "scan image imageFile failed. imageFile is not exists. " + filePath);
            return;
        }
        final ContentResolver contentResolver = application.getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Decoding and writing the image happen on the worker thread, off the caller's thread.
            workHandler.post(() -> {
                final ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, imageFile.getName());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                // IS_PENDING = 1 hides the entry until its bytes are written; it is cleared below,
                // and an entry whose writing failed is deleted.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);

                // A null Uri from insert ends the task with no toast or log.
                final Uri imageUri = contentResolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                if (imageUri != null) {
                    // The try-with-resources closes the descriptor on every path; the early return
                    // for a null descriptor leaves the pending row in place.
                    try (ParcelFileDescriptor descriptor = contentResolver.openFileDescriptor(imageUri, "w", null)) {
                        if (descriptor == null) {
                            Log.w("MediaSave", "scan image imageFile failed. ParcelFileDescriptor is null.");
                            return;
                        }
                        final FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
                        //将文件写入
                        FileOutputStream fos = new FileOutputStream(fileDescriptor);
                        // The whole file is decoded into memory and written back out as JPEG, so a
                        // PNG source is re-encoded.
                        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                        if (bitmap == null) {
                            // Throwing routes a non-image file into the catch below, which deletes
                            // the pending row.
                            throw new IOException("scan image imageFile failed. It is not an image. " + filePath);
                        }
                        // Quality 100 is the highest JPEG setting, the least lossy.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                        bitmap.recycle();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Removes the half-written entry so it does not stay in the gallery.
                        contentResolver.delete(imageUri, null, null);
                        Toast.makeText(application, R.string.save_failed, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Clearing the values first makes the update change only IS_PENDING.
                    values.clear();
                    values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    contentResolver.update(imageUri, values, null, null);
                    Toast.makeText(application, application.getString(R.string.game_api_picture_save_success), Toast.LENGTH_SHORT).show();
                    Log.d("WJUtilsAndroid", "androidQ save to album complete " + imageUri);
                }
            });
        } else {
            // Before Q, writing to shared storage needs the legacy write permission at runtime.
            PermissionUtils.with(application)
                    .runtime()
                    .permission("android.permission.WRITE_EXTERNAL_STORAGE")
                    .rationale((context, data, executor) -> {

                        // The rationale dialog lets the user continue the request or cancel it;
                        // cancelling shows the save-failed toast.
                        AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setTitle(R.string.permission_rationale_title)
                                .setMessage(R.string.permission_rationale_message)
                                .setCancelable(false)
                                .setPositiveButton(R.string.game_api_ok, (dialog1, which) -> executor.execute())
                                .setNegativeButton(R.string.game_api_cancel, (dialog12, which) -> {
                                    executor.cancel();
                                    Toast.makeText(application, R.string.save_failed, Toast.LENGTH_SHORT).show();
                                })
                                .show();
                        GameUtils.hideWindowNavigationBar(dialog.getWindow());
                    })
                    .onGranted(permissions -> {
                        // Runs only after the permission is granted.
                        scanMediaFileLowerApi(imageFile);
                    })
                    .onDenied(deniedPermissions -> {
                        // The settings prompt appears when the permission is permanently denied,
                        // or when the manufacturer name matches the string checked here and the
                        // write permission was denied; any other denial ends silently.
                        if (PermissionUtils.hasAlwaysDeniedPermission(activity, deniedPermissions) || (Build.MANUFACTURER.toLowerCase().contains("vivo") && deniedPermissions.contains("android.permission.WRITE_EXTERNAL_STORAGE"))) {
                            AlertDialog dialog = new AlertDialog.Builder(activity)
                                    .setCancelable(false)
                                    .setTitle(R.string.permission_rationale_title)
                                    .setMessage(R.string.permission_setting_message)
                                    .setPositiveButton(R.string.dialog_button_setting, (dialog1, which) -> PermissionUtils.with(application)
                                            .runtime()
                                            .setting()
                                            .onComeback(() -> {
                                                // After returning from settings the permission is
                                                // checked again before saving.
                                                if (PermissionUtils.hasPermissions(application, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                                                    scanMediaFileLowerApi(imageFile);
                                                } else {
                                                    Toast.makeText(application, R.string.save_failed, Toast.LENGTH_SHORT).show();
                                                }
                                            })
                                            .start())
                                    .setNegativeButton(R.string.dialog_button_cancel, (dialog12, which) -> Toast.makeText(application, R.string.save_failed, Toast.LENGTH_SHORT).show())
                                    .show();
                            GameUtils.hideWindowNavigationBar(dialog.getWindow());
                        }
                    })
                    .start();
        }
    }

    /**
     * Legacy path that stores the file through insertImage by its path, with "game screenshots" as
     * the description.
     */
    private void scanMediaFileLowerApi(File imageFile) {
        ContentResolver resolver = application.getContentResolver();
        try {
            String uriOld = MediaStore.Images.Media.insertImage(resolver, imageFile.getPath(), imageFile.getName(), "game screenshots");
            // insertImage gives null when the file can't be decoded or stored.
            Toast.makeText(application, uriOld == null ? R.string.save_failed : R.string.game_api_picture_save_success, Toast.LENGTH_SHORT).show();
            Log.d("WJUtilsAndroid", "android lower save to album complete " + uriOld);
        } catch (FileNotFoundException e) {
            // Missing-file and permission failures are only logged, with no toast.
            Log.w("WJUtilsAndroid", "android lower save to album failed. file not found.");
        } catch (SecurityException se) {
            Log.w("WJUtilsAndroid", "android lower save to album failed. permission denied.");
        }
    }

    /**
     * Splits the param on '|'. Type 2 reads address|subject|body|attachment; type 8 ignores field
     * 0 and reads attachment from 1 and body from 2. Missing trailing fields stop parsing but keep
     * the values read so far; e.g. "a@b|Hi|Text" leaves the attachment null and shares plain text.
     */
    private void sendMessageToApp(int type, String param) {
        String title = null;
        String address = null;
        String subject = null;
        String body = null;
        String attachments = null;
        try {
            // The pipe is escaped because split takes a regular expression.
            String[] params = param.split("\\|");
            if (type == 2) {
                title = application.getString(R.string.game_api_send_mail_title);
                address = params[0];
                subject = params[1];
                body = params[2];
                attachments = params[3];
            } else if (type == 8) {
                title = application.getString(R.string.game_api_send_mail_title);
                attachments = params[1];
                body = params[2];
            }
        } catch (IndexOutOfBoundsException ignored) {
            Log.w("WJUtilsAndroid", "sending mail waring. IndexOutOfBoundsException. ");
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        // An address is added only when one was parsed, so type 8 never sets a recipient.
        if (!TextUtils.isEmpty(address)) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});

            // VIVO 渠道不发邮件, 只显示客服邮箱
            if (address.contains("@gamestudio") && "VIVO".equals(application.currentChannel)) {
                new XDialog.Builder(activity).setMessage("客服邮箱：care@gamestudio.example").setPositiveButton("", null).show();
                return;
            }
        }
        if (!TextUtils.isEmpty(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (!TextUtils.isEmpty(body)) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }

        if (!TextUtils.isEmpty(attachments)) {
            Uri uri;
            // From Android N on, a file path must be shared as a content Uri through the app's
            // provider authority; file Uris are used only below N.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = GameFileProvider.getUriForFile(application,
                        application.getPackageName() + ".game.files.provider", new File(attachments));
            } else {
                uri = Uri.fromFile(new File(attachments));
            }
            if (uri != null) {
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } else {
            intent.setType("text/plain");
        }
        // setFlags replaces any flags set earlier, leaving only NEW_TASK on this intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (type == 8) {
            // Type 8 uses request code 8, and onActivityResult here ignores the result.
            activity.startActivityForResult(Intent.createChooser(intent, title), 8);
        } else {
            activity.startActivity(Intent.createChooser(intent, title));
        }
    }

    /**
     * The param has the form "path|skipText|x,y,w,h|x,y,w,h", with the button rectangle first and
     * the video frame second. All four fields must be present.
     */
    private void playVideo(String param) {
        String[] params = param.split("\\|");
        String videoPath = params[0];
        String buttonTxt = params[1];
        // buttonPosition: left, top, width, height. 这里是基于 view 的坐标系的 rect
        Rect buttonPosition = parseRectString(params[2]);
        Rect videoFrame = parseRectString(params[3]);

        // Each call makes a new player and replaces the field; the previous player's view is not
        // removed here.
        moviePlayer = new WJMoviePlayer(activity);
        mSdkFrameView.addView(moviePlayer);

        // A zero-width frame, e.g. "0,0,0,0", means full screen.
        if (videoFrame.width() != 0) {
            moviePlayer.setFrame(videoFrame);
        } else {
            // 默认全屏播放
            moviePlayer.setFullScreen();
        }

        // On completion the engine gets message 90 with tag 0, and the player's view is removed
        // from the overlay.
        moviePlayer.play(videoPath, wjMoviePlayer -> {
            WJUtils.sendMessageToCpp(90, 0, "");

            mSdkFrameView.removeView(wjMoviePlayer);
        });

        // 有按钮文字和位置时才显示跳过按钮
        if (buttonTxt.length() > 0 && buttonPosition.width() > 0) {
            moviePlayer.showSkipButtonOnClick(buttonTxt, buttonPosition);
        }
    }

    /**
     * Turns "x,y,w,h" into left, top, right, bottom; e.g. "10,20,100,50" gives Rect(10,20,110,70).
     * Non-numeric parts or fewer than four fields throw.
     */
    private Rect parseRectString(String str) {
        String[] temp = str.split(",");
        int x = Integer.parseInt(temp[0]);
        int y = Integer.parseInt(temp[1]);
        int width = Integer.parseInt(temp[2]);
        int height = Integer.parseInt(temp[3]);
        return new Rect(x, y, width + x, height + y);
    }

    //SHOW_DIALOG_CHOICE
    //SHOW_DIALOG_ONLY_MSG
    //SHOW_PROGRESS_DIALOG
    @SuppressLint("WrongConstant")
    private void showDialog(int type, String param) {
        // Splits the param on '|'. A single field is the message only. With two or more, the
        // fields are title, message, positive, neutral and negative, and parsing stops at the
        // first missing index; e.g. "T|M|OK" leaves neutral and negative null.
        String title = null;
        String msg = null;
        String positive = null;
        String neutral = null;
        String negative = null;

        String[] params = param.split("\\|");
        // Two or more fields mean a title is present; one field is only a message.
        boolean paramIsValid = params.length > 1;// 参数是否有效

        try {
            if (!paramIsValid) {
                msg = params[0];
            } else {
                title = params[0];
                msg = params[1];
                positive = params[2];
                neutral = params[3];
                negative = params[4];
            }
        } catch (IndexOutOfBoundsException ignored) {
            Log.w("WJUtilsAndroid", "show dialog waring. IndexOutOfBoundsException. ");
        }

        // Type 9 is an indeterminate progress dialog that cannot be cancelled; it is stored under
        // 9 so message 10 can close it.
        if (type == 9) {
            ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setTitle(title);
            dialog.setMessage(msg);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
            GameUtils.hideWindowNavigationBar(dialog.getWindow());
            dialogMap.put(type, dialog);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg);
        // Type 3 replies "Y" or "N" with type -1.
        if (type == 3) {
            builder.setPositiveButton(R.string.game_api_yes, (dialog1, which) -> WJUtils.sendMessageToCpp(-1, "Y"))
                    .setNegativeButton(R.string.game_api_no, (dialog12, which) -> WJUtils.sendMessageToCpp(-1, "N"))
                    .setOnCancelListener(dialog -> WJUtils.sendMessageToCpp(-1, "N"));
        } else if (type == 7) {
            // Type 7 has one OK button that replies "O".
            builder.setPositiveButton(R.string.game_api_ok, ((dialog, which) -> WJUtils.sendMessageToCpp(-1, "O")))
                    .setOnCancelListener(dialog -> WJUtils.sendMessageToCpp(-1, "O"));
        } else if (type == 27) {
            // Type 27 uses the caller's button texts and replies "1", "2" or "3" for positive,
            // neutral and negative.
            builder.setPositiveButton(positive, ((dialog, which) -> WJUtils.sendMessageToCpp(-1, "1")));
            // Neutral and negative buttons are added only when their fields were present.
            if (neutral != null) {
                builder.setNeutralButton(neutral, ((dialog, which) -> WJUtils.sendMessageToCpp(-1, "2")));
            }
            if (negative != null) {
                builder.setNegativeButton(negative, ((dialog, which) -> WJUtils.sendMessageToCpp(-1, "3")))
                        .setOnCancelListener(dialog -> WJUtils.sendMessageToCpp(-1, "3"));
            }
        }
        builder.setCancelable(false);

        // Stored after showing, replacing any earlier entry of the same type.
        AlertDialog dialog = builder.show();
        GameUtils.hideWindowNavigationBar(dialog.getWindow());

        dialogMap.put(type, dialog);
    }

    /**
     * Type 29 uses the whole param as the URL when there is one field; otherwise it reads
     * "appId|baseUrl" and appends query parameters. Type 63 always needs both fields. Type 75 uses
     * the whole param, and closing it sends message 76.
     */
    private void showWebViewDialog(int type, String param) {
        String[] params = param.split("\\|");
        if (type == 29) {
            String title = application.getString(R.string.game_api_show);
            if (params.length == 1) {
                WebDialogFragment.show(activity.getFragmentManager(), title, param);
            } else {
                StringBuilder sb = new StringBuilder(params[1]);
                if (params[1].contains("?")) {
                    sb.append("&");
                } else {
                    sb.append("?");
                }
                String url = sb.append("appId=").append(params[0])
                        .append("&platform=").append("googleplay")
                        .append("&likeInfo.udid=").append(OpenUDID_manager.getOpenUDID()) // 描述:设备id
                        .append("&likeInfo.mac=").append("02:00:00:00:00:00") // 描述:设备mac地址
                        .append("&lang=").append(Locale.getDefault().getLanguage())
                        .toString();
                WebDialogFragment.show(activity.getFragmentManager(), title, url);
            }
        } else if (type == 63) {
            StringBuilder sb = new StringBuilder(params[1]);
            if (params[1].contains("?")) {
                sb.append("&");
            } else {
                sb.append("?");
            }
            String url = sb.append("appId=").append(params[0])
                    .append("&devicetype=").append("googleplay")
                    .append("&os_lang=").append(Locale.getDefault().getLanguage())
                    .toString();
            WebDialogFragment.show(activity.getFragmentManager(),
                    application.getString(R.string.game_api_for_parents),
                    url);
        } else if (type == 75) {
            WebDialogFragment.show(activity.getFragmentManager(),
                    application.getString(R.string.game_api_candy_story),
                    param,
                    () -> WJUtils.sendMessageToCpp(76, ""));
        }
    }


    /**
     * Accepts "duration|style" or just "style"; e.g. "80|2" vibrates for 80 ms at strength 200,
     * and "1" for 40 ms at strength 100.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @SuppressLint("WrongConstant")
    public void impactFeedback(String str) {
        // style: 震动强度；1：轻微，2：中，其他：重；

        // 不传震动时间，默认 40ms
        long duration = 40; //震动时长(毫秒)
        String style;
        if (str.contains("|")) {
            // 时间|效果 的形式
            String[] split = str.split("\\|");
            duration = Long.parseLong(split[0]);
            style = split[1];
        } else {
            style = str;
        }

        // Any style other than "1" or "2", including "3", keeps strength 255.
        int strength = 255;//震动强度
        if ("1".equals(style)) {
            strength = 100;
        } else if ("2".equals(style)) {
            strength = 200;
        } else if ("3".equals(style)) {
            strength = 255;
        }

        Vibrator vibrator = (Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE);
        // Returns quietly on devices with no vibrator.
        if (vibrator == null || !vibrator.hasVibrator()) return;
        try {
            // From Android O the strength sets the amplitude; below O only the duration is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, strength));
            } else {
                vibrator.vibrate(duration);
            }
        } catch (Exception ignored) {
        }
    }

    // 震动设备
    private void vibrateDevice() {
        // Vibrates for a fixed 500 ms and does not check hasVibrator.
        Vibrator vibrator = (Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) return;
        vibrator.vibrate(500);
    }

    // 通过字符串名字获得字符串的本地化
    private String getStringResourceByName(String name) {
        // Looks up a string resource by its name in the app's own package and returns its text in
        // the current locale.
        String packageName = application.getPackageName();
        int resId = application.getResources().getIdentifier(name, "string", packageName);
        return application.getResources().getString(resId);
    }

    // 获取签名
    private String getApkSignatures() {
        // Joins the character form of every signing signature into one string; if the package
        // lookup fails it returns "".
        PackageInfo packageInfo;
        int flags = PackageManager.GET_SIGNATURES;
        try {
            packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), flags);
            Signature[] signatures = packageInfo.signatures;
            StringBuilder buffer = new StringBuilder();
            for (Signature signature : signatures) {
                // Several signatures are joined with no separator.
                buffer.append(signature.toCharsString());
            }
            return buffer.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * param is "directory|suffix"; e.g. files a.png and b.txt with suffix ".png" give "a.png|".
     * Each match ends with '|', and an empty or unreadable directory gives "".
     */
    private String getSpecifiedAssetsDirFiles(String param) {
        String[] params = param.split("\\|");
        try {
            AssetManager assets = application.getAssets();
            String[] list = assets.list(params[0]);
            if (list == null) {
                return "";
            }
            StringBuilder result = new StringBuilder();
            for (String s : list) {
                if (s.endsWith(params[1])) {
                    result.append(s).append("|");
                }
            }
            return result.toString();
        } catch (IOException e) {
            return "";
        }
    }

    private String getGameSPAllKey() {
        // Reads the engine's preference file, which is named after the package name plus
        // ".v2.playerprefs".
        SharedPreferences sharedPreferences = application.getSharedPreferences(application.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        Map<String, ?> map = sharedPreferences.getAll();
        StringBuilder keyBuilder = new StringBuilder();
        // Keys are joined with "##@##" in the map's own iteration order; an empty file gives "".
        for (String key : map.keySet()) {
            if (keyBuilder.length() > 0) {
                keyBuilder.append("##@##");
            }
            keyBuilder.append(key);
        }
        return keyBuilder.toString();
    }

    // 适配全面屏
    private void adapterScreen(ViewGroup viewGroup) {
        // Adapts only on all-screen devices, for non-Unity games, when the manifest flag is set.
        boolean needAdapt = DeviceUtils.isAllScreenDevice() && !GameUtils.isUnityGame() && MetaDataUtils.getBooleanValue("needAdapterShapedScreen");

        if (!needAdapt) {
            return;
        }

        Log.d("WJUtilsAndroid", "is all screen device.");
        DisplayMetrics metrics = ActivityUtils.getScreenMetrics();

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // Limits the longer side to 1.77 times the shorter one; e.g. portrait 1080x2340 becomes
        // 1080x1911, and landscape 2340x1080 becomes 1911x1080, centred in the parent.
        if (width > height) {// 调转屏幕后的情况
            width = (int) (height * 1.77f);
        } else {//正常情况
            height = (int) (width * 1.77f);
        }

        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(width, height);
        layoutParams.gravity = Gravity.CENTER;
        viewGroup.setLayoutParams(layoutParams);
    }

    private void initDeviceId() {
        // Starts the OpenUDID sync here; queries 67 and 112 read its value and return "" until it
        // exists.
        OpenUDID_manager.sync(application);

        String channel = application.getCurrentChannel();
        // GOOGLE_PLAY gets its id asynchronously through a callback; other channels read it
        // synchronously below.
        if ("GOOGLE_PLAY".equals(channel)) {
            DeviceUtils.getDeviceIdByGooglePlay(application, new DeviceUtils.Callback() {
                @Override
                public void onSuccess(String deviceId) {
                    // Rejects ids made only of '0', '|' or '-', e.g.
                    // "00000000-0000-0000-0000-000000000000", so deviceId stays "" instead.
                    String regex = "^[0|-]+$";
                    Matcher matcher = Pattern.compile(regex).matcher(deviceId);
                    if (!matcher.matches()) {
                        MainModule.this.deviceId = deviceId;
                    }
                }

                @Override
                public void onFailed(String message) {
                    // On failure the id stays "", and the message is only logged.
                    LogUtils.W(message);
                }
            });
        } else {
            deviceId = DeviceUtils.getDeviceIdentifiers();
        }
    }

    private String assetFileExists(String path) {
        return AssetsFileUtils.assetsFileExists(activity, path) ? "Y" : "N";
    }

    private String readAssetFile(String path) {
        return AssetsFileUtils.readFiles(activity, path);
    }

    // 播放启动页音频
    private void playFenvabexSound() {
        try {
            // MediaPlayer.create returns null when the resource cannot be prepared; the catch
            // below takes the resulting exception.
            MediaPlayer mediaPlayer = MediaPlayer.create(application, R.raw.titlesound);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.start();
            mediaPlayer.setLooping(false);
            // Releases the player once the sound has played a single time, since looping is off.
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
