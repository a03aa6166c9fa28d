/*
 * Supplies the area-code screen's pager with a new lookup fragment for each tab position; the page
 * count is whatever the caller passes in.
 */
package com.prirolor.greekcallerid.areacodes;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Pages of FragmentMainAreaCodes in tab order: World, Greece, USA, Germany, Australia.
 */
public class AreaCodesPagerAdapter extends FragmentStatePagerAdapter {

  private final int numOfTabs;

  public AreaCodesPagerAdapter(FragmentManager fm, int numOfTabs) {
    super(fm);
    this.numOfTabs = numOfTabs;
  }

  @Override
  public Fragment getItem(int position) {
    // Position 0, and any value outside 1 to 4, falls to the default branch and gets the world
    // page.
    switch (position) {
      case 1:
        return new GreeceAreaCodesFragment();
      case 2:
        return new AreaCodesUsaFragment();
      case 3:
        return new GermanyAreaCodesFragment();
      case 4:
        return new AustraliaAreaCodesFragment();
      default:
        return new AreaCodesWorldFragment();
    }
  }

  @Override
  public int getCount() {
    return numOfTabs;
  }
}
