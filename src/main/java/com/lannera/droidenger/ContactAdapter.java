/*
 * Backs a contact list view. It holds the shown list of contact entries and builds each row from a
 * ContactRowView with up to ten pairs of account and status icons. Selection lives in static state
 * on ContactEntry (selectedIds, selectedCount, lastSelected), which the static select methods
 * change and getView reads to pick each row's background. setEntries swaps in a new list and may
 * replay a query held by the filter, which is built on first use and then shared. Selection is
 * stored by key in a SparseBooleanArray, and getView looks it up by each entry's id.
 */
package com.lannera.droidenger;

import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannera.droidengerlite.R;

import java.util.List;

public final class ContactAdapter extends BaseAdapter implements Filterable {
	/**
	 * List on display. Null means nothing is loaded yet, so getCount returns 0, getItem returns
	 * null and getView skips binding.
	 */
	List entries = null;
	/**
	 * Base list kept for filtering; setEntries resets it to null. deselectAll and selectionMap
	 * treat a non-null value as a loaded list even when entries is null.
	 */
	List unfilteredEntries;
	private ContactEntryFilter filter;
	/**
	 * Holder for the row bound in the latest getView call; each call reassigns it, either from a
	 * new row or from a recycled row's tag.
	 */
	private ContactEntryViewHolder viewHolder;

	/**
	 * Marks a key selected if it is not already. When exactly one key is selected and selectAll is
	 * false, it moves that single selection instead of adding one. Example: with count 1 and
	 * lastSelected 3, selectPosition(5, false) sets 5 true and 3 false, the count stays 1 and
	 * lastSelected becomes 5; with selectAll true the count becomes 2. A key that is already
	 * selected leaves all state unchanged.
	 */
	public static void selectPosition(int position, boolean selectAll) {
		if(!ContactEntry.selectedIds.get(position)){
			ContactEntry.selectedIds.put(position,true);

			if(ContactEntry.selectedCount == 1 && !selectAll){
				ContactEntry.selectedIds.put(ContactEntry.lastSelected, false);
			}
			else
			{
				ContactEntry.selectedCount++;
			}
			ContactEntry.lastSelected = position;
		}
	}

	/**
	 * Flips one key, keeps selectedCount in step and returns the new state; lastSelected moves
	 * only when the key becomes selected. Keys never set read as false, so the first toggle of a
	 * key selects it.
	 */
	public static boolean toggleSelection(int position){
		if(ContactEntry.selectedIds.get(position)){
			ContactEntry.selectedIds.put(position, false);
			ContactEntry.selectedCount--;
			return false;
		} else {
			ContactEntry.selectedIds.put(position, true);
			ContactEntry.selectedCount++;
			ContactEntry.lastSelected = position;
			return true;
		}
	}


	/**
	 * Writes false over every stored key instead of removing it, so the array size stays fixed
	 * during the loop; lastSelected is left as it was.
	 */
	public static void clearSelection() {
		for(int i=0;i<ContactEntry.selectedIds.size();i++)
		{
			ContactEntry.selectedIds.put(ContactEntry.selectedIds.keyAt(i), false);
		}
		ContactEntry.selectedCount = 0;
	}



	/**
	 * Creates the filter on first use and returns the same instance after that, so a query held in
	 * it survives setEntries.
	 */
	public final ContactEntryFilter contactFilter() {
		ContactEntryFilter filter = this.filter;
		if (filter == null) {
			this.filter = filter = new ContactEntryFilter(this);
		}
		return filter;
	}

	/**
	 * Clearing unfilteredEntries makes the next filter run take the new list as its base. A null
	 * list drops any queued query. A non-null list replays a query that arrived before any list
	 * was loaded.
	 */
	public final void setEntries(List entries) {
		unfilteredEntries = null;
		this.entries = entries;
		if (entries == null) {
			ContactEntryFilter filter = this.filter;
			if (filter != null) {
				filter.pendingQuery = null;
			}
		} else {
			ContactEntryFilter filter = this.filter;
			if (filter != null && filter.pendingQuery != null) {
				filter.filter(filter.pendingQuery);
			}
		}
	}

	/**
	 * Does the same reset as clearSelection, but only once a list has been loaded into either
	 * field; with both fields null nothing changes.
	 */
	public final void deselectAll() {
		if (unfilteredEntries != null) {
			for(int i=0;i<ContactEntry.selectedIds.size();i++)
			{
				ContactEntry.selectedIds.put(ContactEntry.selectedIds.keyAt(i), false);
			}
			ContactEntry.selectedCount = 0;
		} else {
			if (entries != null) {
				for(int i=0;i<ContactEntry.selectedIds.size();i++)
				{
					ContactEntry.selectedIds.put(ContactEntry.selectedIds.keyAt(i), false);
				}
				ContactEntry.selectedCount = 0;
			}
		}
	}

	public final int selectedCount() {
		// Reports 0 while no list is loaded, whatever the static count holds.
		return entries != null ? ContactEntry.selectedCount : 0;
	}

	public final SparseBooleanArray selectionMap() {
		// Returns the shared selection array once either list is set and null before that, so
		// callers must handle null.
		return unfilteredEntries == null ? (entries != null ? ContactEntry.selectedIds : null) : ContactEntry.selectedIds;
	}

	public final boolean isUnloaded() {
		return entries == null;
	}

	@Override
	public final int getCount() {
		return entries == null ? 0 : entries.size();
	}

	@Override
	public final Filter getFilter() {
		return contactFilter();
	}

	@Override
	public final Object getItem(int position) {
		return entries == null ? null : entries.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// The row id is the entry's id, the same key getView uses to read selection state.
		return ((ContactEntry) entries.get(position)).id;
	}

	@Override
	public final int getItemViewType(int position) {
		// There is one row layout (getViewTypeCount returns 1), so any recycled row can be reused
		// for any position.
		return 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View rowView;
		// A new row gets a holder whose ten account and ten status icon slots are looked up once
		// and attached as the row's tag. A recycled row brings its holder back through getTag,
		// which avoids repeated findViewById calls.
		if (convertView == null) {
			rowView = new ContactRowView(this, parent.getContext());
			viewHolder = new ContactEntryViewHolder(this,(byte)0);
			
			viewHolder.nameView = (TextView) rowView.findViewById(R.id.txtContactNameNewMessage);
			viewHolder.photoView = (ImageView) rowView.findViewById(R.id.imgContactPhotoNewMessage);
			viewHolder.accountIcons = new ImageView[10];
			viewHolder.statusIcons = new ImageView[10];
			viewHolder.accountIcons[0] = (ImageView) rowView.findViewById(R.id.imgAccountIcon1);
			viewHolder.accountIcons[1] = (ImageView) rowView.findViewById(R.id.imgAccountIcon2);
			viewHolder.accountIcons[2] = (ImageView) rowView.findViewById(R.id.imgAccountIcon3);
			viewHolder.accountIcons[3] = (ImageView) rowView.findViewById(R.id.imgAccountIcon4);
			viewHolder.accountIcons[4] = (ImageView) rowView.findViewById(R.id.imgAccountIcon5);
			viewHolder.accountIcons[5] = (ImageView) rowView.findViewById(R.id.imgAccountIcon6);
			viewHolder.accountIcons[6] = (ImageView) rowView.findViewById(R.id.imgAccountIcon7);
			viewHolder.accountIcons[7] = (ImageView) rowView.findViewById(R.id.imgAccountIcon8);
			viewHolder.accountIcons[8] = (ImageView) rowView.findViewById(R.id.imgAccountIcon9);
			viewHolder.accountIcons[9] = (ImageView) rowView.findViewById(R.id.imgAccountIcon10);
			viewHolder.statusIcons[0] = (ImageView) rowView.findViewById(R.id.imgAccountStatus1);
			viewHolder.statusIcons[1] = (ImageView) rowView.findViewById(R.id.imgAccountStatus2);
			viewHolder.statusIcons[2] = (ImageView) rowView.findViewById(R.id.imgAccountStatus3);
			viewHolder.statusIcons[3] = (ImageView) rowView.findViewById(R.id.imgAccountStatus4);
			viewHolder.statusIcons[4] = (ImageView) rowView.findViewById(R.id.imgAccountStatus5);
			viewHolder.statusIcons[5] = (ImageView) rowView.findViewById(R.id.imgAccountStatus6);
			viewHolder.statusIcons[6] = (ImageView) rowView.findViewById(R.id.imgAccountStatus7);
			viewHolder.statusIcons[7] = (ImageView) rowView.findViewById(R.id.imgAccountStatus8);
			viewHolder.statusIcons[8] = (ImageView) rowView.findViewById(R.id.imgAccountStatus9);
			viewHolder.statusIcons[9] = (ImageView) rowView.findViewById(R.id.imgAccountStatus10);
			rowView.setTag(viewHolder);
		} else {
			rowView = convertView;
			viewHolder = (ContactEntryViewHolder) rowView.getTag();
		}

		// Without a loaded list the row is returned unbound.
		if (entries != null) {
			
			int i, j;
			ContactEntry entry = (ContactEntry) entries.get(position);
			AccountType at;
			viewHolder.nameView.setText(entry.name);
			// Entries without a photo get the shared default image, which also replaces a photo
			// left on a recycled row.
			if (entry.photo != null)
				viewHolder.photoView.setImageBitmap(entry.photo);
			else
				viewHolder.photoView.setImageBitmap(ServiceNetworkMessaging.defaultContactImage);
			
			// Only the first ten accounts get slots, since the holder has ten pairs.
			for (i = 0; i < entry.accountCount && i < 10; i++) {
				at = (AccountType) entry.accounts.get(i);
				
				// Types 0 to 7, 9, 10, 18 and 19 index protocolIcons by their own value. Any other
				// type, including 8, falls to the default drawable. The status icon is picked by
				// at.status in every case except 18 and 19.
				switch (at.type) {
				case 0:
					
					viewHolder.accountIcons[i].setImageBitmap(ServiceNetworkMessaging.protocolIcons[0]);
					viewHolder.statusIcons[i].setImageBitmap(ServiceNetworkMessaging.statusIcons[at.status]);
					break;
					
				case 1:
					
					viewHolder.accountIcons[i].setImageBitmap(ServiceNetworkMessaging.protocolIcons[1]);
					viewHolder.statusIcons[i].setImageBitmap(ServiceNetworkMessaging.statusIcons[at.status]);
					break;
					
				case 2:
					
					viewHolder.accountIcons[i].setImageBitmap(ServiceNetworkMessaging.protocolIcons[2]);
					viewHolder.statusIcons[i].setImageBitmap(ServiceNetworkMessaging.statusIcons[at.status]);
					break;
					
				case 3:
					
					viewHolder.accountIcons[i].setImageBitmap(ServiceNetworkMessaging.protocolIcons[3]);
					viewHolder.statusIcons[i].setImageBitmap(ServiceNetworkMessaging.statusIcons[at.status]);
					break;
					
				case 4:
					
					viewHolder.accountIcons[i].setImageBitmap(ServiceNetworkMessaging.protocolIcons[4]);
					viewHolder.statusIcons[i].setImageBitmap(ServiceNetworkMessaging.statusIcons[at.status]);
					break;
					
				case 5:
					
					viewHolder.accountIcons[i].setImageBitmap(ServiceNetworkMessaging.protocolIcons[5]);
					viewHolder.statusIcons[i].setImageBitmap(ServiceNetworkMessaging.statusIcons[at.status]);
					break;
				
				case 6:
					
					viewHolder.accountIcons[i].setImageBitmap(ServiceNetworkMessaging.protocolIcons[6]);
					viewHolder.statusIcons[i].setImageBitmap(ServiceNetworkMessaging.statusIcons[at.status]);
					break;
					
				case 7:
					
					viewHolder.accountIcons[i].setImageBitmap(ServiceNetworkMessaging.protocolIcons[7]);
					viewHolder.statusIcons[i].setImageBitmap(ServiceNetworkMessaging.statusIcons[at.status]);
					break;
					
				case 9:
					
					viewHolder.accountIcons[i].setImageBitmap(ServiceNetworkMessaging.protocolIcons[9]);
					viewHolder.statusIcons[i].setImageBitmap(ServiceNetworkMessaging.statusIcons[at.status]);
					break;
					
				case 10:
					
					viewHolder.accountIcons[i].setImageBitmap(ServiceNetworkMessaging.protocolIcons[10]);
					viewHolder.statusIcons[i].setImageBitmap(ServiceNetworkMessaging.statusIcons[at.status]);
					break;
        		
				// these account types show no status icon
				case 18:
					
					viewHolder.accountIcons[i].setImageBitmap(ServiceNetworkMessaging.protocolIcons[18]);
					viewHolder.statusIcons[i].setImageBitmap(null);
					break;
					
				case 19:
					
					viewHolder.accountIcons[i].setImageBitmap(ServiceNetworkMessaging.protocolIcons[19]);
					viewHolder.statusIcons[i].setImageBitmap(null);
					break;
					
				default:
					
					viewHolder.accountIcons[i].setImageResource(R.drawable.chat_blue);
					viewHolder.statusIcons[i].setImageBitmap(ServiceNetworkMessaging.statusIcons[at.status]);
					break;
					
				}

				// ContactEntryFilter sets highlighted when this account's lowerName matched the query, so the
				// highlight marks the matching accounts.
				if(at.highlighted){
					
					viewHolder.accountIcons[i].setBackgroundResource(R.color.android_holo_blue_bright);
					viewHolder.statusIcons[i].setBackgroundResource(R.color.android_holo_blue_bright);
					
				} else {
					
					// Resetting to transparent matters because a recycled row may still carry a
					// highlight from its previous contact.
					viewHolder.accountIcons[i].setBackgroundResource(R.color.transparent);
					viewHolder.statusIcons[i].setBackgroundResource(R.color.transparent);
					
				}
				
				// Visibility is set on every bind because this slot may have been hidden for a
				// contact with fewer accounts.
				viewHolder.accountIcons[i].setVisibility(View.VISIBLE);
				viewHolder.statusIcons[i].setVisibility(View.VISIBLE);
				
			}
			// Hides the unused slots, which a recycled row may still show from a contact with more
			// accounts. For example, three accounts leave slots 3 to 9 gone.
			for (j = i; j < 10; j++) {
				
				viewHolder.accountIcons[j].setVisibility(View.GONE);
				viewHolder.statusIcons[j].setVisibility(View.GONE);
				
			}
			
			// Selection is looked up by entry id. Both branches set the background, so a recycled
			// row never keeps a stale highlight.
			if (ContactEntry.selectedIds.get(entry.id)) {
				rowView.setBackgroundResource(R.color.android_holo_blue_light);
			} else {
				rowView.setBackgroundResource(R.color.transparent);
			}
		}
		return rowView;
	}

	@Override
	public final int getViewTypeCount() {
		return 1;
	}

	@Override
	public final void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

}
