/*
 * Shows the logged-in user's personal page: real name, app version, a marker for newer offline
 * maps, and rows that open map download, password change, version check, logout and a
 * device-number dialog. onCreate takes the user from AppController and registers this activity
 * there. It then runs initView before initData, because initData writes into the views that
 * initView finds. A version check shows a shared spinner and registers a PgyUpdateManager
 * listener, and each of its callbacks dismisses that spinner. checkHasNewVersionTpk matches the
 * user's visible nodes against map files in the download folder, then compares each node's version
 * with the one stored for it in the "download_version" preferences.
 */
package com.example.arcgis.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.arcgis.AppController;
import com.example.arcgis.R;
import com.example.arcgis.bean.OffLineUserData;
import com.example.arcgis.config.Constant;
import com.example.arcgis.util.FileUtil;
import com.example.arcgis.util.NetWorkUtil;
import com.example.arcgis.util.PreferencesUtil;
import com.pgyersdk.javabean.AppBean;
import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * 我的
 ***/
public class MineActivity extends Activity {
    /**
     * Log tag; it is used only by the device-number handler's debug output.
     */
    private final String TAG=MineActivity.class.getSimpleName();
    private TextView tv_realName;                                           // 姓名
    private ImageView avatar;
    private TextView min_back_button;
    private RelativeLayout rl_download_offline_map;                            // 下载离线地图
    private RelativeLayout rl_edit_password;
    private RelativeLayout rl_check_version;                                // 检查版本更新
    private TextView tv_curVersion;                                            // 当前版本信息
    private TextView tv_hasNew;                                                // 新版本信息
    private Button btn_logout;                                              // 退出登录

    private TextView tv_device_number;                                      // 设备编号

    /**
     * Re-read from AppController in onCreate, initData and checkHasNewVersionTpk, so each of them
     * sees the current login user.
     */
    private OffLineUserData.User mUser;
    private Context mContext;
    private ProgressDialog progressDialog;

    /**
     * Preferences file that maps a node id to the map version already downloaded; it is assigned
     * on each checkHasNewVersionTpk call.
     */
    private SharedPreferences mDownloadVersionPrefs;

    /**
     * Working list of the user's visible nodes, rebuilt by checkHasNewVersionTpk; it is cleared
     * first so repeated calls do not add duplicates.
     */
    private List<OffLineUserData.Node> mDataList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine);
        mUser = AppController.getLoginUser();
        mContext = this;
        AppController.setCurrentActivity(this);
        // Registered so code elsewhere can reach this page through AppController.
        AppController.setMineActivity(this);
        initView();
        initData();
    }

    private void initView() {
        tv_realName = (TextView) findViewById(R.id.tv_realName);
        avatar = (ImageView) findViewById(R.id.sdv_avatar);
        min_back_button = (TextView) findViewById(R.id.min_back_button);
        rl_check_version = (RelativeLayout) findViewById(R.id.rl_check_version);
        rl_download_offline_map= (RelativeLayout) findViewById(R.id.rl_download_offline_map);
        rl_edit_password= (RelativeLayout) findViewById(R.id.rl_edit_password);
        btn_logout = (Button) findViewById(R.id.logout);

        tv_device_number = (TextView) findViewById(R.id.tv_device_number);
        tv_curVersion = (TextView) findViewById(R.id.tv_curVersion);
        tv_hasNew = (TextView) findViewById(R.id.tv_hasNewVersion);

        rl_check_version.setOnClickListener(checkVersionListener);
        rl_download_offline_map.setOnClickListener(downloadMapClickListener);
        rl_edit_password.setOnClickListener(editPasswordClickListener);
        min_back_button.setOnClickListener(backClickListener);
        btn_logout.setOnClickListener(logoutClickListener);
        tv_device_number.setOnClickListener(deviceNumberClickListener);

        // One dialog is built here and reused for every version check; the update callbacks
        // dismiss it, and Back can also close it if no callback arrives.
        progressDialog = new ProgressDialog(mContext);                         //创建ProgessDialog对象
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);          // 设置进度条的形式为圆形转动的进度条
        progressDialog.setTitle("版本更新");
        progressDialog.setMessage("检查中...");
        progressDialog.setProgress(100);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);                                    // 设置是否可以通过点击Back键取消

        // Connectivity is checked only when the page is created, so these rows stay hidden even if
        // the network returns later.
        if (!NetWorkUtil.isNetworkAvailable(this)) {
            rl_edit_password.setVisibility(View.GONE);
            rl_check_version.setVisibility(View.GONE);
        }
    }

    private void initData() {
        // getRealName is called straight on the result, so a login user must exist before this
        // page opens.
        mUser = AppController.getLoginUser();
        tv_realName.setText(mUser.getRealName());

        // If getAppVersionName returns an empty string, the label ends in a bare "V".
        String version = "当前版本为V" + getAppVersionName(mContext) ;
        tv_curVersion.setText(version);
        // The marker shows when at least one downloaded map has a newer version than the one
        // stored for it.
        if(checkHasNewVersionTpk()){
            tv_hasNew.setVisibility(View.VISIBLE);
        }else{
            tv_hasNew.setVisibility(View.GONE);
        }
    }

    /**
     * 检查更新返回值
     */

    private void checkVersion() {
        // Each callback below dismisses the spinner first, so the spinner never stays open behind
        // the toast or the dialog.
        PgyUpdateManager.register(MineActivity.this,
                new UpdateManagerListener() {
                    @Override
                    public void onNoUpdateAvailable() {
                        progressDialog.dismiss();
                        Toast.makeText(MineActivity.this, "当前已是最新版本！", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onUpdateAvailable(final String result) {
                        progressDialog.dismiss();
                        // Parses the raw update result into an AppBean, which supplies the release
                        // note and the download URL for the dialog.
                        final AppBean appBean = getAppBeanFromString(result);
                        // 对话框通知用户升级程序
                        AlertDialog.Builder builder = new AlertDialog.Builder(MineActivity.this);
                        builder.setTitle("发现新版本，是否更新？");
                        builder.setMessage(appBean.getReleaseNote());
                        builder.setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Starts the download from the URL held in the parsed
                                        // AppBean; the confirm dialog closes when the button is
                                        // tapped.
                                        startDownloadTask(
                                                MineActivity.this,
                                                appBean.getDownloadURL());
                                    }
                                });
                        // Cancel has no action; the dialog just closes and no download starts.
                        builder.setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                    }
                                });
                        builder.show();
                    }
                }
        );
    }

    /* 得到软件显示版本信息
     */
    public String getAppVersionName(Context context) {
        // Returned as-is if getPackageInfo throws, because the exception can only come before the
        // assignment below.
        String versionName = "";
        // PackageManager:提供了很多关于应用包的相关功能,表示程序包管理器．.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            // A null or empty version name is turned into an empty string.
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }


    /**
     * Collects the visible nodes whose map file exists in the download folder and returns true on
     * the first node whose version is higher than its stored one; it returns false otherwise. As a
     * side effect it updates mUser, mDownloadVersionPrefs and mDataList.
     */
    public boolean checkHasNewVersionTpk() {
        boolean hasNew = false;
        mDownloadVersionPrefs = AppController.getAppContext().getSharedPreferences("download_version", Context.MODE_PRIVATE);
        mUser= AppController.getLoginUser();

        List<String> visibleNode = mUser.getVisibleNodes();
        // A user with no visible-node list is treated as having none, so the method returns false.
        if (null == visibleNode) {
            visibleNode = new ArrayList<>();
        }
        mDataList.clear();
        for (int i = 0; i < visibleNode.size(); i++) {
            // Ids with no matching node in the offline data are skipped.
            OffLineUserData.Node node = getNodeById(visibleNode.get(i));
            if(node!=null)
             mDataList.add(node);
        }
        Collections.sort(mDataList);
        List<OffLineUserData.Node> downloadedIdList = new ArrayList<>();
        List<File> fileList = FileUtil.getAllFileByPath(Constant.DOWNLOAD_PATH);
        for (int i = 0; i < mDataList.size(); i++) {
            OffLineUserData.Node node = mDataList.get(i);
            String downloadUrl = node.OfflineMapsUrl;
            // The map file name is the URL text after the last slash, so "maps/area1.tpk" gives
            // "area1.tpk"; a URL with no slash gives index -1, and the whole URL is used as the
            // name.
            int index = downloadUrl.lastIndexOf("/");
            String tpkName = downloadUrl.substring(index + 1, downloadUrl.length());
            // 地图是否已下载
            for (int j = 0; j < fileList.size(); j++) {
                File file = fileList.get(j);
                // 文件名
                String fileName = file.getName();
                // Files are matched by exact name; the break adds each node at most once.
                if (tpkName.equals(fileName)) {
                    downloadedIdList.add(node);
                    break;
                }
            }
        }

        for (int i = 0; i < downloadedIdList.size(); i++) {
            OffLineUserData.Node node = downloadedIdList.get(i);
            // A node with no stored version counts as version 1, so a downloaded node at version 2
            // with no record is reported as new.
            int curVersion = mDownloadVersionPrefs.getInt(node.getNODEID(), 1);
            if (node.getVersion() > curVersion) {
                hasNew = true;
                break;
            }
        }
        return hasNew;
    }
    /**
     * 根据节点id获取对应节点
     */
    private OffLineUserData.Node getNodeById(String id) {
        // Linear search over the offline data read from PreferencesUtil on every call; the first
        // node with an equal id wins, and null means no match.
        OffLineUserData.Node selectedNode = null;
        OffLineUserData offlineData = PreferencesUtil.getOffLineData();
        for (int i = 0; i < offlineData.nodes.size(); i++) {
            if (id.equals(offlineData.nodes.get(i).getNODEID())) {
                selectedNode = offlineData.nodes.get(i);
                break;
            }
        }
        return selectedNode;
    }

    /**
     * 检查更新响应事件
     */
    private View.OnClickListener checkVersionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The spinner is shown before the check so it covers the wait until a listener
            // callback dismisses it.
            progressDialog.show();
            checkVersion();
        }
    };

    /**
     * 下载离线地图响应事件
     */
    private View.OnClickListener downloadMapClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Opens the offline map download screen.
            startActivity(new Intent(MineActivity.this,MineDownLoadMapActivity.class));
        }
    };
    /**
     * 修改密码响应事件
     */
    private View.OnClickListener editPasswordClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Opens the password change screen; its row is hidden when the page is created without
            // a network.
            startActivity(new Intent(MineActivity.this,MineEditPasswordActivity.class));
        }
    };
    /**
     * 返回响应事件
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes only this page and returns to the activity below it.
            finish();
        }
    };

    /**
     * 退出登录响应事件
     */
    private View.OnClickListener logoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(MineActivity.this);
            dialog.setTitle("确定退出账户");
            // Not cancelable, so the user must pick one of the two buttons to leave the dialog.
            dialog.setCancelable(false);
            dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Opens the login screen, then finishes this page and, if AppController holds
                    // one, the main activity as well.
                    startActivity(new Intent(MineActivity.this,LoginActivity.class));
                    finish();
                    if (AppController.getMainActivity() != null) {
                        AppController.getMainActivity().finish();
                    }
                }
            });
            dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.show();
        }
    };
    
    private ClipData myClip;
    /**
     * 设备编号响应事件
     */
    private View.OnClickListener deviceNumberClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Builds the device number from three phone identifiers; the "" + prefix turns a null
            // value into the text "null", so hashCode can still be called.
            final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

            final String tmDevice = "" + tm.getDeviceId();
            final String tmSerial = "" + tm.getSimSerialNumber();
            final String androidId = "" + Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // The high 64 bits of the UUID come from the ANDROID_ID hash, widened to long. The low
            // 64 bits put the device id hash in the upper half and OR in the serial hash. With a
            // device hash of 1 and a serial hash of 2, the low bits are 0x0000000100000002. A
            // negative serial hash is sign-extended and sets all of the upper half.
            UUID deviceUuid = new UUID(androidId.hashCode(),
                    ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
            final String uniqueId =  deviceUuid.toString();

            String model = Build.MODEL;
            // Logs the derived id together with the phone model.
            Log.d(TAG,"uuid="+  uniqueId + "\n设备型号:"+model);

             AlertDialog.Builder alertDialog = new AlertDialog.Builder(MineActivity.this);       //创建Builder对象

            // 通过Builder设置属性
            alertDialog.setTitle("设备编号");                                            //设置标题
            alertDialog.setMessage("设备编号:"+uniqueId);                                    //设置提示信息
            //设置复制按钮属性
            alertDialog.setPositiveButton("复制", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The toast is shown before the text is placed on the clipboard.
                    Toast.makeText(MineActivity.this, "复制成功!",Toast.LENGTH_SHORT).show();
                    ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    clip.setText(uniqueId);
                }
            });

            // The OK button only closes the dialog.
            alertDialog.setNeutralButton("OK",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            AlertDialog dialog = alertDialog.create();           //创建AlertDialog对象
            dialog.show();
        }
    };
}
