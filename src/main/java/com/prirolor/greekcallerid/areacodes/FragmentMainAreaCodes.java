package com.prirolor.greekcallerid.areacodes;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.e;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.prirolor.greekcallerid.R;

public class FragmentMainAreaCodes extends e {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main_area_codes);

    Toolbar toolbar = findViewById(R.id.toolbar);
    H(toolbar);
    z().s(true);
    z().t(true);

    final TabLayout tabLayout = findViewById(R.id.tab_layout);
    TabLayout.g tab_world = tabLayout.x();
    tab_world.q(getResources().getString(R.string.tab_ac_world));
    tabLayout.d(tab_world);

    TabLayout.g tab_gr = tabLayout.x();
    tab_gr.q(getResources().getString(R.string.tab_ac_greece));
    tabLayout.d(tab_gr);

    TabLayout.g tab_us = tabLayout.x();
    tab_us.q(getResources().getString(R.string.tab_ac_usa));
    tabLayout.d(tab_us);

    TabLayout.g tab_ger = tabLayout.x();
    tab_ger.q(getResources().getString(R.string.tab_ac_germany));
    tabLayout.d(tab_ger);

    TabLayout.g tab_aus = tabLayout.x();
    tab_aus.q(getResources().getString(R.string.tab_ac_australia));
    tabLayout.d(tab_aus);

    tabLayout.setTabGravity(0);

    final ViewPager viewPager = findViewById(R.id.pager);
    // The page count is read after all five tabs are added, so the adapter gets 5. Tab order is
    // page order, so adding, removing or reordering a tab must match the adapter's positions.
    final AreaCodesPagerAdapter adapter = new AreaCodesPagerAdapter(q(), tabLayout.getTabCount());
    viewPager.setAdapter(adapter);
    viewPager.c(new TabLayout.h(tabLayout));
    tabLayout.c(new TabLayout.d_2() {
      @Override
      public void a(TabLayout.g tab) {
      }

      @Override
      public void b(TabLayout.g tab) {
        viewPager.setCurrentItem(tab.f());
      }

      @Override
      public void c(TabLayout.g tab) {

      }
    });


  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      // The toolbar's up button closes this screen rather than navigating to a parent.
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
