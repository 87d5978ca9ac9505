/*
 * Shows each OnLineConfigNode of a caller-supplied list as a row with a name, an on/off toggle and
 * a transparency slider, and passes user changes on to MainActivity. getView reuses recycled rows
 * through a ViewHolder kept in the row tag, copies the node's checked flag and alpha into the
 * widgets, and stores the row position in the toggle and slider tags so the listeners can find the
 * node when an event fires. A toggle click flips the node's flag, enables or disables the slider,
 * shows or hides the layer through the activity, and then refreshes the query layer.
 */
package com.example.arcgis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.example.arcgis.R;
import com.example.arcgis.activity.MainActivity;
import com.example.arcgis.bean.OnLineConfigNode;

import java.util.List;

public class OnLineLayerBaseAdapter extends BaseAdapter
{
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Held by reference, so flag and alpha changes made here land in the caller's own nodes.
     */
    private List<OnLineConfigNode> list;
    private MainActivity mActivity;
    static final String TAG = "GisMap";

    /**
     * list must be non-null, since getCount calls size on it.
     */
    public OnLineLayerBaseAdapter(MainActivity activity, List<OnLineConfigNode> list)
    {
        super();
        this.mActivity = activity;
        this.list = list;

    }

    public int getCount()
    {
        return list.size();
    }

    public Object getItem(int position)
    {
        return list.get(position);
    }

    public long getItemId(int position)
    {
        return position;
    }

    static final class ViewHolder
    {
        public TextView layer_name;
        public ToggleButton layer_url_button;
        public SeekBar trans_seekBar;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // A null convertView means there is no recycled row, so one is inflated and its holder
        // attached; otherwise the cached holder is reused.
        if (convertView == null)
        {

            convertView = LayoutInflater.from(mActivity).inflate(R.layout.pop_item, null);
            holder = new ViewHolder();
            holder.layer_name = (TextView) convertView.findViewById(R.id.layer_name);
            holder.layer_url_button = (ToggleButton) convertView.findViewById(R.id.layer_url_button);

            holder.trans_seekBar = (SeekBar) convertView.findViewById(R.id.trans_seekBar);
            convertView.setTag(holder);

        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        final OnLineConfigNode fl = list.get(position);

        holder.layer_url_button.setChecked(fl.getbChecked());
        holder.layer_name.setText(fl.getNodeName());
        // An alpha of 0.75 becomes progress 75; the cast truncates toward zero.
        int alphas = (int) (fl.getAlphas() * 100);
        // On a recycled row the previous change listener is still attached here, but it ignores
        // this call because fromUser is false.
        holder.trans_seekBar.setProgress(alphas);
        if (fl.getbChecked())
        {
            holder.trans_seekBar.setEnabled(true);
        }
        else
        {
            holder.trans_seekBar.setEnabled(false);
        }

        // The tags are read when an event fires, so a rebound row reports its new position.
        holder.trans_seekBar.setTag(position);
        holder.layer_url_button.setTag(position);

        final ViewHolder finalHolder = holder;
        holder.layer_url_button.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The node is looked up again from the tag, so the click acts on whatever position
                // the row currently shows.
                int position = Integer.parseInt(v.getTag().toString());
                final OnLineConfigNode fl = list.get(position);

                if (fl.getbChecked())
                {
                    list.get(position).setbChecked(false);
                    finalHolder.trans_seekBar.setEnabled(false);
                    mActivity.setControlLayerState(fl, false);

                }
                else
                {
                    list.get(position).setbChecked(true);
                    finalHolder.trans_seekBar.setEnabled(true);
                    mActivity.setControlLayerState(fl, true);
                }

                // Runs after either branch, once the layer state has been updated.
                mActivity.refreshQueryLayer();

            }
        });

        holder.trans_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {

                // Progress set from code must not be treated as a user slide
                if (fromUser)
                {
                    int position = Integer.parseInt(seekBar.getTag().toString());
                    final OnLineConfigNode fl = list.get(position);
                    if (fl.getbChecked())
                    {
                        // Progress 40 gives alpha 0.4; storing it in the node lets the next bind
                        // restore the slider.
                        float alphas = progress / 100.0f;
                        list.get(position).setAlphas(alphas);
                        mActivity.setControlLayerTransparent(fl, alphas);

                    }
                }

            }
        });
        return convertView;
    }



}
