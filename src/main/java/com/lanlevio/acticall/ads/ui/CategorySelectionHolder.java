/*
 * Shows categories as checkboxes and records the checked ones in a Set that belongs to the caller.
 * Every holder made by the same factory writes into that one set, so the caller reads the current
 * selection straight from it. A holder remembers the Category last given to setContent and adds or
 * removes that one when its box changes.
 */
package com.lanlevio.acticall.ads.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lanlevio.acticall.R;
import com.lanlevio.acticall.ads.data.Category;
import com.lanlevio.ui.Factory;
import com.lanlevio.ui.Holder;
import com.lanlevio.ui.HolderAdapter;

import java.util.Collection;
import java.util.Set;

public class CategorySelectionHolder implements Holder<Category>, CompoundButton.OnCheckedChangeListener {
	CheckBox checkbox;
	Category content;

	/**
	 * The caller's set, not a copy. When it is null, getView attaches no listener, so checking a
	 * box records nothing.
	 */
	private final Set<Category> selection;

	public static HolderAdapter<Category> createAdapter(LayoutInflater inflater, Context context, Set<Category> selection, Collection<Category> categories) {
		HolderFactory factory = new HolderFactory(selection);
		HolderAdapter<Category> adapter = new HolderAdapter<Category>(inflater, factory );
		adapter.addAll(categories);
		return adapter;
	}

	private CategorySelectionHolder(Set<Category> selection) {
		this.selection = selection;
	}

	@Override
	public View getView(LayoutInflater inflater, Category item) {
		checkbox = (CheckBox) inflater.inflate(R.layout.simple_checkbox, null);
		if (selection != null) {
			checkbox.setOnCheckedChangeListener(this);
		}
		return checkbox;
	}

	@Override
	public void setContent(Category content) {
		this.content = content;
		// Only the label is set here; the box's checked state is not read from the selection.
		checkbox.setText(content.getName());
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Relies on the set's equality, so checking the same category twice stores it only once.
		if (isChecked) {
			selection.add(content);
		} else {
			selection.remove(content);
		}
	}

	/**
	 * Passes the same selection set to every holder it creates.
	 */
	private static class HolderFactory implements Factory<Holder<Category>> {
		private final Set<Category> selection;

		public HolderFactory(Set<Category> selection) {
			this.selection = selection;
		}

		@Override
		public Holder<Category> create() {
			return new CategorySelectionHolder(selection);
		}

	}
}
