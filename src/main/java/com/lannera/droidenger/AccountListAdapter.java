/*
 * Backs the account list with three pieces of state: the shown list (accounts), the source list
 * the filter searches (unfilteredAccounts) and a selection set. getView builds each row from them.
 * setAccounts swaps in a new list and reruns AccountFilter, whose publishResults replaces accounts
 * with the entries whose status is above zero and that match any saved text. Row photos come from
 * ImageCache on a hit. A miss is queued for ImageLoaderTask, which sets the image later. Selection
 * is kept as a SparseBooleanArray plus a running count and the entry turned on last.
 */
package com.lannera.droidenger;

import android.graphics.Bitmap;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannera.droidengerlite.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class AccountListAdapter extends BaseAdapter implements Filterable {
    /**
     * Rows currently shown. With a null list, getCount and getItem report nothing,
     * getSelectedCount returns 0 and getSelectedPositions returns null.
     */
    ArrayList accounts = null;
    /**
     * Full list the filter searches. It is null until the first filter pass copies accounts into
     * it, and setAccounts resets it so the new list becomes the source.
     */
    ArrayList unfilteredAccounts;
    AccountType boundAccount;
    /**
     * Holder of the row bound last. getView sets it, from a new row or from the reused view's tag,
     * before any use.
     */
    private AccountViewHolder2 viewHolder;
    private AccountFilter accountFilter;
    /**
     * Number of entries turned on, kept in step with selectedPositions by the selection methods
     * below.
     */
    private int selectedCount = 0;
    private int lastSelectedPosition = -1;
    /**
     * getView reads it with the row's account id cast to int. clearSelection sets entries to false
     * instead of removing them.
     */
    private SparseBooleanArray selectedPositions = new SparseBooleanArray();

    /**
     * Creates the filter on first use and returns that same instance afterwards, also through
     * getFilter.
     */
    public final AccountFilter getAccountFilter() {
        AccountFilter localFilter;

        if (accountFilter == null) {
            localFilter = new AccountFilter(this);
            accountFilter = localFilter;
        }

        return accountFilter;
    }

    /**
     * Scans only the shown list, so an account hidden by the current filter is not found. Returns
     * the first entry whose id equals contactId, or null.
     */
    public final Object findAccountById(final long contactId) {
        Object foundAccount;

        if (accounts != null) {
            for (int k = 0; k < accounts.size(); k++) {
                if (((AccountType) accounts.get(k)).id == contactId) {
                    foundAccount = accounts.get(k);
                    return foundAccount;
                }
            }

            foundAccount = null;
        } else {
            foundAccount = null;
        }

        return foundAccount;
    }

    public final int getCount() {
        if (accounts == null) {
            return 0;
        } else {
            return accounts.size();
        }
    }

    public final Filter getFilter() {
        return getAccountFilter();
    }

    public final Object getItem(final int k) {
        Object item;

        if (accounts == null) {
            item = null;
        } else {
            item = accounts.get(k);
        }

        return item;
    }

    /**
     * Reads the shown list without a null check, unlike getItem.
     */
    public final long getItemId(final int position) {
        return ((AccountType) accounts.get(position)).id;
    }

    public final int getItemViewType(final int position) {
        return 0;
    }

    public final void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public final View getView(final int position, final View convertView, final ViewGroup parentView) {
        View singleView;
        ImageCache imageCache;
        Bitmap defaultBitmap;

        // A new row inflates the layout once and keeps its child views in a holder stored as the
        // view's tag, and a reused row reads that holder back. This relies on getViewTypeCount
        // being 1, so every recycled view is an AccountListItemView carrying such a tag.
        if (convertView == null) {
            singleView = new AccountListItemView(this, parentView.getContext());
            viewHolder = new AccountViewHolder2(this, (byte) 0);
            viewHolder.nameView = (TextView) singleView.findViewById(R.id.txtFriendName);
            viewHolder.nicknameView = (TextView) singleView.findViewById(R.id.txtFriendNickname);
            viewHolder.photoView = (ImageView) singleView.findViewById(R.id.imgFriendPhoto);
            viewHolder.accountIconView = (ImageView) singleView.findViewById(R.id.imgAccountIcon);
            viewHolder.statusView = (ImageView) singleView.findViewById(R.id.imgAccountStatus);
            viewHolder.peopleAppView = (ImageView) singleView.findViewById(R.id.imgPeopleApp);
            singleView.setTag(viewHolder);
        } else {
            singleView = convertView;
            viewHolder = (AccountViewHolder2) convertView.getTag();
        }

        // With no list, the view is returned without binding.
        if (accounts != null) {
            boundAccount = (AccountType) accounts.get(position);
            // A row without a key shows displayName in the nickname slot, blanks the name slot and
            // clears the people icon.
            if (boundAccount.key == null) {
                viewHolder.nicknameView.setText(boundAccount.displayName);
                viewHolder.nameView.setText(null);
                viewHolder.peopleAppView.setImageBitmap(null);
            } else {
                viewHolder.nameView.setText(boundAccount.contactName);
                // The nickname line is cleared when it would repeat the name. For example,
                // contactName "Ana" with displayName "ANA" shows only "Ana".
                if (boundAccount.contactName.equalsIgnoreCase(boundAccount.displayName)) {
                    viewHolder.nicknameView.setText(null);
                } else {
                    viewHolder.nicknameView.setText(boundAccount.displayName);
                }

                viewHolder.peopleAppView.setImageBitmap(ServiceNetworkMessaging.peopleIcon);
            }

            // avatarHash must be non-null here.
            if (boundAccount.avatarHash.length() <= 1)  // no avatar, show the default photo
            {
                imageCache = ServiceNetworkMessaging.imageCache;
                viewHolder.photoView.setImageBitmap(ServiceNetworkMessaging.defaultContactImageThemed);
            } else {
                imageCache = ServiceNetworkMessaging.imageCache;
                // The cache and file key is the type, an underscore and the name, so type 5 with
                // name "bob" gives "5_bob".
                String imageKey = new StringBuilder(String.valueOf(boundAccount.type)).append("_").append(boundAccount.name).toString();
                ImageView photoView = viewHolder.photoView;
                defaultBitmap = ServiceNetworkMessaging.defaultContactImageThemed;
                // currentBitmap is a scratch field on the shared cache and is cleared right after
                // a hit is shown.
                imageCache.currentBitmap = (Bitmap) imageCache.get(imageKey);
                if (imageCache.currentBitmap != null) {
                    photoView.setImageBitmap(imageCache.currentBitmap);
                    imageCache.currentBitmap = null;
                } else {
                    // not cached yet: let the loader task fetch it from storage
                    // (a reused row shows the default picture meanwhile, not its last one)
                    photoView.setImageBitmap(defaultBitmap);
                    synchronized (imageCache.lock) {
                        // All three lists grow together under the lock, with one permit per entry,
                        // so the loader removes matching entries.
                        imageCache.pendingKeys.add(imageKey);
                        imageCache.pendingViews.add(new WeakReference(photoView));
                        imageCache.pendingBitmaps.add(defaultBitmap);
                        imageCache.pendingSignal.release();
                    }
                }
            }

            // Types 0 to 7, 9 and 10 take the protocol icon at the same index plus a status icon.
            // status is used as an index into statusIcons, so it must lie within that array.
            switch (boundAccount.type) {
                case 0:
                    viewHolder.accountIconView.setImageBitmap(ServiceNetworkMessaging.protocolIcons[0]);
                    viewHolder.statusView.setImageBitmap(ServiceNetworkMessaging.statusIcons[boundAccount.status]);
                    break;
                case 1:
                    viewHolder.accountIconView.setImageBitmap(ServiceNetworkMessaging.protocolIcons[1]);
                    viewHolder.statusView.setImageBitmap(ServiceNetworkMessaging.statusIcons[boundAccount.status]);
                    break;
                case 2:
                    viewHolder.accountIconView.setImageBitmap(ServiceNetworkMessaging.protocolIcons[2]);
                    viewHolder.statusView.setImageBitmap(ServiceNetworkMessaging.statusIcons[boundAccount.status]);
                    break;
                case 3:
                    viewHolder.accountIconView.setImageBitmap(ServiceNetworkMessaging.protocolIcons[3]);
                    viewHolder.statusView.setImageBitmap(ServiceNetworkMessaging.statusIcons[boundAccount.status]);
                    break;
                case 4:
                    viewHolder.accountIconView.setImageBitmap(ServiceNetworkMessaging.protocolIcons[4]);
                    viewHolder.statusView.setImageBitmap(ServiceNetworkMessaging.statusIcons[boundAccount.status]);
                    break;
                case 5:
                    viewHolder.accountIconView.setImageBitmap(ServiceNetworkMessaging.protocolIcons[5]);
                    viewHolder.statusView.setImageBitmap(ServiceNetworkMessaging.statusIcons[boundAccount.status]);
                    break;
                case 6:
                    viewHolder.accountIconView.setImageBitmap(ServiceNetworkMessaging.protocolIcons[6]);
                    viewHolder.statusView.setImageBitmap(ServiceNetworkMessaging.statusIcons[boundAccount.status]);
                    break;
                case 7:
                    viewHolder.accountIconView.setImageBitmap(ServiceNetworkMessaging.protocolIcons[7]);
                    viewHolder.statusView.setImageBitmap(ServiceNetworkMessaging.statusIcons[boundAccount.status]);
                    break;
                case 9:
                    viewHolder.accountIconView.setImageBitmap(ServiceNetworkMessaging.protocolIcons[9]);
                    viewHolder.statusView.setImageBitmap(ServiceNetworkMessaging.statusIcons[boundAccount.status]);
                    break;
                case 10:
                    viewHolder.accountIconView.setImageBitmap(ServiceNetworkMessaging.protocolIcons[10]);
                    viewHolder.statusView.setImageBitmap(ServiceNetworkMessaging.statusIcons[boundAccount.status]);
                    break;
                // Types 18 and 19 get no status icon. The status image is set to null so a reused
                // row does not keep an old one.
                case 18:
                    viewHolder.accountIconView.setImageBitmap(ServiceNetworkMessaging.protocolIcons[18]);
                    viewHolder.statusView.setImageBitmap(null);
                    break;
                case 19:
                    viewHolder.accountIconView.setImageBitmap(ServiceNetworkMessaging.protocolIcons[19]);
                    viewHolder.statusView.setImageBitmap(null);
                    break;
                // Any other type, 8 included, gets the packaged chat icon resource instead of a
                // protocol bitmap.
                default:
                    viewHolder.accountIconView.setImageResource(R.drawable.chat_blue);
                    defaultBitmap = ServiceNetworkMessaging.statusIcons[boundAccount.status];
                    viewHolder.statusView.setImageBitmap(defaultBitmap);
                    break;
            }

            // Highlights the row when its account id is selected. The else branch resets the
            // background of reused rows.
            if (selectedPositions.get((int) boundAccount.id)) {
                singleView.setBackgroundResource(R.color.android_holo_blue_light);
            } else {
                singleView.setBackgroundResource(R.color.transparent);
            }
        }

        return singleView;
    }

    public final int getViewTypeCount() {
        return 1;
    }

    /**
     * Turns on entry k if it is off and leaves an entry that is already on as it is. Without
     * allowMultiple and with exactly one entry on, the previous entry is turned off and the count
     * stays 1. For example, with {3} on, setItemSelected(7, false) leaves {7}, while
     * setItemSelected(7, true) leaves {3, 7} with a count of 2.
     */
    public final void setItemSelected(int k, boolean allowMultiple) {
        boolean sel = selectedPositions.get(k);
        if (!sel) {
            selectedPositions.put(k, true);
            if (selectedCount == 1 && !allowMultiple) {
                selectedPositions.put(lastSelectedPosition, false);
            } else {
                selectedCount++;
            }

            lastSelectedPosition = k;
        }
    }

    /**
     * Installs a new list and reruns the filter on it. Until the filter publishes, the raw list is
     * shown. After that, only entries with status above zero that match the saved text remain.
     */
    public final void setAccounts(ArrayList accounts, Filter.FilterListener listener) {
        AccountFilter filter;
        CharSequence charsequence;
        // Clearing the source makes the next filter pass copy the new list instead of searching
        // the old one.
        unfilteredAccounts = null;
        this.accounts = accounts;

        if (accounts == null) {
            if (accountFilter != null) {
                // With no list, the saved text is dropped, so the next list is filtered without
                // text.
                accountFilter.constraint = null;
            }
        } else if (accountFilter != null) {
            if (accountFilter.constraint != null) {
                charsequence = accountFilter.constraint;
                accountFilter.filterAccounts(charsequence, listener);
            } else {
                accountFilter.filterAccounts(null, listener);
            }
        } else {
            // A filter is created even when none exists yet, so a first list is still trimmed to
            // entries with status above zero.
            filter = new AccountFilter(this);
            accountFilter = filter;
            filter.filterAccounts(null, listener);
        }
    }

    /**
     * Flips one entry and adjusts the count. An entry turned on becomes lastSelectedPosition, which
     * setItemSelected clears in single mode.
     */
    public final boolean toggleSelection(int position) {
        boolean selected;
        boolean sel = selectedPositions.get(position);
        if (sel) {
            selectedPositions.put(position, false);
            selected = false;
            // lastSelectedPosition still names this entry after it is turned off.
            selectedCount--;
        } else {
            selectedPositions.put(position, true);
            selected = true;
            selectedCount++;
            lastSelectedPosition = position;
        }

        return selected;
    }

    public final void clearSelection() {
        // With no list, the selection is left untouched.
        if (accounts == null) {
            return;
        }

        // Entries are set to false rather than removed, so size() and keyAt() keep covering every
        // key ever set.
        for (int i = 0; i < selectedPositions.size(); i++) {
            int key = selectedPositions.keyAt(i);
            selectedPositions.put(key, false);
        }

        selectedCount = 0;
        lastSelectedPosition = -1;
    }

    public final int getSelectedCount() {
        int numSelected;
        if (accounts == null) {
            numSelected = 0;
        } else {
            numSelected = selectedCount;
        }
        return numSelected;
    }

    /**
     * Returns the adapter's own array, not a copy, so callers see and change the live selection.
     */
    public final SparseBooleanArray getSelectedPositions() {
        SparseBooleanArray selPositions;
        if (accounts == null) {
            selPositions = null;
        } else {
            selPositions = selectedPositions;
        }
        return selPositions;
    }

    public final ArrayList getAccounts() {
        return accounts;
    }
}
