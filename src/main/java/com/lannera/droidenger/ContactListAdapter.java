/*
 * Supplies the contact list rows and tracks which contacts are selected, by account id.
 * setAccounts installs a new list, clears selections and replays any pending filter constraint.
 * ContactFilter swaps accounts for a narrowed list while unfilteredAccounts keeps the full one,
 * and lookups and selection rebuilds prefer the full list. Trailing entries counted by hiddenCount
 * are never shown. getView draws each row from the current accounts and colours its border from
 * checkedStates.
 */
package com.lannera.droidenger;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannera.droidengerlite.R;

import java.util.ArrayList;

/*
 * Custom adapter for displaying the contact list.
 * Its filter narrows the list down to online
 * and/or synchronized contacts
 */
public final class ContactListAdapter extends BaseAdapter implements Filterable {

  /**
   * The list currently shown, which after filtering is the narrowed list.
   */
  ArrayList accounts;

  /**
   * The full list, null until a filter first runs. setAccounts resets it to null.
   */
  ArrayList unfilteredAccounts;

  /**
   * This counts entries at the end of accounts that getCount leaves out. With 10 accounts and
   * validContacts 7, hiddenCount is 3, so only positions 0 to 6 are shown.
   */
  int hiddenCount;

  private ContactViewHolder holder;

  private boolean multiSelect;

  /**
   * Maps account id to checked state. Every id of the list is a key, so a missing key means an
   * unknown id.
   */
  private SparseBooleanArray checkedStates;

  /**
   * Maps account id to its index in the full list. SparseIntArray orders keys by ascending id, so
   * getPositionAt(i) gives the position of the i-th smallest id, not of the i-th row.
   */
  private SparseIntArray positionsById;

  private int selectedCount;

  private int selectedColor;

  private int hintColor;

  private ContactFilter filter;

  /**
   * The id most recently passed to select; toggleSelection does not update it.
   */
  private int lastSelected;

  public ContactListAdapter(Context context) {
    super();
    
    hiddenCount = 0;
    accounts = null;
    multiSelect = false;
    selectedCount = 0;
    lastSelected = -1;
    checkedStates = new SparseBooleanArray();
    positionsById = new SparseIntArray();
    
    Resources resources = context.getResources();
    selectedColor = resources.getColor(R.color.android_holo_blue_dark);
    hintColor = resources.getColor(R.color.android_holo_hint_foreground_light);
  }

  /*
   * Returns the last account of the list when no id matches
   */
  public final AccountType findAccountById(int id) {
    AccountType foundAccount = null;

    // The full list is searched first, so contacts removed by the current filter can still be
    // found.
    if (this.unfilteredAccounts != null) {      
      for (int i = 0; i < this.unfilteredAccounts.size(); i++) {
        foundAccount = (AccountType) this.unfilteredAccounts.get(i);
        if (foundAccount.id == id) {
          break;
        }
      }
    }
    else {
      for (int i = 0; i < this.accounts.size(); i++) {
        foundAccount = (AccountType) this.accounts.get(i);
        if (foundAccount.id == id) {
          break;
        }
      }
    }
    return foundAccount;
  }

  /**
   * Resets every selection and turns multi-select on. After a filter has run, ids and positions
   * come from the full list saved in unfilteredAccounts.
   */
  public final void rebuildSelectionState() {
    this.checkedStates.clear();
    this.positionsById.clear();
    this.selectedCount = 0;
    this.lastSelected = -1;
    this.multiSelect = true;

    ArrayList fullList;
    if (this.unfilteredAccounts != null) {
      fullList = this.unfilteredAccounts;
    } else {
      fullList = this.accounts;
    }

    int nr = fullList.size();

    for (int i = 0; i < nr; i++) {
      this.checkedStates.append((int) ((AccountType) fullList.get(i)).id, false);
      this.positionsById.append((int) ((AccountType) fullList.get(i)).id, i);
    }

    // Ids and positions now cover the full list. Any constraint parked before a list existed is
    // applied now.
    if (this.filter != null && this.filter.lastConstraint != null) {
      this.filter.filter(this.filter.lastConstraint);
    }
  }
  
  public final void setAccounts(ArrayList accList, int validContacts,
      boolean accountOnline) {  
    // Replacing the list drops any earlier filter result and all selections. accountOnline is stored
    // as the multi-select flag.
    this.checkedStates.clear();
    this.positionsById.clear();
    this.selectedCount = 0;
    this.lastSelected = -1;
    this.unfilteredAccounts = null;
    this.accounts = accList;
    this.multiSelect = accountOnline;
  
    if (accList != null) {
      int nr = accList.size();
      // validContacts gives the number of visible leading entries. The rest at the end are
      // hidden.
      this.hiddenCount = nr - validContacts;

      for (int i = 0; i < nr; i++) {
        this.checkedStates.append((int) ((AccountType) accList.get(i)).id, false);
        this.positionsById.append((int) ((AccountType) accList.get(i)).id, i);
      }

      // A constraint parked while no list existed is applied to the new list.
      if (this.filter != null && this.filter.lastConstraint != null) {
        this.filter.filter(this.filter.lastConstraint);
      }
    }
    else {
      // With no list the filter is dropped, so the next getFilter builds a fresh one with no
      // pending constraint.
      this.hiddenCount = 0;
      
      if (this.filter != null) {
        this.filter.lastConstraint = null;
        this.filter = null;
      }
    }
  }

  public final void clearSelection() {
    // The ids stay as keys; only their values go false, so select and toggleSelection keep
    // accepting them.
    for (int i = 0; i < this.checkedStates.size(); i++) {
      this.checkedStates.put(this.checkedStates.keyAt(i), false);
    }
    this.selectedCount = 0;
    this.lastSelected = -1;
  }

  public final void select(int id) {
    // Unknown ids and ids that are already checked are ignored, so selecting twice counts once.
    if (this.checkedStates.indexOfKey(id) >= 0
        && !this.checkedStates.get(id)) {
      this.checkedStates.put(id, true);
      this.selectedCount++;
      this.lastSelected = id;
    }
  }

  public final int getSelectedCount() {
    return (accounts != null) ? selectedCount : 0;
  }

  /**
   * Returns the new checked state of the id. An unknown id returns false and changes nothing.
   */
  public final boolean toggleSelection(int id) {
    boolean isChecked = false;
    if (this.checkedStates.indexOfKey(id) >= 0) {
      if (this.checkedStates.get(id)) {
        this.checkedStates.put(id, false);
        this.selectedCount--;
      } else {
        this.checkedStates.put(id, true);
        this.selectedCount++;
        isChecked = true;
      }
    }
    return isChecked;
  }

  public final int getPositionAt(int index) {
    return positionsById.valueAt(index);
  }

  public final SparseBooleanArray getCheckedStates() {
    return (accounts != null) ? checkedStates : null;
  }

  @Override
  public final int getCount() {
    // Example: 10 accounts with hiddenCount 3 gives 7 rows.
    return (this.accounts != null) ? (this.accounts.size() - this.hiddenCount) : 0;
  }

  @Override
  public final Filter getFilter() {
    if (this.filter == null) {
      this.filter = new ContactFilter(this);
    }
    return this.filter;
  }

  @Override
  public final Object getItem(int position) {
    // Positions index the current, possibly filtered list.
    return this.accounts.get(position);
  }

  @Override
  public final long getItemId(int position) {
    return ((AccountType) this.accounts.get(position)).id;
  }

  @Override
  public final int getItemViewType(int position) {
    return 0;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    AccountType account = null;

    // A new row gets its holder stored as its tag; a recycled row reuses that tag, so the lookups
    // run once per row view.
    if (convertView == null) {
      convertView = new ContactSingleLayout(this, parent.getContext());

      this.holder = new ContactViewHolder(this);
      this.holder.nickname = ((TextView) convertView
          .findViewById(R.id.txtContactSingleNickname));
      this.holder.image = ((ImageView) convertView
          .findViewById(R.id.imgContactSingleImage));
      this.holder.status = ((ImageView) convertView
          .findViewById(R.id.imgContactSingleStatus));
      this.holder.inPeopleAppIcon = ((ImageView) convertView
          .findViewById(R.id.imgContactSingleInPepoleApp));
      this.holder.sideTop = convertView.findViewById(R.id.vieSideOnTop);
      this.holder.sideLeft = convertView.findViewById(R.id.vieSideOnLeft);
      this.holder.sideRight = convertView.findViewById(R.id.vieSideOnRight);
      this.holder.sideBottom = convertView.findViewById(R.id.vieSideOnBottom);
      convertView.setTag(this.holder);
    } else {
      this.holder = ((ContactViewHolder) convertView.getTag());
    }

    if (this.accounts != null) {
      account = (AccountType) this.accounts.get(position);

      // A hash of length 0 or 1 means no avatar, so the default image is shown. Otherwise the
      // cache key is type and name joined by "_", for example type 3 and name "x" give "3_x".
      if (account.avatarHash.length() <= 1) {
        ServiceNetworkMessaging.imageCache
            .queueImage(this.holder.image,
                ServiceNetworkMessaging.defaultContactImageThemed);
      } else {
        ServiceNetworkMessaging.imageCache.queueKeyedImage(account.type + "_"
            + account.name, this.holder.image,
            ServiceNetworkMessaging.defaultContactImageThemed);
      }

      // The status value is used directly as an index into statusIcons.
      this.holder.status
          .setImageBitmap(ServiceNetworkMessaging.statusIcons[account.status]);

      // A non-null key marks a contact linked to the People app: it shows contactName in the
      // selected colour with the people icon. Other contacts show displayName in the hint colour
      // with no icon.
      if (account.key != null) {
        this.holder.nickname.setText(account.contactName);
        this.holder.nickname.setTextColor(this.selectedColor);
        this.holder.inPeopleAppIcon
            .setImageBitmap(ServiceNetworkMessaging.peopleIcon);
      } else {
        this.holder.nickname.setText(account.displayName);
        this.holder.nickname.setTextColor(this.hintColor);
        this.holder.inPeopleAppIcon.setImageBitmap(null);
      }

      // A missing id reads as false, so unknown contacts get the unselected border.
      if (checkedStates.get((int) account.id)) {
        this.holder.sideTop.setBackgroundResource(R.color.android_holo_blue_bright);
        this.holder.sideLeft.setBackgroundResource(R.color.android_holo_blue_bright);
        this.holder.sideRight.setBackgroundResource(R.color.android_holo_blue_bright);
        this.holder.sideBottom.setBackgroundResource(R.color.android_holo_blue_bright);      
      } 
      else {      
        this.holder.sideTop.setBackgroundResource(R.color.android_holo_light_dialog_background);
        this.holder.sideLeft.setBackgroundResource(R.color.android_holo_light_dialog_background);
        this.holder.sideRight.setBackgroundResource(R.color.android_holo_light_dialog_background);
        this.holder.sideBottom.setBackgroundResource(R.color.android_holo_light_dialog_background);
      }      
    }

    return convertView;
  }

  /**
   * This matches getItemViewType, which gives 0 for every row, so any recycled row fits any
   * position.
   */
  @Override
  public final int getViewTypeCount() {
    return 1;
  }

  @Override
  public final void notifyDataSetChanged() {
    super.notifyDataSetChanged();
  }
}
