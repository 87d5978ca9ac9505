/*
 * Lists the offline map nodes that the logged-in user can see, and lets each one be downloaded,
 * cancelled or deleted through the system DownloadManager. Setup builds the list from the user's
 * visible node ids and marks nodes whose file name already exists in Constant.DOWNLOAD_PATH as
 * finished. Unless AppController already holds a schedule, it also starts a three-second timer
 * whose ticks reach the main thread through a Handler. Each download stores its DownloadManager id
 * under the node id in the download_status preferences. queryDownloadStatus reads those ids back
 * to update the adapter, renames a finished .temp file to its final name and records the node's
 * version in download_version. downloadedIdList, shared by these methods, holds the ids of nodes
 * whose final file is on disk.
 */
package com.example.arcgis.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.arcgis.AppController;
import com.example.arcgis.R;
import com.example.arcgis.adapter.DownloadMapAdapter;
import com.example.arcgis.bean.OffLineUserData;
import com.example.arcgis.config.Constant;
import com.example.arcgis.util.FileUtil;
import com.example.arcgis.util.NetWorkUtil;
import com.example.arcgis.util.PreferencesUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MineDownLoadMapActivity extends Activity {
    /**
     * Nodes shown in the list, in sorted order; adapter positions are indices into this list, so
     * every click handler looks nodes up here by position.
     */
    private List<OffLineUserData.Node> mDataList = new ArrayList<OffLineUserData.Node>();
    private List<OffLineUserData.Node> mQueryList = new ArrayList<OffLineUserData.Node>();
    private DownloadManager downloadManager;

    private ListView mListView;
    private ImageView down_activity_back;
    private TextView tv_back;

    private OffLineUserData.User mUser;
    private DownloadMapAdapter adapter;

    private Context mContext;
    private SharedPreferences mDownloadStatusPrefs;//记录各节点的下载任务id
    private SharedPreferences mDownloadVersionPrefs;//记录下载的地图版本号

    public String DOWNLOADING = "downloading";

    @Override
    public void onCreate(Bundle savedInstanceStated) {
        super.onCreate(savedInstanceStated);
        setContentView(R.layout.activity_mine_download_map);

        mContext = this;
        AppController.setCurrentActivity(this);

        initView();
        initData();
        // These are assigned after initData has already started the timer. That works because the
        // timer's messages are handled on the main thread, which is still busy running onCreate,
        // so the Handler only reads mDownloadStatusPrefs after these lines have run.
        mDownloadStatusPrefs = AppController.getAppContext().getSharedPreferences("download_status", Context.MODE_PRIVATE);
        mDownloadVersionPrefs = AppController.getAppContext().getSharedPreferences("download_version", Context.MODE_PRIVATE);
    }

    private void initView() {
        mListView = findViewById(R.id.down_listView);
        down_activity_back = findViewById(R.id.down_activity_back);
        down_activity_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //返回的控件
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Node ids whose final map file is on disk. Ids are added by checkDownloadTpk and by a
     * successful query, and removed only when deleting the file returns true; queryDownloadStatus
     * skips these nodes.
     */
    private List<String> downloadedIdList;

    /**
     * Marks a row finished when a file in Constant.DOWNLOAD_PATH has exactly the name at the end
     * of the node's URL. The adapter must already exist, because row state is set through it.
     */
    private void checkDownloadTpk() //同目录下是否有
    {
        List<File> fileList = FileUtil.getAllFileByPath(Constant.DOWNLOAD_PATH);
        for(int i=0;i<mDataList.size();i++)
        {
            OffLineUserData.Node node = mDataList.get(i);
            String downloadUrl = node.OfflineMapsUrl;
            // The file name is the text after the last '/', e.g. ".../maps/a.tpk" gives "a.tpk".
            // With no '/', lastIndexOf returns -1, and the whole URL is used as the name.
            int index = downloadUrl.lastIndexOf("/");
            String tpkName = downloadUrl.substring(index + 1, downloadUrl.length());
            for(int j=0; j<fileList.size(); j++){
                File file = fileList.get(j);
                String fileName = file.getName();//zgytpk_t.tpk
                if(tpkName.equals(fileName)){
                    adapter.setDownPercentAndState(i, 1.0, 1);//设为完成
                    downloadedIdList.add(node.getNODEID());
                    break;
                }
            }
        }

    }
    Timer timer;
    /**
     * The order matters: the node list is filled and sorted before the adapter wraps it, and the
     * adapter exists before checkDownloadTpk sets row states on it.
     */
    private void initData() {
        //1.记录已下载到本地的地图节点
        downloadedIdList = new ArrayList<>();
        //2.获取系统的DownloadManager对象，用于操作下载任务等
        downloadManager = AppController.getDownloadManager();
        if (downloadManager == null) {
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        }
        //3.获取登录用户
        mUser = AppController.getLoginUser();
        // A user with no visible-node list is treated as having none, so the list shows empty
        // instead of failing.
        List<String> visibleNode = mUser.getVisibleNodes();
        if (visibleNode == null) {
            visibleNode = new ArrayList<String>();
        }
        mDataList.clear();
        for (int i = 0; i < visibleNode.size(); i++) {
            // Visible ids with no matching node in the stored offline data are dropped.
            OffLineUserData.Node node = getNodeById(visibleNode.get(i));
            if (node != null)
                mDataList.add(node);
        }
        // Sorting uses the Node type's own ordering; click positions refer to this sorted order.
        Collections.sort(mDataList);
        adapter = new DownloadMapAdapter(this, mDataList);
        adapter.setDownloadClickListener(new DownloadMapAdapter.onDownloadClickListener() {
            @Override
            public void onDownloadItemClick(View v, final int position) {
                boolean isNetworkAvailable = NetWorkUtil.isNetworkAvailable(mContext);
                if (!isNetworkAvailable) {
                    Toast.makeText(mContext, "网络未连接，请联网后重试！", Toast.LENGTH_LONG).show();
                    // Redraws the rows so the clicked row goes back to what it showed before the
                    // tap.
                    adapter.notifyDataSetChanged();
                } else {
                    final OffLineUserData.Node node = mDataList.get(position);
                    // 获取重定向地址需联网，不能在主线程执行
                    new Thread() {
                        @Override
                        public void run() {
                            doDownload(node);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    queryDownloadStatus();
                                }
                            });
                        }
                    }.start();
                }
            }
        });
        adapter.setStopClickListener(new DownloadMapAdapter.onStopClickListener() {
            @Override
            public void onStopItemClick(View v, final int position) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MineDownLoadMapActivity.this);
                builder.setTitle("取消下载");
                builder.setMessage("确定取消下载？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position is the one captured when the dialog opened, and it is read
                        // again from mDataList only on confirmation.
                        OffLineUserData.Node node = mDataList.get(position);
                        stopDownload(node);
                        queryDownloadStatus();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        });
        adapter.setDeleteClickListener(new DownloadMapAdapter.onDeleteClickListener() {
            @Override
            public void onDeleteItemClick(View v, final int position) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MineDownLoadMapActivity.this);
                builder.setTitle("删除下载");
                builder.setMessage("确定删除下载？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OffLineUserData.Node node = mDataList.get(position);
                        deleteDownload(node);
                        queryDownloadStatus();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling delete redraws the list, so the row returns to the state it
                        // had before the tap.
                        adapter.notifyDataSetChanged();
                    }
                });
                builder.show();
            }
        });
        mListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        checkDownloadTpk();

        // A schedule already held by AppController is reused as is; only a new one is started
        // here, ticking immediately and then every 3 seconds.
        executor = AppController.getDownloadSchedule();
        if (executor == null) {
            executor = Executors.newScheduledThreadPool(1);
            executor.scheduleAtFixedRate(runnable, 0, 3, TimeUnit.SECONDS);
        }
    }

    ScheduledExecutorService executor;
    // 定时任务，通知主线程刷新下载状态
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The Handler ignores what, so each tick just asks the main thread for a refresh.
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    };

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Polling is skipped while no download id is stored, so idle ticks do no
            // DownloadManager queries.
            Map<String, ?> allDownloadIdMap = mDownloadStatusPrefs.getAll();
            if(allDownloadIdMap.size()>0){
                queryDownloadStatus();
            }

            super.handleMessage(msg);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(runnable);
        // Stops the ticks and clears AppController's schedule, so the next time this screen opens
        // it starts a new one.
        executor.shutdownNow();
        AppController.setDownloadSchedule(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Linear scan of the stored offline data for the first node with this id; returns null when
     * none matches. The data is fetched from PreferencesUtil on each call, so initData does one
     * fetch per visible id.
     */
    private OffLineUserData.Node getNodeById(String id) {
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
     * Runs on a worker thread. It removes any finished file and any earlier task for the node,
     * resolves the real URL, then enqueues a new task and stores its id under the node id.
     */
    private void doDownload(OffLineUserData.Node node) {
        if(downloadedIdList.contains(node.getNODEID())){
            //需先删除已下载的地图
            String downloadUrl = node.OfflineMapsUrl;
            int index = downloadUrl.lastIndexOf("/");
            String fileName = downloadUrl.substring(index + 1, downloadUrl.length());//zgytpk_t.tpk
            String filePath = Constant.DOWNLOAD_PATH + fileName;
            File file = new File(filePath);
            // The node stays in downloadedIdList if deleting the file fails.
            boolean delFlag = file.delete();
            if(delFlag)
                downloadedIdList.remove(node.getNODEID());
        }
        // 先删除相应的下载记录和文件，再添加新的
        deleteDownload(node);

        //1.获取下载地址
        String downloadUrl = node.OfflineMapsUrl;
        int index = downloadUrl.lastIndexOf("/");
        String fileName = downloadUrl.substring(index + 1, downloadUrl.length());//zgytpk_t.tpk
        // The download is saved as e.g. "a.tpk.temp". The final "a.tpk" name only appears on
        // success, so checkDownloadTpk never treats a partial file as finished.
        String tpkTempName = fileName+".temp";
        //获取重定向后的真实地址
        String redirectUrl = redirectPath(downloadUrl,"android");
        //2.获取描述地址
        String fileExplain = node.getExplain();
        //3.获取url,Uri
        Uri resource = Uri.parse(redirectUrl);

        DownloadManager.Request request = new DownloadManager.Request(resource);
        // Mobile data and Wi-Fi are both allowed, but roaming is not.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setAllowedOverRoaming(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(true);
        request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, tpkTempName);
        request.setTitle(fileExplain);
        //4.进入下载列表
        long id = downloadManager.enqueue(request);
        //4.1 设置下载信息
        mDownloadStatusPrefs.edit().putLong(node.getNODEID(), id).commit();

    }

    
    /**
     * A stored id of -1 (the default) means no task is recorded. Otherwise the task is removed
     * from DownloadManager, and its key is dropped so polling stops considering it.
     */
    private void stopDownload(OffLineUserData.Node node) {
        long preId = mDownloadStatusPrefs.getLong(node.getNODEID(), -1);
        if (preId != -1) {
            downloadManager.remove(preId);
            mDownloadStatusPrefs.edit().remove(node.getNODEID()).apply();
        }

    }

    /**
     * Does what stopDownload does, and first also deletes the finished file if the node was marked
     * downloaded.
     */
    private void deleteDownload(OffLineUserData.Node node) {
        //如果已经下载过，删除
        if(downloadedIdList.contains(node.getNODEID())){
           String downloadUrl = node.OfflineMapsUrl;
           int index = downloadUrl.lastIndexOf("/");
           String fileName = downloadUrl.substring(index + 1, downloadUrl.length());//zgytpk_t.tpk
           String filePath = Constant.DOWNLOAD_PATH + fileName;
           File file = new File(filePath);
           boolean delFlag = file.delete();
           if(delFlag)
               downloadedIdList.remove(node.getNODEID());
        }
        //如果正在下载，删除
        long preId = mDownloadStatusPrefs.getLong(node.getNODEID(), -1);
        if (preId != -1) {
            downloadManager.remove(preId);
            mDownloadStatusPrefs.edit().remove(node.getNODEID()).apply();
        }

    }

    // 查询各未下载完成节点的下载状态并刷新列表
    public void queryDownloadStatus() {
        // Each node not yet on disk is first reset to 0.0 with state 0 and then queried; pending
        // and paused tasks leave that reset in place.
        for (int i = 0; i < mDataList.size(); i++) {
            if(downloadedIdList.contains( mDataList.get(i).getNODEID()))
                continue;
            OffLineUserData.Node node = mDataList.get(i);
            String nodeId = node.getNODEID();
            adapter.setDownPercentAndState(i, 0.0, 0);
            // 从下载管理器获取该下载任务的信息，包括状态、当前进度等。
            DownloadManager.Query query = new DownloadManager.Query();
            // A node with no stored id is queried with id 0.
            query.setFilterById(mDownloadStatusPrefs.getLong(nodeId, 0));
            Cursor cursor = null;
            try {
                cursor = downloadManager.query(query);
                if (cursor != null && cursor.moveToFirst()) {
                    // 下载任务当前状态
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    int fileSizeIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    int bytesDLIdx = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    int reasonIdx = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);

                    long fileSize = cursor.getLong(fileSizeIdx);
                    long bytesDL = cursor.getLong(bytesDLIdx);
                    // The reason column is read twice: as text for the log and as an int for
                    // getFailReasonByIndex.
                    String reason = cursor.getString(reasonIdx);
                    int reasonIndex = cursor.getInt(reasonIdx);

                    // Sizes are read as long and divided as doubles, e.g. 5,000,000 of 20,000,000
                    // bytes gives 0.25. While the total is still unknown (-1) or zero, it is 0.
                    double percent = fileSize > 0 ? (double) bytesDL / fileSize : 0;
                    switch (status) {
                        case DownloadManager.STATUS_PENDING:
                            Log.v("down", "STATUS_PENDING");
                            break;
                        case DownloadManager.STATUS_RUNNING:
                            Log.v("down", "STATUS_RUNNING");
                            // State 2 marks a row as downloading, with the fraction computed
                            // above.
                            adapter.setDownPercentAndState(i, percent, 2);
                            break;
                        case DownloadManager.STATUS_PAUSED:
                            Log.v("down", "STATUS_PAUSED");
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            //下载完成，去掉临时文件后缀
                            String downloadUrl = node.OfflineMapsUrl;
                            int index = downloadUrl.lastIndexOf("/");
                            String fileName = downloadUrl.substring(index + 1, downloadUrl.length());//zgytpk_t.tpk
                            String tpkTempName = fileName+".temp";
                            String oldPath = Constant.DOWNLOAD_PATH + tpkTempName;
                            String newPath = Constant.DOWNLOAD_PATH + fileName;
                            File file = new File(oldPath);
                            // Drops the .temp suffix under Constant.DOWNLOAD_PATH, so
                            // checkDownloadTpk matches the file the next time this screen opens.
                            file.renameTo(new File(newPath));
                            // Added so later polls skip this node and doDownload deletes the file
                            // before downloading again.
                            downloadedIdList.add(nodeId);
                            adapter.setDownPercentAndState(i, percent, 1);
                            // Stores the node's map version under its node id once the file is
                            // complete.
                            mDownloadVersionPrefs.edit().putInt(nodeId, node.getVersion()).commit();// 以nodeId做主键
                            Log.v("down", "下载完成");
                            break;
                        case DownloadManager.STATUS_FAILED:
                            Log.v("down", "STATUS_FAILED");
                            Log.e("downFail", reason);
                            String failReason = getFailReasonByIndex(reasonIndex);
                            //下载失败
                            adapter.setDownPercentAndState(i, percent, -1, failReason);
                            //清除失败的下载任务和记录
                            downloadManager.remove(mDownloadStatusPrefs.getLong(nodeId, 0));
                            mDownloadStatusPrefs.edit().remove(nodeId).commit();
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

    }

    /**
     * Maps DownloadManager's reason code to a message. 404 appears here because an HTTP failure
     * puts the HTTP status in the reason column. Unmatched codes get the code appended, e.g. 500
     * gives "未知原因500".
     */
    public String getFailReasonByIndex(int index){
        String reason = "未知原因";
        switch (index){
            case HttpURLConnection.HTTP_NOT_FOUND: reason = "服务器文件不存在";//无请求或文件不存在
                break;
            case DownloadManager.ERROR_FILE_ERROR: reason = "文件错误";//文件错误
                break;
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE: reason = "请求失败";//请求失败
                break;
            case DownloadManager.ERROR_HTTP_DATA_ERROR: reason = "请求数据错误";//请求数据错误
                break;
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS: reason = "指向地址过多";//指向地址过多
                break;
            case DownloadManager.ERROR_INSUFFICIENT_SPACE: reason = "磁盘空间不足";//磁盘空间不足
                break;
            case DownloadManager.ERROR_DEVICE_NOT_FOUND: reason = "找不到磁盘";//找不到磁盘
                break;
            case DownloadManager.ERROR_CANNOT_RESUME: reason = "恢复错误";//恢复错误
                break;
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS: reason = "文件已存在";//文件已存在
                break;
            default: reason = reason+String.valueOf(index);//未知原因
                break;
        }
        return reason;
    }

    //检测是否发生重定向,返回重定向后的路径；检测失败时返回原路径
    public String redirectPath(String path, final String userAgent)
    {
        String realURL = path;
        URL url;
        try
        {
            url = new URL(path);
            HttpURLConnection conn = null;
            try
            {
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(30 * 1000);
                conn.setReadTimeout(30 * 1000);
                conn.setInstanceFollowRedirects(true);
                // 设置此 HttpURLConnection
                // 实例是否应该自动执行 HTTP 重定向
                conn.getResponseCode();// 请求网址
                // On an exception before this line, realURL keeps the original path.
                realURL = conn.getURL().toString();
                Log.d("redirect",path + "\r\nredirect to \r\n" + realURL);
            }
            catch (MalformedURLException e)
            {
                String msg = e.getMessage();
                Log.e("error",msg);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (conn != null)
                {
                    conn.disconnect();
                }
            }
        }
        catch (MalformedURLException e)
        {
            String msg = e.getMessage();
            Log.e("error",msg);
        }
        return realURL;
    }

}
