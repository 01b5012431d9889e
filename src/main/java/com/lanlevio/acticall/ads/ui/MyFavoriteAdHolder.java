/*
 * Lets one list adapter show both ads and section headers by delegating each item to an AdHolder
 * or an AdTitleHolder according to its type. getView creates the matching delegate and keeps it in
 * a field. setContent then hands the item to that delegate, so it depends on getView having run
 * for an item of the same kind.
 */
package com.lanlevio.acticall.ads.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.lanlevio.acticall.ads.data.Ad;
import com.lanlevio.ui.Factory;
import com.lanlevio.ui.Holder;
import com.lanlevio.ui.HolderAdapter;

public class MyFavoriteAdHolder implements Holder<Object> {

	public static HolderAdapter<Object> createAdapter(LayoutInflater inflater, final Context context) {
		return new HolderAdapter<Object>(inflater, new Factory<Holder<Object>>() {
			@Override
			public Holder<Object> create() {
				return new MyFavoriteAdHolder(context);
			}
		}, false);
		
	}
	
	
	private final Context context;
	private Holder<Ad> delegate;
	private Holder<AdTitleSeparator> titleDelegate;
	
	
	public MyFavoriteAdHolder(Context context) {
		this.context = context;
	}

	@Override
	public View getView(LayoutInflater inflater, Object item) {
		View v;
		// Any item that is not an Ad is cast to AdTitleSeparator, so other types throw
		// ClassCastException.
		if(item instanceof Ad){
			delegate = new AdHolder(context);
			v = delegate.getView(inflater, (Ad) item);
		}else {
			titleDelegate = new AdTitleHolder(context);
			v = titleDelegate.getView(inflater, (AdTitleSeparator) item);
		}
		return v;
	}

	@Override
	public void setContent(Object value) {
		// If the item's kind differs from the one seen in getView, the needed delegate can be
		// null. The exception is printed and the row keeps its old content.
		try {
			if(value instanceof Ad){
				delegate.setContent((Ad) value);
			}else {
				titleDelegate.setContent((AdTitleSeparator) value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
