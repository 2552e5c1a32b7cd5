/*
 * Narrows ContactListAdapter's list to online and/or synchronized contacts. The constraint is a
 * string checked for the substrings "FILTER_ONLINE" and "FILTER_SYNCHRO". Filter runs
 * performFiltering on a worker thread and publishResults on the UI thread. The first run saves the
 * adapter's full list in unfilteredAccounts, so later filters start from it. If no list exists
 * yet, the constraint is parked in lastConstraint for the adapter to replay.
 */
package com.lannera.droidenger;

import android.widget.Filter;

import java.util.ArrayList;

/*
 * Filters the contact list down to
 * online and/or synchronized contacts
 *
 */
public final class ContactFilter extends Filter {

  final ContactListAdapter adapter;
  
  /**
   * A constraint waiting for a list; it is cleared once a filter actually runs.
   */
  public CharSequence lastConstraint;

  public ContactFilter(ContactListAdapter adapter) {
    super();
    
    this.adapter = adapter;
  }

  @Override
  protected final FilterResults performFiltering(CharSequence constraint) {
    FilterResults results = null;

    if ((this.adapter.accounts != null || this.adapter.unfilteredAccounts != null)) {
      results = new FilterResults();
      ArrayList<AccountType> filteredValues = new ArrayList<AccountType>();

      // The full list is captured only once; later passes read it while accounts holds the
      // narrowed result.
      if (this.adapter.unfilteredAccounts == null) {
        this.adapter.unfilteredAccounts = this.adapter.accounts;
      }

      if (constraint != null && constraint.length() > 0) {
        String cs = constraint.toString();
        AccountType account = null;

        int nonHiddenContacts = this.adapter.unfilteredAccounts.size()
            - this.adapter.hiddenCount;

        for (int i = 0; i < this.adapter.unfilteredAccounts.size(); i++) {
          account = (AccountType) this.adapter.unfilteredAccounts.get(i);

          // entries past the visible range are always kept
          if (i >= nonHiddenContacts) {
            // The hidden tail entries stay last, so getCount's unchanged hiddenCount still removes
            // exactly them from the filtered list.
            filteredValues.add(account);
            account = null;
          }

          // Example: with "FILTER_ONLINE FILTER_SYNCHRO", a contact is kept only if status is
          // above 0 and key is non-null. With "FILTER_ONLINE" alone, any status above 0 is kept.
          if ((account != null) && cs.contains("FILTER_ONLINE")) {
            if (account.status > 0) {
              if (cs.contains("FILTER_SYNCHRO")) {
                if (account.key != null) {
                  filteredValues.add(account);
                }
              } else {
                filteredValues.add(account);
              }
            }
            account = null;
          }

          // Reached only without "FILTER_ONLINE", because the online branch nulls account.
          if ((account != null) && cs.contains("FILTER_SYNCHRO")
              && account.key != null) {
            filteredValues.add(account);
          }
        }

        results.count = filteredValues.size();
        results.values = filteredValues;
      } else {
        // An empty or null constraint restores the full list.
        results.count = this.adapter.unfilteredAccounts.size();
        results.values = this.adapter.unfilteredAccounts;
      }

      if (this.lastConstraint != null) {
        this.lastConstraint = null;
      }
    } else {
      this.lastConstraint = constraint;
    }
    return results;
  }

  @Override
  @SuppressWarnings("unchecked")
  protected final void publishResults(CharSequence constraint,
      FilterResults filteredContacts) {
    // A null result means no list existed; the adapter is left as it is.
    if (filteredContacts != null) {
      this.adapter.accounts = ((ArrayList) filteredContacts.values);
      this.adapter.notifyDataSetChanged();
    }
  }
}
