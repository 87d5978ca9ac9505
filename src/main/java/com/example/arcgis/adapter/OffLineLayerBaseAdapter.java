/*
 * Binds each offline layer node to a row with a toggle for visibility and a seek bar for
 * transparency, and writes user changes back into the node and into MainActivity. Toggling flips
 * the node's checked flag, enables or disables that row's seek bar, and calls setLocalLayerState.
 * Sliding the bar on a checked layer stores progress/100 as the node's alpha and passes it, with
 * the node's local URL, to setLocalLayerTransparent. Each row's position is kept in view tags so
 * listeners find the node when the event fires.
 */
package com.example.arcgis.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.example.arcgis.R;
import com.example.arcgis.activity.MainActivity;
import com.example.arcgis.bean.OffLineConfigNode;

import java.util.List;

public class OffLineLayerBaseAdapter extends ListBaseAdapter<OffLineConfigNode>{

	private MainActivity mActivity;
	public OffLineLayerBaseAdapter(MainActivity context, List<OffLineConfigNode> dataList) {
		super(context, dataList);
		mActivity = context;
	}

	final class ViewHolder {
		public TextView layer_name; 
		public ToggleButton layer_url_button;
		public SeekBar  trans_seekBar;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflateView(R.layout.pop_item);
			holder = new ViewHolder();	  
			holder.layer_name = (TextView)convertView.findViewById(R.id.layer_name);
			holder.layer_url_button = (ToggleButton)convertView.findViewById(R.id.layer_url_button);
			holder.trans_seekBar  = (SeekBar)convertView.findViewById(R.id.trans_seekBar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		OffLineConfigNode node = getItem(position);
		if(node != null ){
			holder.layer_url_button.setChecked(node.isbChecked());
			holder.layer_name.setText(node.getExplain());
			// The alpha fraction maps to progress 0–100 by truncation; e.g. 0.355 becomes 35.
			int progress = (int)(node.getAlphas()*100);
			
			holder.trans_seekBar.setProgress(progress);
			if(node.isbChecked()){
				holder.trans_seekBar.setEnabled(true);
			}else{
				holder.trans_seekBar.setEnabled(false);
			}
			// The listeners below parse these tags back to positions, rather than relying on the
			// position captured when a recycled view was first bound.
			holder.trans_seekBar.setTag(position);
			holder.layer_url_button.setTag(position);
		}
		
		// Captured so the toggle listener enables or disables the seek bar in this same row.
		final ViewHolder finalHolder = holder;
		holder.layer_url_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 int tagPosition = Integer.parseInt(v.getTag().toString());
			     final OffLineConfigNode node = getItem(tagPosition);
				 // The decision follows the node's stored flag, not the button's new checked
				 // state, and the node and map layer are updated together.
				 if(node.isbChecked()) {
					getItem(tagPosition).setbChecked(false);
					finalHolder.trans_seekBar.setEnabled(false);
					mActivity.setLocalLayerState(node,false);
				 } else {
					getItem(tagPosition).setbChecked(true);
					finalHolder.trans_seekBar.setEnabled(true);
					mActivity.setLocalLayerState(node,true);
				 }
			}
		});
		
		holder.trans_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				// Progress set from code must not be treated as a user slide
				if (fromUser) {
					int tagPosition = Integer.parseInt(seekBar.getTag().toString());
					OffLineConfigNode node = getItem(tagPosition);
					if (node.isbChecked()) {
						String onUrl =  node.getLocalUrl();
						// Progress 60, for example, gives alpha 0.6f.
						float alphas = progress / 100f;

						getItem(tagPosition).setAlphas(alphas);
						mActivity.setLocalLayerTransparent(onUrl, alphas);
					}		
				}
			}
		});
		
		// A click applies the bar's current progress the same way a slide does, for checked layers
		// only.
		holder.trans_seekBar.setOnClickListener(new View.OnClickListener(){
		@Override
				public void onClick(View view) {
					SeekBar seekBar = (SeekBar)view;
					int process = seekBar.getProgress();
					int tagPosition = Integer.parseInt(view.getTag().toString());
					OffLineConfigNode node = getItem(tagPosition);
					if (node.isbChecked()) {
						String onUrl =  node.getLocalUrl();
						float alphas = process / 100f;
						getItem(tagPosition).setAlphas(alphas);
						mActivity.setLocalLayerTransparent(onUrl, alphas);
					}		
				}
		});
		return convertView; 
	}

}
