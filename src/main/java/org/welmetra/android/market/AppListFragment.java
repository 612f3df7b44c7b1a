/*
 * Shows one page of an app list inside the market screens. The fragment's arguments carry a
 * history index and a layout resource. At view creation it borrows the matching adapter from the
 * host AppsActivity or SearchActivity instead of owning one. It binds that adapter to the layout's
 * list with an empty view and opens the detail screen when a row is tapped.
 */
package org.welmetra.android.market;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import org.welmetra.android.launcher.R;

/**
 * 应用目录界面中显示应用列表的界面。
 * 
 */
public final class AppListFragment extends Fragment implements
        AdapterView.OnItemClickListener {

    private AppListAdapter adapter;

    /**
     * Stores the index under "id" and the layout under "layout", so both survive fragment
     * recreation through the arguments bundle.
     */
    static AppListFragment newInstance(int index, int pageResId) {
        final AppListFragment result = new AppListFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt("id", index);
        bundle.putInt("layout", pageResId);
        result.setArguments(bundle);
        return result;
    }

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        final int id = arguments.getInt("id");
        final int pageResId = arguments.getInt("layout");

        final FragmentActivity activity = getActivity();
        if (activity instanceof AppsActivity) {
            adapter = ((AppsActivity) activity).getHistoryAt(id);
        } else if (activity instanceof SearchActivity) {
            adapter = ((SearchActivity) activity).getHistoryAt(id);
        }

        final View sections = inflater.inflate(pageResId, container, false);
        final ListView list = (ListView) sections.findViewById(R.id.items);
        final View espty = sections.findViewById(R.id.empty);
        list.setOnItemClickListener(this);

        list.setAdapter(adapter);
        list.setEmptyView(espty);

        return sections;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter's data can change while the page is hidden, so the list is refreshed on
        // every resume.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position,
            long id) {
        AppItem app = (AppItem) adapter.getItem(position);
        Intent intent = new Intent(getActivity(), AppsDetailActivity.class);
        intent.putExtra("id", app.id);
        intent.putExtra("base", app.packageId);
        // The app id and package id travel as the "id" and "base" extras. If starting the detail
        // screen throws, the tap is silently ignored.
        try
        {
            startActivity(intent);
        }
        catch (Exception ex)
        {
        }
    }
}
