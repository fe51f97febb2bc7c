/*
 * Keeps items in a LinkedList and leaves getView to subclasses. Every method that changes the list
 * calls notifyDataSetChanged, so the attached list view redraws, and item ids are simply
 * positions. Deletions pass through an optional OnDeleteListener that is asked before each
 * removal.
 */
package cn.com.galvovex.moodle.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public abstract class FBaseAdapter<T> extends BaseAdapter {
	protected Context mContext;
	protected LinkedList<T> mItemLists = new LinkedList<T>();
	protected OnDeleteListener mOnDeleteListener;

	public FBaseAdapter() {
	}

	public FBaseAdapter(Context context) {
		mContext = context;
	}

	public LinkedList<T> getItemLists() {
		return mItemLists;
	}

	/**
	 * Stores the caller's list itself, so later adds and removes act on that same list.
	 */
	public void setItemLists(LinkedList<T> mItemLists) {
		this.mItemLists = mItemLists;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItemLists.size();
	}

	@Override
	public Object getItem(int position) {
		return mItemLists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A null or empty batch clears all items instead of appending nothing; for example, addToLast
	 * of an empty list on 5 items leaves 0.
	 */
	public void addToLast(List<T> listDatas) {
		if (listDatas != null && listDatas.size() > 0) {
			mItemLists.addAll(listDatas);
		} else {
			mItemLists.clear();
		}
		notifyDataSetChanged();
	}

	/**
	 * Each item is pushed to the front in turn, so the batch ends up reversed: adding [a, b] to
	 * [x] gives [b, a, x].
	 */
	public void addToFirst(List<T> listDatas) {
		if (listDatas != null) {
			for (T data : listDatas) {
				mItemLists.addFirst(data);
			}
		}
		notifyDataSetChanged();
	}

	public void clear() {
		mItemLists.clear();
		notifyDataSetChanged();
	}

	/**
	 * The listener can veto a removal by returning false. Only indexes below getCount() are
	 * removed, and the list view is told of each removal.
	 */
	public void deleteForIndex(int index) {
		if (mOnDeleteListener != null) {
			if (!mOnDeleteListener.onDeleteItem(index)) {
				return;
			}
		}
		if (index < getCount()) {
			mItemLists.remove(index);
			notifyDataSetChanged();
		}
	}

	/**
	 * Sorts the caller's array in place, then removes from the highest index down so earlier
	 * removals don't shift indexes still to come; [3, 1] on [a, b, c, d] removes d, then b.
	 */
	public void deleteForIndex(int[] indexs) {
		int len = indexs.length;
		if (len > 0) {
			Arrays.sort(indexs);
			for (int i = len - 1; i >= 0; i--) {
				deleteForIndex(indexs[i]);
			}
		}
	}

	public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
		mOnDeleteListener = onDeleteListener;
	}

	/**
	 * Called with the index about to be removed, before the removal.
	 */
	public interface OnDeleteListener {
		boolean onDeleteItem(int index);
	}

	protected Context getContext() {
		return mContext;
	}
}
