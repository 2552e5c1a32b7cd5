/*
 * Filters the adapter's accounts in the background through Android's Filter. performFiltering
 * builds a new list from the adapter's unfilteredAccounts, and publishResults makes that list the
 * shown one. The first pass copies the shown list into unfilteredAccounts, so later passes search
 * that source rather than an earlier result. Entries with status zero or below are dropped whether
 * or not any text is given.
 */
package com.lannera.droidenger;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.Locale;

public final class AccountFilter extends Filter {
    public CharSequence constraint;
    final AccountListAdapter adapter;

    public AccountFilter(AccountListAdapter accountListAdapter) {
        this.adapter = accountListAdapter;
    }

    /**
     * Saves the text so AccountListAdapter.setAccounts can rerun the same filter on a new list.
     */
    public final void filterAccounts(CharSequence charsequence, Filter.FilterListener filterlistener) {
        constraint = charsequence;
        filter(charsequence, filterlistener);
    }

    protected final FilterResults performFiltering(CharSequence filterText) {
        FilterResults filterResults;
        // With no list at all there is nothing to filter, and the null result makes publishResults
        // skip the update.
        if (adapter.accounts == null && adapter.unfilteredAccounts == null)
            return null;

        filterResults = new FilterResults();
        ArrayList matches = new ArrayList();
        if (adapter.unfilteredAccounts == null)
            adapter.unfilteredAccounts = adapter.accounts;

        if (filterText != null && filterText.length() != 0) {
            // The constraint is lowercased with the English locale and matched as a substring of
            // lowerDisplayName, then of lowerContactName for keyed rows. Both fields must be non-null.
            String lowerText = filterText.toString().toLowerCase(Locale.ENGLISH);
            int i = 0;

            while (i < adapter.unfilteredAccounts.size()) {
                AccountType accountType = (AccountType) adapter.unfilteredAccounts.get(i);
                // Only entries with status above zero can match. For example, the text "Bo"
                // becomes "bo" and keeps an entry whose lowerDisplayName is "bob smith".
                if (accountType.status > 0) {
                    if (accountType.lowerDisplayName.contains(lowerText)) {
                        matches.add(accountType);
                    } else if (accountType.key != null) {
                        if (accountType.lowerContactName.contains(lowerText))
                            matches.add(accountType);
                    }
                }
                i++;
            }

            filterResults.count = matches.size();
            filterResults.values = matches;
        } else {
            // Empty or null text keeps every entry with status above zero, so a new list is still
            // trimmed.
            int j = 0;
            while (j < adapter.unfilteredAccounts.size()) {
                AccountType accountType = (AccountType) adapter.unfilteredAccounts.get(j);
                if (accountType.status > 0)
                    matches.add(accountType);
                j++;
            }

            filterResults.count = matches.size();
            filterResults.values = matches;
        }
        return filterResults;
    }

    protected final void publishResults(CharSequence charsequence, FilterResults filterResults) {
        if (filterResults != null) {
            // Replaces the shown list. unfilteredAccounts keeps the source.
            adapter.accounts = (ArrayList) filterResults.values;
            adapter.notifyDataSetChanged();
        }
    }
}
