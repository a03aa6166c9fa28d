/*
 * Hosts the area-code screens: a toolbar with an up button, five tabs, and a ViewPager kept in
 * step with the tabs. The page-change listener moves the tab indicator when the user swipes, and
 * the tab listener moves the pager when a tab is tapped. The up button finishes the activity.
 */
package com.prirolor.greekcallerid.areacodes;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.prirolor.greekcallerid.R;

public class FragmentMainAreaCodes extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main_area_codes);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    // The home button appears as an up arrow; onOptionsItemSelected handles it by finishing this
    // activity.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);

    final TabLayout tabLayout = findViewById(R.id.tab_layout);
    // Tabs are added in this order, and a tab's position is the page index passed to
    // setCurrentItem, so reordering these calls changes which page each tab opens.
    TabLayout.Tab tab_world = tabLayout.newTab();
    tab_world.setText(getResources().getString(R.string.tab_ac_world));
    tabLayout.addTab(tab_world);

    TabLayout.Tab tab_gr = tabLayout.newTab();
    tab_gr.setText(getResources().getString(R.string.tab_ac_greece));
    tabLayout.addTab(tab_gr);

    TabLayout.Tab tab_us = tabLayout.newTab();
    tab_us.setText(getResources().getString(R.string.tab_ac_usa));
    tabLayout.addTab(tab_us);

    TabLayout.Tab tab_ger = tabLayout.newTab();
    tab_ger.setText(getResources().getString(R.string.tab_ac_germany));
    tabLayout.addTab(tab_ger);

    TabLayout.Tab tab_aus = tabLayout.newTab();
    tab_aus.setText(getResources().getString(R.string.tab_ac_australia));
    tabLayout.addTab(tab_aus);

    tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

    final ViewPager viewPager = findViewById(R.id.pager);
    // The adapter is built after all five tabs exist, so it receives a count of 5.
    final AreaCodesPagerAdapter adapter = new AreaCodesPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
    viewPager.setAdapter(adapter);
    // Swipes select the matching tab through this listener, which keeps the indicator in sync with
    // the pager.
    viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabReselected(TabLayout.Tab tab) {
      }

      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {

      }
    });


  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // android.R.id.home is the id of the toolbar's up arrow.
    if (id == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
