package org.welmetra.android.market;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.a.f;
import android.support.v4.a.i;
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
public final class AppListFragment extends f implements
        AdapterView.OnItemClickListener {

    private AppListAdapter adapter;

    static AppListFragment newInstance(int index, int pageResId) {
        final AppListFragment result = new AppListFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt("id", index);
        bundle.putInt("layout", pageResId);
        result.b(bundle);
        return result;
    }

    
    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final Bundle arguments = b();
        final int id = arguments.getInt("id");
        final int pageResId = arguments.getInt("layout");

        final i activity = c();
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
    public void i() {
        super.i();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position,
            long id) {
        AppItem app = (AppItem) adapter.getItem(position);
        Intent intent = new Intent(c(), AppsDetailActivity.class);
        intent.putExtra("id", app.id);
        intent.putExtra("base", app.packageId);
        try
        {
            a(intent);
        }
        catch (Exception ex)
        {
        }
    }
}
