package com.lannera.droidenger;

import android.support.v4.view.ViewPager;

import com.viewpagerindicator.TitlePageIndicator;

/*
 * Holds the view pager and its title indicator
 * showing the accounts of a contact
 */
final class PagerHolder {

  ViewPager pager;

  TitlePageIndicator indicator;

  private PagerHolder(ContactsAccountActivity activity) {
    super();
    this.activity = activity;
  }

  /**
   * The byte argument is ignored. Both constructors only store the activity.
   */
  PagerHolder(ContactsAccountActivity activity, byte flag) {
    this(activity);
  }

  final ContactsAccountActivity activity;
}
