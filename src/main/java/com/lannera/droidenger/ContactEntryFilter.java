/*
 * Runs the adapter's search. performFiltering runs on the Filter's worker thread: it builds the
 * list of matching ContactEntry items from adapter.unfilteredEntries and sets each account's
 * highlighted flag. publishResults then runs on the UI thread and puts that list into
 * adapter.entries. The adapter's two lists are shared state: unfilteredEntries is taken from
 * entries on the first filtering that has a list, and pendingQuery keeps a query typed before any
 * list was loaded.
 */
package com.lannera.droidenger;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Matches the lowercased query against each entry's searchName first, then against its account
 * logins.
 */
public final class ContactEntryFilter extends Filter {

	final ContactAdapter adapter;
	/**
	 * Non-null only while a query is waiting for a list; the next filtering that finds a list
	 * clears it.
	 */
	public CharSequence pendingQuery;

	public ContactEntryFilter(ContactAdapter contactAdapter) {
		super();
		this.adapter = contactAdapter;
	}

	@Override
	protected final FilterResults performFiltering(CharSequence constraint) {

		FilterResults results;
		// With no list loaded, the query is kept for setEntries to replay. Returning null results
		// makes publishResults leave the adapter unchanged.
		if (adapter.entries == null && adapter.unfilteredEntries == null) {
			results = null;
			pendingQuery = constraint;
		}

		else {
			results = new FilterResults();
			List matchedEntries = new ArrayList();

			// unfilteredEntries keeps the full list, so every query searches all contacts, not the
			// previous result.
			if (adapter.unfilteredEntries == null) {
				adapter.unfilteredEntries = adapter.entries;
			}

			// An empty query restores the full list and clears every highlight.
			if (constraint == null || constraint.length() == 0) {
				// The results are the unfiltered list itself, so after an empty query entries and
				// unfilteredEntries hold the same list object.
				results.count = adapter.unfilteredEntries.size();
				results.values = adapter.unfilteredEntries;

				for (int i = 0; i < adapter.unfilteredEntries.size(); i++) {

					ContactEntry entry = (ContactEntry) adapter.unfilteredEntries
							.get(i);

					for (int k = 0; k < entry.accountCount; k++) {
						AccountType entryAccount = (AccountType) entry.accounts.get(k);
						entryAccount.highlighted = false;
					}
				}
			} else {

				// Locale.ENGLISH keeps lowercasing the same on every device locale. Name matches
				// are case-insensitive only if searchName is stored lowercase.
				String lowerQuery = constraint.toString().toLowerCase(Locale.ENGLISH);

				for (int i = 0; i < adapter.unfilteredEntries.size(); i++) {

					ContactEntry entry = (ContactEntry) adapter.unfilteredEntries.get(i);

					// A name match wins. The entry is added once and all its highlights are
					// cleared, so flags from an earlier query do not stay on its logins.
					if (entry.searchName.contains(lowerQuery)) {

						
						matchedEntries.add(entry);
						
						for (int j = 0; j < entry.accountCount; j++) {
							
							AccountType entryAccount = (AccountType) entry.accounts.get(j);
							
							entryAccount.highlighted = false;

						}
					} else {
						
						for (int j = 0; j < entry.accountCount; j++) {
							
							AccountType entryAccount = (AccountType) entry.accounts
									.get(j);
							
							// accounts of type 9 are never matched by login
							if (entryAccount.type != 9) {
								
								// The first matching login adds the entry. The remaining accounts
								// are flagged in the inner loop, then break ensures the entry is
								// added only once.
								if (entryAccount.lowerName.contains(lowerQuery)) {

									entryAccount.highlighted = true;
									
									matchedEntries.add(entry);
									
									for (int k = j + 1; k < entry.accountCount; k++) {
										
										entryAccount = (AccountType) entry.accounts
												.get(k);
										
										// Example: query "jo" on accounts a@x, jo@x, jon@y. a@x is
										// cleared in the outer loop; jo@x matches at j and is
										// highlighted; this inner loop then highlights jon@y. The
										// entry is added once.
										if (entryAccount.type != 9 && entryAccount.lowerName.contains(lowerQuery)) {
											entryAccount.highlighted = true;
											
										} else {
											
											entryAccount.highlighted = false;
											
										}
									}

									break;
								} else {
									
									// Accounts before the first matching login are cleared here,
									// one by one, as the outer loop passes them.
									entryAccount.highlighted = false;

								}
							} else {
								
								entryAccount.highlighted = false;
							}
						}
					}
				}
				results.count = matchedEntries.size();
				results.values = matchedEntries;
			}
			// The query answered now replaces any kept one.
			if (pendingQuery != null) {
				pendingQuery = null;
			}
		}
		return results;
	}

	@Override
	protected final void publishResults(CharSequence charSequence,
			FilterResults filterResults) {

		// Null results come only from the no-list branch, so entries stays as it was until a list
		// is loaded.
		if (filterResults != null) {
			// When results are non-null, values is always one of the two Lists set in
			// performFiltering, so the unchecked cast holds.
			adapter.entries = (List) filterResults.values;
			adapter.notifyDataSetChanged();

		}

	}

}
