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
		if (adapter.entries == null && adapter.filteredEntries == null) {
			results = null;
			pendingQuery = constraint;
		}

		else {
			results = new FilterResults();
			List tmpEntries = new ArrayList();

			// filteredEntries keeps the full list, so every query searches all contacts, not the
			// previous result.
			if (adapter.filteredEntries == null) {
				adapter.filteredEntries = adapter.entries;
			}

			// An empty query restores the full list and clears every highlight.
			if (constraint == null || constraint.length() == 0) {
				results.count = adapter.filteredEntries.size();
				results.values = adapter.filteredEntries;

				for (int i = 0; i < adapter.filteredEntries.size(); i++) {

					ContactEntry entry = (ContactEntry) adapter.filteredEntries
							.get(i);

					for (int k = 0; k < entry.accountCount; k++) {
						AccountType at = (AccountType) entry.accounts.get(k);
						at.online = false;
					}
				}
			} else {

				// Locale.ENGLISH keeps lowercasing the same on every device locale. Name matches
				// are case-insensitive only if searchName is stored lowercase.
				String constr = constraint.toString().toLowerCase(Locale.ENGLISH);

				for (int i = 0; i < adapter.filteredEntries.size(); i++) {

					ContactEntry entry = (ContactEntry) adapter.filteredEntries.get(i);

					if (entry.searchName.contains(constr)) {

						
						tmpEntries.add(entry);
						
						for (int j = 0; j < entry.accountCount; j++) {
							
							AccountType tmpAT = (AccountType) entry.accounts.get(j);
							
							tmpAT.online = false;

						}
					} else {
						
						for (int j = 0; j < entry.accountCount; j++) {
							
							AccountType tmpAT = (AccountType) entry.accounts
									.get(j);
							
							// accounts of type 9 are never matched by login
							if (tmpAT.type != 9) {
								
								// The first matching login adds the entry. The remaining accounts
								// are flagged in the inner loop, then break ensures the entry is
								// added only once.
								if (tmpAT.login.contains(constr)) {

									tmpAT.online = true;
									
									tmpEntries.add(entry);
									
									for (int k = j + 1; k < entry.accountCount; k++) {
										
										tmpAT = (AccountType) entry.accounts
												.get(k);
										
										if (tmpAT.type != 9 && tmpAT.login.contains(constr)) {
											tmpAT.online = true;
											
										} else {
											
											tmpAT.online = false;
											
										}
									}

									break;
								} else {
									
									tmpAT.online = false;

								}
							} else {
								
								tmpAT.online = false;
							}
						}
					}
				}
				results.count = tmpEntries.size();
				results.values = tmpEntries;
			}
			if (pendingQuery != null) {
				pendingQuery = null;
			}
		}
		return results;
	}

	@Override
	protected final void publishResults(CharSequence charSequence,
			FilterResults FilterResults) {

		if (FilterResults != null) {
			adapter.entries = (List) FilterResults.values;
			adapter.notifyDataSetChanged();

		}

	}

}
