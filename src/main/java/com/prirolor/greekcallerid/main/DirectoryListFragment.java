/*
 * Shows a list of directory screens with country names and icons, and opens the activity that
 * matches the tapped row. onCreateView loads both resource arrays, sets this fragment as the click
 * listener and fills the list through an IconOptionAdapter. onItemClick maps positions 0 to 3 to
 * four activities. The icons' TypedArray stays in a field so it can be recycled on the next view
 * rebuild or when the fragment is destroyed.
 */
package com.prirolor.greekcallerid.main;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.adapters.IconOptionAdapter;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.comments.WhoCallsMeGR;
import com.prirolor.greekcallerid.greekcalleridsite.YellowPages;
import com.prirolor.greekcallerid.yellowpages.YpGreece11888;
import com.prirolor.greekcallerid.yellowpages.YpWorldWide;

public class DirectoryListFragment extends Fragment implements AdapterView.OnItemClickListener {
    private ListView listView;
    private String[] nameArray;
    /**
     * Kept open while the adapter may still draw rows from it, then recycled on rebuild or in
     * onDestroy.
     */
    private TypedArray iconArray;

    /**
     * Set in onCreateView before the adapter or the click handler use it.
     */
    private Context appContext;

    public DirectoryListFragment(){
        //required
    }

    /**
     * Depends on appContext, nameArray and iconArray already being set by onCreateView.
     */
    private void setupAdapter() {
        IconOptionAdapter listAdapter = new IconOptionAdapter(appContext, R.layout.adapter_main_fragment_worldwide, nameArray, iconArray);
        listView.setAdapter(listAdapter);
    }

    public static DirectoryListFragment newInstance() {
        return new DirectoryListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appContext = container.getContext();
        final View rootView = inflater.inflate(R.layout.activity_main_fragment_lists, container, false);
        listView = rootView.findViewById(R.id.lv_list);

        Resources res = appContext.getResources();
        // A rebuilt view would otherwise leave the previous TypedArray unrecycled, because the
        // field survives the view.
        if (iconArray != null) iconArray.recycle();
        nameArray = res.getStringArray(R.array.country_names);
        iconArray = res.obtainTypedArray(R.array.country_icons);

        listView.setOnItemClickListener(this);
        setupAdapter();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The last TypedArray goes with the fragment; onCreateView recycles the earlier ones.
        if (iconArray != null) iconArray.recycle();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = null;

        // Rows come from country_names, so the case numbers must follow that array's order. For
        // example, a tap on the third row (position 2) opens WhoCallsMeGR, and positions above 3
        // start nothing.
        switch (position) {
            case 0:
                intent = new Intent(appContext, YellowPages.class);
                break;
            case 1:
                intent = new Intent(appContext, YpGreece11888.class);
                break;
            case 2:
                intent = new Intent(appContext, WhoCallsMeGR.class);
                break;
            case 3:
                intent = new Intent(appContext, YpWorldWide.class);
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }
    }
}
