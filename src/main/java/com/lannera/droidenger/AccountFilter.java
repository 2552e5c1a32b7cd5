package com.lannera.droidenger;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Filters the adapter's list. Only rows with status above zero survive, with or without a
 * constraint.
 */
public final class AccountFilter extends Filter {
    public CharSequence constraint;
    final AccountListAdapter adapter;

    public AccountFilter(AccountListAdapter accountListAdapter) {
        this.adapter = accountListAdapter;
    }

    /**
     * The constraint is stored before filtering so setAccounts can apply it again to a new list.
     */
    public final void filterAccounts(CharSequence charsequence, Filter.FilterListener filterlistener) {
        constraint = charsequence;
        filter(charsequence, filterlistener);
    }

    /**
     * Runs on Filter's worker thread. Returns null when there is no list, and publishResults then
     * leaves the adapter unchanged.
     */
    protected final FilterResults performFiltering(CharSequence accountFilter) {
        FilterResults filterResults;
        if (adapter.accounts == null && adapter.filteredAccounts == null)
            return null;

        filterResults = new FilterResults();
        ArrayList arraylist = new ArrayList();
        // The first run saves the full list. Later runs filter from it rather than the narrowed
        // accounts, so a shorter constraint widens the result again.
        if (adapter.filteredAccounts == null)
            adapter.filteredAccounts = adapter.accounts;

        if (accountFilter != null && accountFilter.length() != 0) {
            // The constraint is lowercased with the English locale and matched as a substring of
            // server, then of group for keyed rows. Both fields must be non-null.
            String s1 = accountFilter.toString().toLowerCase(Locale.ENGLISH);
            int i = 0;

            while (i < adapter.filteredAccounts.size()) {
                AccountType accountType = (AccountType) adapter.filteredAccounts.get(i);
                if (accountType.status > 0) {
                    if (accountType.server.contains(s1)) {
                        arraylist.add(accountType);
                    } else if (accountType.key != null) {
                        if (accountType.group.contains(s1))
                            arraylist.add(accountType);
                    }
                }
                i++;
            }

            filterResults.count = arraylist.size();
            filterResults.values = arraylist;
        } else {
            int j = 0;
            while (j < adapter.filteredAccounts.size()) {
                AccountType accountType = (AccountType) adapter.filteredAccounts.get(j);
                if (accountType.status > 0)
                    arraylist.add(accountType);
                j++;
            }

            filterResults.count = arraylist.size();
            filterResults.values = arraylist;
        }
        return filterResults;
    }

    protected final void publishResults(CharSequence charsequence, FilterResults filterResults) {
        if (filterResults != null) {
            // Replaces the shown list. filteredAccounts keeps the source.
            adapter.accounts = (ArrayList) filterResults.values;
            adapter.notifyDataSetChanged();
        }
    }
}
