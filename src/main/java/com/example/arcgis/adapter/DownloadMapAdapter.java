/*
 * Binds each offline map node to a list row and chooses which controls show from the node's
 * download state: -1 failed, 0 not downloaded, 1 downloaded, 2 downloading. Download, stop and
 * delete taps go to listeners set by the host, along with the row position. The host then reports
 * progress back through setDownPercentAndState, which changes the node in place and redraws the
 * list. For a downloaded map, the node version is compared with a stored version in the
 * "download_version" preferences to offer an update, which must be confirmed in a dialog first.
 * Each button disables itself on tap until the next bind enables it again.
 */
package com.example.arcgis.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.arcgis.AppController;
import com.example.arcgis.R;
import com.example.arcgis.bean.OffLineUserData;
import com.example.arcgis.util.NetWorkUtil;

import java.util.List;

public class DownloadMapAdapter extends ListBaseAdapter<OffLineUserData.Node> {
   
	String TAG = "download";
    private SharedPreferences mDownloadVersionPrefs;
    private SharedPreferences mDownloadStatusPrefs;
	
    private onDownloadClickListener  mDownloadListener = null;
    private onStopClickListener  mStopListener = null;
    private onDeleteClickListener mDeleteListener = null;
    private Context mContext;
   
	public DownloadMapAdapter(Context context, List<OffLineUserData.Node> dataList) {
		super(context, dataList);
		mContext = context;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {	
		ViewHolder holder;
		// Row views are inflated once and their children cached in a ViewHolder tag; recycled rows
		// reuse them and are fully rebound below.
		if (convertView == null) {
			convertView = inflateView(R.layout.down_maplist_item);
			holder = new ViewHolder();
			holder.tv_map_name  = (TextView) convertView.findViewById(R.id.tv_map_name);
			holder.tv_file_size = (TextView) convertView.findViewById(R.id.tv_file_size);
			holder.tv_download_percent = (TextView) convertView.findViewById(R.id.tv_download_percent);
			holder.tv_download_status = (TextView) convertView.findViewById(R.id.tv_download_status);
			holder.tv_fail_reason  = (TextView) convertView.findViewById(R.id.tv_fail_reason);
			holder.tv_download = (TextView) convertView.findViewById(R.id.tv_download);
			holder.tv_stop = (TextView) convertView.findViewById(R.id.tv_stop);
			holder.tv_delete = (TextView) convertView.findViewById(R.id.tv_delete);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		OffLineUserData.Node node = getItem(position);
		holder.tv_map_name.setText(node.explain);
		holder.tv_file_size.setText(node.FileSize);
		holder.tv_fail_reason.setText(node.reason);
		holder.tv_download.setTag(position);
		
		final ViewHolder holder_final = holder;
		int downloadStatus = node.getDownloadState();
		// Delete is offered only for failed (-1) or downloaded (1) maps.
		if (downloadStatus == -1 || downloadStatus == 1) {
			holder.tv_delete.setEnabled(true);
			holder.tv_delete.setVisibility(View.VISIBLE);
		} else {
			holder.tv_delete.setVisibility(View.GONE);
		}
		// While downloading, stop replaces the download button; in the other states the download
		// button shows, though case 1 may hide it again.
		if (downloadStatus == 2) {
			holder.tv_stop.setEnabled(true);
			holder.tv_stop.setVisibility(View.VISIBLE);
			holder.tv_download.setVisibility(View.GONE);
		} else {
			holder.tv_stop.setVisibility(View.GONE);
			holder.tv_download.setVisibility(View.VISIBLE);
		}
		
		// Hidden by default so a recycled row that was downloading does not keep its percentage;
		// only case 2 shows it.
		holder.tv_download_percent.setVisibility(View.GONE);
		switch (downloadStatus) {
			case -1 :
				{
				holder.tv_download.setEnabled(true);
				holder.tv_download_status.setText("下载失败");
				holder.tv_download.setText("重新下载");
				}
				break;
			case 0 :
				{
				 holder.tv_download.setEnabled(true);
				 holder.tv_download_status.setText("未下载");
				 // Only the label depends on connectivity at bind time; the button stays enabled,
				 // so a tap still reaches the listener.
				 if(NetWorkUtil.isNetworkAvailable(mContext)){
	   					 holder.tv_download.setText("下载");
	   		     }
				 else{
	   					 holder.tv_download.setText("请连接网络");
	   		     }	
				}
				break;
			case 1 :{	
			     holder.tv_download_status.setText("已下载");
			     mDownloadVersionPrefs = AppController.getAppContext().getSharedPreferences("download_version", Context.MODE_PRIVATE);
		    	 // A node id with no stored version defaults to 1; e.g. a node at version 2 with
		    	 // no entry offers an update, while version 1 hides the download button.
		    	 int currentVersion = mDownloadVersionPrefs.getInt(node.getNODEID(), 1);
		    	 
		    	 if(node.getVersion() > currentVersion ){
		    		 holder.tv_download.setEnabled(true);
		    		 holder.tv_download.setText("更新");
			     }
		    	 else{
			    	 holder.tv_download.setVisibility(View.GONE);
			     }
			}
			break;
			case 2 :
				{
				 holder.tv_download_percent.setVisibility(View.VISIBLE);
				 holder.tv_download_status.setText("下载中");
	    		 // downPercent is a fraction, so 0.4567 becomes "45.67 %".
	    		 String percent = String.format("%1$.2f", node.downPercent * 100);
	    		 holder.tv_download_percent.setText(percent + " %");
				}
				
		     break;
		}
		// Listeners are attached on every bind so they capture this row's position, since
		// convertView may come from another position.
		holder.tv_download.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if(mDownloadListener!=null){
					holder_final.tv_download.setEnabled(false);
					// The branch keys off the displayed label, so the update text set in case 1
					// must match this check; cancel calls notifyDataSetChanged to rebind the row
					// and enable the button again.
					if(holder_final.tv_download.getText().equals("更新")){
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle("更新离线地图");
						builder.setMessage("更新离线包将删除当前离线地图，\r\n是否确定更新下载？");
						builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mDownloadListener.onDownloadItemClick(v, position);
							}
						});
						builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								notifyDataSetChanged();
							}
						});						
						builder.show();
					}
					else{
				        mDownloadListener.onDownloadItemClick(v, position);
					}
				}
			}
		});
		
		holder.tv_stop.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if(mStopListener!=null){
					// Disabled at once so repeated taps do not send several stop requests before
					// the state changes.
					holder_final.tv_stop.setEnabled(false);
				    mStopListener.onStopItemClick(v, position);
				}
			}
		});
		
		holder.tv_delete.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if(mDeleteListener!=null){
					holder_final.tv_delete.setEnabled(false);
					mDeleteListener.onDeleteItemClick(v, position);
				}
			}
		});
		
		return convertView;
	}
	
	public void setDownloadClickListener(onDownloadClickListener listener){
	    this.mDownloadListener = listener;
	}
	 
	public void setStopClickListener(onStopClickListener listener){
		this.mStopListener = listener;
	}
	
	public void setDeleteClickListener(onDeleteClickListener listener){
		this.mDeleteListener = listener;
	}
	/**
	 * 下载按钮点击接口
	 *
	 */
	public interface onDownloadClickListener {
	      public void onDownloadItemClick(View v,int position);
	}
	
	/**
	 * 停止下载按钮点击接口
	 *
	 */
	public interface onStopClickListener {
	      public void onStopItemClick(View v,int position);
	}
	
	/**
	 * 删除按钮点击接口
	 *
	 */
	public interface onDeleteClickListener {
	      public void onDeleteItemClick(View v,int position);
	}

	/**
	 * Mutates the node and then calls notifyDataSetChanged, which redraws every visible row; like
	 * any adapter change, this must run on the UI thread.
	 */
	public void setDownPercentAndState(int position,double percent,int state,String reason){
		OffLineUserData.Node updNode = getItem(position);
		updNode.setDownPercent(percent);
		updNode.setDownloadState(state);
		updNode.setReason(reason);
		notifyDataSetChanged();
	}	
	
	/**
	 * The reason is reset to an empty string so an earlier failure message disappears.
	 */
	public void setDownPercentAndState(int position,double percent,int state){
		OffLineUserData.Node updNode = getItem(position);
		updNode.setDownPercent(percent);
		updNode.setDownloadState(state);
		updNode.setReason("");
		notifyDataSetChanged();
	}
	
	private class ViewHolder {
		 TextView tv_map_name;
		 TextView tv_file_size;
		 TextView tv_download_percent;
		 TextView tv_download_status;
		 TextView tv_fail_reason;
		 TextView tv_download;
		 TextView tv_delete;
		 TextView tv_stop;
		 ProgressBar progressBar;
	}

}
