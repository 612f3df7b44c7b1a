/*
 * Applies a language picked in the CategoryPageFragment dialog. It updates the button label and
 * stores the entry's key in MarketManager params and in the default shared preferences. It then
 * passes the entry's language to AppsActivity.
 */
package org.welmetra.android.market;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class LanguageDialogListener implements DialogInterface.OnClickListener {

    final CategoryPageFragment fragment;

    LanguageDialogListener(CategoryPageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final LanguageItem item = fragment.languages.get(which);
        fragment.languageButton.setText(item.label);
        MarketManager.getParams().setExtra(item.key);

        final SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(fragment.getActivity()).edit();
        // The key is stored here while setLanguageFilter gets the language; for the system entry
        // these two values differ.
        editor.putString("preferences_market_language_filter", item.key);
        editor.commit();

        final AppsActivity apps = (AppsActivity) (fragment.getActivity());
        apps.setLanguageFilter(item.language);      
    }
}
