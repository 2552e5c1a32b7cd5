/*
 * Plain data holder whose public fields are filled and read directly by the loader, the adapters
 * and ContactEntryFilter. The static fields hold the recipient picker's selection state for all
 * entries at once.
 */
package com.lannera.droidenger;

import android.graphics.Bitmap;
import android.util.SparseBooleanArray;

import java.util.ArrayList;

/**
 * A phone-book contact with the accounts it can be reached on: its phone numbers first, then its
 * IM accounts, then its e-mail addresses. The service's contactList holds these, and a lone IM
 * account picked as a recipient is wrapped in one with a negative id.
 */
public class ContactEntry {

	/**
	 * Selection state of the recipient picker, keyed by entry id and shared by every adapter.
	 * ContactLoadTask creates it on its first load.
	 */
	public static SparseBooleanArray selectedIds;
	public static int selectedCount;
	/**
	 * -1 means nothing has been selected yet.
	 */
	public static int lastSelected = -1;

	public int id; // contact _id; negative for a lone account
	public String name;
	public String searchName; // name lowercased with Locale.ENGLISH
	public String key; // lookup key, null when empty
	public String contactUri;
	public Bitmap photo;
	/**
	 * Always the size of accounts.
	 */
	public int accountCount;
	/**
	 * Holds AccountType items, as the filter's casts show. Loops run up to accountCount, not
	 * accounts.size(), so the two must be kept equal when an account is added or removed.
	 */
	public ArrayList accounts;
	/**
	 * Number of phone numbers at the head of accounts, which is where an IM account is inserted.
	 */
	public int phoneCount;

	public ContactEntry() {
	}
}
