/*
 * Turns grouped data, where groups may nest, into a flat list of rows for a ListView.
 * `rebuildFlatItems` lists every group row followed by its child rows, and `rebuildVisibleItems`
 * keeps only the rows whose ancestors are all expanded. `notifyDataSetChanged` runs both rebuilds
 * in that order. `notifyVisibleChanged` runs only the second, so `expandGroup` and `collapseGroup`
 * take visible effect only after one of them. Position-based callbacks (`getCount`, `getView`,
 * `getItemViewType`) index into the visible list and forward group and child positions to the
 * subclass.
 */
package com.belletor.totalk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public abstract class GroupedListAdapter extends BaseAdapter implements ListAdapter {
	protected enum MetaType {
		META_TYPE_GROUP,
		META_TYPE_ITEM,
	}

	/**
	 * One flattened row. `parentPosition` is set only for group rows, holding the enclosing
	 * group's position or -1 for a top-level group, and `childPosition` is set only for child
	 * rows.
	 */
	protected class FlatItem {
		MetaType type;
		int groupPosition;
		int childPosition;
		int depth;
		int parentPosition;
	}

	/**
	 * Every row in order: each group followed by its children. For example, group 0 with 2
	 * children and group 1 with 1 child gives G0, C0.0, C0.1, G1, C1.0.
	 */
	protected List<FlatItem> items = new ArrayList<FlatItem>();
	protected List<FlatItem> visibleItems = new ArrayList<FlatItem>();
	/**
	 * Group row by group position, used to walk up the parent chain.
	 */
	protected SparseArray<FlatItem> groupMeta = new SparseArray<FlatItem>();
	/**
	 * Maps subclass group ids to group positions so that `getParentGroupId` results can be turned
	 * into positions.
	 */
	protected SparseIntArray groupIdToPosition = new SparseIntArray();
	protected SparseBooleanArray expanded = new SparseBooleanArray();

	/**
	 * Holds expansion states the user set that differ from `isDefaultExpanded`, so they survive a
	 * data reload.
	 */
	@SuppressLint("UseSparseArrays")
	protected Map<Integer, Boolean> expandOverrides = new HashMap<Integer, Boolean>();
	private Context context;

	public GroupedListAdapter(Context context) {
		this.context = context;

		expanded.put(0, true);
	}

	public Context getContext() {
		return context;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types, matching the ordinals used by `getItemViewType`: group rows are 0 and
		// child rows are 1.
		return MetaType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		return visibleItems.get(position).type.ordinal();
	}

	public abstract int getGroupCount();

	public abstract int getChildrenCount(int groupPosition);

	public int indexOfGroup(int groupPosition) {
		for (int i = 0; i < items.size(); i++) {
			FlatItem item = items.get(i);
			if (item.type == MetaType.META_TYPE_GROUP
					&& item.groupPosition == groupPosition)
				return i;
		}

		return -1;
	}

	/**
	 * Returns the row index in the visible list, so a child of a collapsed or hidden group yields
	 * -1.
	 */
	public int indexOfChild(int groupPosition, int childPosition) {
		for (int i = 0; i < visibleItems.size(); i++) {
			FlatItem item = visibleItems.get(i);
			if (item.type == MetaType.META_TYPE_ITEM
					&& item.groupPosition == groupPosition
					&& item.childPosition == childPosition)
				return i;
		}

		return -1;
	}

	public boolean isDefaultExpanded(int groupPosition) {
		return false;
	}

	public abstract int getParentGroupId(int groupPosition);

	public abstract int getGroupId(int groupPosition);

	/**
	 * An override is stored only when it differs from the default. The visible list is untouched
	 * until `notifyVisibleChanged` or `notifyDataSetChanged` runs.
	 */
	protected void expandGroup(int groupPosition) {
		if (isDefaultExpanded(groupPosition) == false)
			expandOverrides.put(groupPosition, true);

		expanded.put(groupPosition, true);
	}

	protected void collapseGroup(int groupPosition) {
		if (isDefaultExpanded(groupPosition))
			expandOverrides.put(groupPosition, false);

		expanded.put(groupPosition, false);
	}

	/**
	 * A group absent from the `SparseBooleanArray` reads as false.
	 */
	public boolean isGroupExpanded(int groupPosition) {
		return expanded.get(groupPosition);
	}

	/**
	 * Recurses up the chain of parents: a group is visible only if every ancestor is expanded, and
	 * top-level groups always are.
	 */
	private boolean isGroupVisible(int groupPosition) {
		FlatItem item = groupMeta.get(groupPosition);

		if (item.parentPosition == -1)
			return true;
		else if (expanded.get(item.parentPosition) == false)
			return false;
		else
			return isGroupVisible(item.parentPosition);
	}

	protected final void rebuildVisibleItems() {
		long start_time = System.currentTimeMillis();

		visibleItems.clear();
		for (FlatItem item : items) {
			if (item.type == MetaType.META_TYPE_GROUP) {
				if (isGroupVisible(item.groupPosition)) {
					visibleItems.add(item);
				}
			} else if (item.type == MetaType.META_TYPE_ITEM) {
				// Linear search over all rows for each child row, so the rebuild cost grows with
				// rows times rows.
				int parentIndex = indexOfGroup(item.groupPosition);
				FlatItem parentFlat = items.get(parentIndex);

				// A child shows only when its group row was already added, which relies on groups
				// preceding their children in `items`.
				if (visibleItems.contains(parentFlat)) {
					boolean parentExpanded = expanded.get(
							parentFlat.groupPosition, true);
					if (parentExpanded) {
						visibleItems.add(item);
					}
				}
			}
		}

		long end_time = System.currentTimeMillis();
		Log.d("Totalk", "OPT: built visible metadata, took " + (end_time - start_time) + "ms");
	}

	private void rebuildFlatItems() {
		long start_time = System.currentTimeMillis();

		items.clear();
		groupIdToPosition.clear();
		groupMeta.clear();

		for (int i = 0; i < getGroupCount(); i++) {
			FlatItem item = new FlatItem();
			item.type = MetaType.META_TYPE_GROUP;
			item.groupPosition = i;
			// Only groups with lower positions are registered yet, because registration happens
			// below, so a parent must come before its children or the group is treated as top
			// level.
			item.parentPosition = groupIdToPosition.get(getParentGroupId(i), -1);

			// Drops overrides that now match the default, for example an expanded override on a
			// group whose default became expanded.
			if (expandOverrides.containsKey(i)
					&& expandOverrides.get(i) == isDefaultExpanded(i))
				expandOverrides.remove(i);

			// Groups without an override are reset to their default, which replaces any state set
			// before the reload.
			if (expandOverrides.containsKey(i) == false)
				expanded.put(i, isDefaultExpanded(i));

			items.add(item);
			groupMeta.put(i, item);
			groupIdToPosition.put(getGroupId(i), i);

			for (int j = 0; j < getChildrenCount(i); j++) {
				FlatItem childItem = new FlatItem();
				childItem.type = MetaType.META_TYPE_ITEM;
				childItem.groupPosition = i;
				childItem.childPosition = j;

				items.add(childItem);
			}
		}

		long end_time = System.currentTimeMillis();
		Log.d("Totalk", "OPT: built flat metadata, took " + (end_time - start_time) + "ms");
	}

	@Override
	public void notifyDataSetChanged() {
		long start_time = System.currentTimeMillis();

		rebuildFlatItems();
		rebuildVisibleItems();
		// Runs after both rebuilds so the ListView queries a consistent visible list.
		super.notifyDataSetChanged();

		long end_time = System.currentTimeMillis();
		Log.d("Totalk", "OPT: reloaded data set, took " + (end_time - start_time)
				+ "ms");
	}

	protected void notifyVisibleChanged() {
		rebuildVisibleItems();
		super.notifyDataSetChanged();
	}

	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	public abstract View getChildView(int groupPosition, int childPosition, int position,
			View convertView, ViewGroup parent);

	public Object getGroup(int groupPosition) {
		return null;
	}

	public abstract View getGroupView(int groupPosition, int position,
			View convertView, ViewGroup parent);

	@Override
	public final int getCount() {
		return visibleItems.size();
	}

	@Override
	public final Object getItem(int position) {
		FlatItem item = visibleItems.get(position);
		if (item.type == MetaType.META_TYPE_GROUP) {
			return getGroup(item.groupPosition);
		} else if (item.type == MetaType.META_TYPE_ITEM) {
			return getChild(item.groupPosition, item.childPosition);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		FlatItem item = visibleItems.get(position);
		// Derives the type from the ordinal, so it matches `getItemViewType` and the recycled
		// `convertView` comes from the same type.
		MetaType type = MetaType.values()[getItemViewType(position)];

		if (type == MetaType.META_TYPE_GROUP) {
			return getGroupView(item.groupPosition, position, convertView,
					parent);
		} else if (type == MetaType.META_TYPE_ITEM) {
			return getChildView(item.groupPosition, item.childPosition,
					position, convertView, parent);
		}

		return null;
	}
}
