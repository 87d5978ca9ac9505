/*
 * Supplies the list-backed parts of a BaseAdapter so subclasses only need getView: count, item
 * lookup and id come straight from the list given to the constructor, which is kept by reference,
 * not copied.
 */
package com.example.arcgis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 列表适配器基类：持有数据列表并提供布局加载
 */
public abstract class ListBaseAdapter<T> extends BaseAdapter {
	private final LayoutInflater mInflater;
	private final List<T> mDataList;

	public ListBaseAdapter(Context context, List<T> dataList) {
		mInflater = LayoutInflater.from(context);
		mDataList = dataList;
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public T getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids shift when items are inserted or removed.
		return position;
	}

	protected View inflateView(int layoutId) {
		// With no parent passed, layout_ attributes on the inflated layout's root are not applied.
		return mInflater.inflate(layoutId, null);
	}
}
