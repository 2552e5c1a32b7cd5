/*
 * Builds the swipeable pages that show one contact's accounts, one page per account. The page
 * count comes from the activity's accountsToShow, and each position indexes the activity's
 * parallel accountNames, accountNicks and accountTypes arrays, so those arrays must hold at least
 * that many entries. getItem passes each entry's values to a new ContactsAccountFragment as
 * arguments, and getPageTitle turns the type code into a tab label.
 */
package com.lannera.droidenger;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/*
 * Pager adapter providing one fragment
 * for each existing account of a contact
 */
public final class AccountPagerAdapter extends FragmentPagerAdapter {

  final ContactsAccountActivity activity;

  public AccountPagerAdapter(ContactsAccountActivity mainActivity, FragmentManager fm) {
    super(fm);
    this.activity = mainActivity;
  }

  /**
   * FragmentPagerAdapter calls this only when no fragment exists yet for the position. The account
   * values therefore travel as arguments, which the fragment keeps across recreation, and not as
   * constructor parameters.
   */
  @Override
  public final Fragment getItem(int position) {
    Fragment newFragment = new ContactsAccountFragment();

    Bundle args = new Bundle();
    args.putString("ACCOUNT_NAME", activity.accountNames[position]);
    args.putString("ACCOUNT_NICK", activity.accountNicks[position]);
    args.putByte("ACCOUNT_TYPE", activity.accountTypes[position]);
    args.putInt("INDEX", position);

    newFragment.setArguments(args);
    return newFragment;
  }

  /**
   * Type codes 0 to 11 each map to a fixed label, for example code 6 gives "ICQ". Any other code
   * gives the literal text "NULL" rather than a null title.
   */
  @Override
  public final CharSequence getPageTitle(int position) {
    String title = null;
    switch (activity.accountTypes[position]) {
    case 0:
      title = "AIM";
      break;
    case 1:
      title = "MSN";
      break;
    case 2:
      title = "YAHOO";
      break;
    case 3:
      title = "SKYPE";
      break;
    case 4:
      title = "QQ";
      break;
    case 5:
      title = "GOOGLE TALK";
      break;
    case 6:
      title = "ICQ";
      break;
    case 7:
      title = "JABBER";
      break;
    case 8:
      title = "NETMEETING";
      break;
    case 9:
      title = "FACEBOOK";
      break;
    case 10:
      title = "WHATSAPP";
      break;
    case 11:
      title = "VIBER";
      break;
    default:
      title = "NULL";
      break;
    }
    return title;
  }

  @Override
  public final int getCount() {
    return activity.accountsToShow;
  }
}
