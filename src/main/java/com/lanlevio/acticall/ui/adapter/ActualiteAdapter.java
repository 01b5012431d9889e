/*
 * Binds a list of Actualite items to rows inflated from cell_actualite, each with an icon, a title
 * and a date. Unread items show in bold Roboto and read ones in light. A Holder stored in each
 * row's tag caches the child views so recycled rows skip the lookups. setData swaps in a new list
 * and refreshes the list view, and images load through the shared novoda ImageManager.
 */
package com.lanlevio.acticall.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanlevio.acticall.Acticall;
import com.lanlevio.acticall.R;
import com.lanlevio.acticall.manager.model.Actualite;
import com.lanlevio.acticall.ui.view.roboto.TextView;
import com.novoda.imageloader.core.ImageManager;
import com.novoda.imageloader.core.model.ImageTag;
import com.novoda.imageloader.core.model.ImageTagFactory;

import java.util.List;

public class ActualiteAdapter extends BaseAdapter {
	
	/**
	 * The list is kept by reference and must be non-null, since getCount calls size() on it.
	 */
	private List<Actualite> mActualites;
	private Context mContext;
	private LayoutInflater mInflater;
    private ImageManager mImageManager;
    private ImageTagFactory mImageTagFactory;
	
	public ActualiteAdapter(Context context, List<Actualite> actualites) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mActualites = actualites;
        mImageManager = Acticall.getImageLoader();
        mImageTagFactory = ImageTagFactory.newInstance(context, R.drawable.miniature_video);
	}
	
	/**
	 * notifyDataSetChanged makes the attached list view query the count and rows again from the
	 * new list.
	 */
	public void setData(List<Actualite> actualites) {
		mActualites = actualites;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mActualites.size();
	}
	
	@Override
	public Object getItem(int pos) {
		return mActualites.get(pos);
	}
	
	@Override
	public long getItemId(int pos) {
		return mActualites.get(pos).getId();
	}
	
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		Holder holder = null;
		
		// A row is inflated only when no recycled view is passed in; its Holder is then saved as
		// the row's tag for later reuse.
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.cell_actualite, null);
			holder = new Holder();
			holder.imageViewIcon = (ImageView)convertView.findViewById(R.id.imageViewIcon);
			holder.textViewTitle = (TextView)convertView.findViewById(R.id.textViewTitle);
			holder.textViewDate = (TextView)convertView.findViewById(R.id.textViewDate);
			convertView.setTag(holder);
		} else {
			holder = (Holder)convertView.getTag();
		}
		
		Actualite act = mActualites.get(pos);
		// The logo is set first so a recycled row does not keep the previous item's image while
		// the new one loads.
		holder.imageViewIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.logo_myacticall));
        final ImageTag tag = mImageTagFactory.build(act.getImgSrc(), mContext);
        // Each bind sets a fresh tag, so the loader fetches the current item's image for this
        // view.
        holder.imageViewIcon.setTag(tag);
        mImageManager.getLoader().load(holder.imageViewIcon);
		holder.textViewTitle.setText(act.getTitre());

        String date = act.getDateWithFormat("dd MMM yyyy");
		holder.textViewDate.setText(date);
		
		// Both branches set the typeface because a recycled row keeps whatever typeface its last
		// item had.
		if(act.isRead()) {
			holder.textViewTitle.setTypeface(TextView.RobotoTypeFace.LIGHT);
			holder.textViewDate.setTypeface(TextView.RobotoTypeFace.LIGHT);
		} else {
			holder.textViewTitle.setTypeface(TextView.RobotoTypeFace.BOLD);
			holder.textViewDate.setTypeface(TextView.RobotoTypeFace.BOLD);
		}
		
		return convertView;
	}
	
	/**
	 * Caches the row's child views so getView looks them up only once per inflated row.
	 */
	private class Holder {
		ImageView imageViewIcon;
		TextView textViewTitle;
		TextView textViewDate;
	}
}
