/*
 * Binds AppItem rows to a recycled list layout, numbers each title, and checks the device for the
 * item's package to choose between an update label, an installed marker with a translucent
 * overlay, and a free label. The app icon is loaded through an ImageLoader from a URL built from
 * the item's id and icon file name. Each bind writes installed and updatable back onto the item.
 */
package org.welmetra.android.market;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.welmetra.android.launcher.R;
import org.welmetra.android.market.image.ImageLoader;

final class AppListAdapter extends ArrayAdapter {

    private final LayoutInflater inflater;

    private final PackageManager packageManager;

    private final ImageLoader imageLoader;

    public AppListAdapter(Context context, ArrayList objects) {
        super(context, 0, objects);
        inflater = LayoutInflater.from(context);
        packageManager = context.getPackageManager();
        // While an icon is still loading, the row shows the market default app drawable as a
        // placeholder.
        imageLoader = new ImageLoader(context.getApplicationContext(), R.drawable.market_ic_apps_default);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppViewHolder holder;
        // A row is inflated only when there is nothing to recycle; its child views are looked up
        // once and kept in the tag, so reused rows skip findViewById.
        if (convertView == null) {
            final View view = inflater.inflate(R.layout.market_apps_item, parent, false);
            holder = new AppViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.provider = (TextView) view.findViewById(R.id.provider);
            holder.price = (TextView) view.findViewById(R.id.price);
            holder.installed = (TextView) view.findViewById(R.id.installed);
            holder.gray = view.findViewById(R.id.gray);
            view.setTag(holder);
            convertView = view;
        } else {
            holder = (AppViewHolder) convertView.getTag(); 
        }

        // A null item leaves the recycled row's previous contents in place.
        final AppItem item = (AppItem) getItem(position);
        if (item != null) {
            // Titles are numbered from 1: position 0 shows as "1. " followed by the title.
            holder.title.setText(new StringBuilder().append(position + 1).append(". ").append(item.title).toString());
            holder.provider.setText(item.provider);

            try {
                // item.id is used as the package name; NameNotFoundException means the package is
                // not installed.
                PackageInfo pi = packageManager.getPackageInfo(item.id, 0);
                item.installed = true;
                // Updatable only when the installed versionCode is below item.version: installed 3
                // against 5 gives true, and 5 against 5 gives false. An item whose version was
                // never parsed keeps 0, so any installed copy counts as current.
                item.updatable = (pi.versionCode >= item.version) ? false : true;
            } catch (PackageManager.NameNotFoundException e) {
                item.installed = false;
                item.updatable = false;
            }
            // Each branch makes exactly one of the price and installed labels visible, so a
            // recycled row never shows both.
            if (item.updatable) {
                holder.price.setText(R.string.builtin_market_update);
                holder.price.setVisibility(View.VISIBLE);
                holder.installed.setVisibility(View.GONE);
            } else if (item.installed) {
                holder.installed.setVisibility(View.VISIBLE);
                holder.price.setVisibility(View.GONE);
            } else {
                holder.price.setText(R.string.builtin_market_free);
                holder.price.setVisibility(View.VISIBLE);
                holder.installed.setVisibility(View.GONE);
            }
            // Only installed, current rows get the overlay, which is black at alpha 0x20 (about
            // 12% opacity); the other branches hide it so recycled rows lose it.
            if (item.updatable) {
                holder.gray.setVisibility(View.GONE);
            } else if (item.installed) {
                holder.gray.setBackgroundColor(0x20000000);
                holder.gray.setVisibility(View.VISIBLE);
            } else {
                holder.gray.setVisibility(View.GONE);
            }
            // The icon URL is the repository path, then the package id, then the icon file name; a
            // null icon is appended as the text "null".
            final String url = new StringBuilder("http://www.store.example/repository/apps/")
                    .append(item.id).append("/").append(item.icon)
                    .toString();
            imageLoader.display(url, holder.icon);
        }
        return convertView;
    }
}
