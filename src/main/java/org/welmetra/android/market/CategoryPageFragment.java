/*
 * Builds the market's category page: a language filter button plus one button per category.
 * onCreate, which Android runs before onCreateView, fills the language list that the button's
 * first label is looked up in. Category taps call applyCategory on the host AppsActivity with a
 * category key and a label resource. The brand-shop button starts a separate activity for a
 * result. The language button opens a choice dialog whose picks go to LanguageDialogListener.
 */
package org.welmetra.android.market;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;

import org.welmetra.android.launcher.R;
import org.welmetra.android.widget.ChoiceDialogBuilder;

/**
 * 应用市场的分类界面。该界面提供了按不同类型列出应用的功能。
 * 
 */
public final class CategoryPageFragment extends Fragment implements View.OnClickListener {
	Button languageButton;
	
	/**
	 * Shared with languageAdapter and LanguageDialogListener, so a dialog position indexes
	 * straight into this list.
	 */
	final ArrayList<LanguageItem> languages = new ArrayList<>();
	
	private LanguageAdapter languageAdapter;
	
	/**
	 * 创建分类界面的视图。
	 * 
	 * @see Fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.market_apps_category_page, container, false);
		languageButton = (Button)view.findViewById(R.id.language);
		View allButton = view.findViewById(R.id.category_all);
		View bookButton = view.findViewById(R.id.category_book);
		View cardButton = view.findViewById(R.id.category_card);
		View boardButton = view.findViewById(R.id.category_board);
		View codingButton = view.findViewById(R.id.category_coding);
		View educationButton = view.findViewById(R.id.category_education);
		View entertainmentButton = view.findViewById(R.id.category_entertainment);
		View lifeButton = view.findViewById(R.id.category_life);
		View toolButton = view.findViewById(R.id.category_tool);
		View brandshopButton = view.findViewById(R.id.category_brandshop);
		
		// The adapter wraps the same list object, so dialog rows appear in the order onCreate
		// added them.
		languageAdapter = new LanguageAdapter(getActivity(), languages);
		
		languageButton.setOnClickListener(this);
		allButton.setOnClickListener(this);
		bookButton.setOnClickListener(this);
		cardButton.setOnClickListener(this);
		boardButton.setOnClickListener(this);
		codingButton.setOnClickListener(this);
		educationButton.setOnClickListener(this);
		entertainmentButton.setOnClickListener(this);
		lifeButton.setOnClickListener(this);
		toolButton.setOnClickListener(this);
		brandshopButton.setOnClickListener(this);
        
        // The label shown matches the stored filter key. An unknown or missing key falls back to
        // the system-language entry.
        LanguageItem item = findLanguage(MarketManager.getParams().getExtra());
        languageButton.setText(item.label);
        
        return view;
	}
	
	/**
	 * Returns the entry whose key equals the given key. With no match or a null key it returns
	 * index 1, the system-language entry added second in onCreate, so the list must already hold
	 * at least two entries. Example: key "all" returns the first entry, and key null returns the
	 * system entry.
	 */
	LanguageItem findLanguage(String key) {
        LanguageItem item;
        if (key != null) {
            for (LanguageItem i : languages)
            {
                if (key.equals(i.key)) {
                    return i;
                }
            }
            item = languages.get(1);
        } else {
            item = languages.get(1);
        }
        return item;
    }
	
	/**
	 * 创建应用市场的分类界面，并从<code>R.array.language</code>中读取可选的语言。
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Clearing first keeps the two fixed entries at indexes 0 and 1 if onCreate runs again on
        // this instance.
        languages.clear();
        languages.add(new LanguageItem("all", "all", getString(R.string.builtin_market_filter_all_language)));
        // This entry's key is "system", but its language is the current market language from
        // MarketManager params.
        languages.add(new LanguageItem("system", MarketManager.getParams().getLanguage(), getString(R.string.builtin_market_filter_system_language)));
        
        final String[] array = getResources().getStringArray(R.array.language);
        if (array != null) {
        	for (String category : array) {
        		// Each array item is "key,label". The first part serves as both key and language,
        		// and items with fewer than two parts are skipped.
        		String[] s = category.split(",");
        		if (s != null && s.length >= 2) {
                    languages.add(new LanguageItem(s[0], s[0], s[1]));
        		}
        	}
        }  
    }
    
	/**
	 * 按分类显示应用市场中的应用。 
	 * 
	 */
	@Override
	public void onClick(View view) {
		// Every category case casts the host to AppsActivity, so this page must be hosted by that
		// activity.
		switch (view.getId()) {
			case R.id.language: {
                ChoiceDialogBuilder builder = new ChoiceDialogBuilder(getActivity());

                builder.setTitle(R.string.builtin_market_select_language);
                builder.setIcon(R.drawable.market_ic_title);
                builder.setStyle(3);
                // LanguageDialogListener gets this fragment so it can read languages and update
                // languageButton.
                builder.setAdapter(languageAdapter, new LanguageDialogListener(this));

                builder.create().show();
			}
			break;
		case R.id.category_all:
			((AppsActivity)getActivity()).applyCategory("all", R.string.builtin_market_category_all);
			break;
		case R.id.category_book:
			((AppsActivity)getActivity()).applyCategory("book", R.string.builtin_market_category_book);
			break;
		case R.id.category_card:
			((AppsActivity)getActivity()).applyCategory("card", R.string.builtin_market_category_card);
			break;
		case R.id.category_board:
			((AppsActivity)getActivity()).applyCategory("board", R.string.builtin_market_category_board);
			break;
		case R.id.category_coding:
			((AppsActivity)getActivity()).applyCategory("coding", R.string.builtin_market_category_coding);
			break;
		case R.id.category_education:
			((AppsActivity)getActivity()).applyCategory("education", R.string.builtin_market_category_education);
			break;
		case R.id.category_entertainment:
			((AppsActivity)getActivity()).applyCategory("entertainment", R.string.builtin_market_category_entertainment);
			break;
		case R.id.category_life:
			((AppsActivity)getActivity()).applyCategory("life", R.string.builtin_market_category_life);
			break;
		case R.id.category_tool:
			((AppsActivity)getActivity()).applyCategory("tool", R.string.builtin_market_category_tool);
			break;
		case R.id.category_brandshop:
			// The pick comes back to AppsActivity.onActivityResult as request 5678.
			getActivity().startActivityForResult(new Intent(getActivity(), BrandShopActivity.class), 5678);
			break;
		}
	}
}
