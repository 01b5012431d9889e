/*
 * Shows each Category as one plain text row. createAdapter fills the adapter with every category
 * the ad manager holds, and each row displays only the category name.
 */
package com.lanlevio.acticall.ads.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanlevio.acticall.ads.data.Category;
import com.lanlevio.acticall.manager.DataManager;
import com.lanlevio.ui.Factory;
import com.lanlevio.ui.Holder;
import com.lanlevio.ui.HolderAdapter;

public class CategoryHolder implements Holder<Category>{
	TextView text;
	
	/**
	 * Holders are made only through the factory inside createAdapter.
	 */
	private CategoryHolder(){}
	
	public static HolderAdapter<Category> createAdapter(LayoutInflater inflater, Context context) {
		HolderAdapter<Category> adapter = new HolderAdapter<Category>(inflater, new Factory<Holder<Category>>() {
			@Override
			public Holder<Category> create() {
				return new CategoryHolder();
			}});
		adapter.addAll(DataManager.getInstance(context).getAdManager().getCategories());
		return adapter;
	}

	@Override
	public View getView(LayoutInflater inflater, Category item) {
		// The built-in simple_list_item_1 layout is a TextView, so the inflated root is cast
		// directly.
		text = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, null);
		return text;
	}


	@Override
	public void setContent(Category content) {
		text.setText(content.getName());
	}

}
