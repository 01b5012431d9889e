/*
 * Feeds an expandable list with three fixed sections, each holding a single child of HTML text.
 * Group titles come from string resources. Child text is read from a raw resource each time
 * getChild is called, joined without line breaks, and rendered through Html.fromHtml. Group rows
 * carry an arrow drawable that follows their expanded state.
 */
package com.lanlevio.acticall.ads.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.lanlevio.acticall.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class InformationsAdapter extends BaseExpandableListAdapter {

	private final Context mContext;
	public InformationsAdapter(Context context) {
		this.mContext = context;
	}

	@Override
	public int getGroupCount() {
		// Must match the cases in getGroup and getChild, which return null for any position
		// outside 0 to 2.
		return 3;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		String groups = null;
		switch (groupPosition) {
		case 0:
			groups = mContext.getString(R.string.informations_regles);
			break;
		case 1:
			groups = mContext.getString(R.string.informations_cgu);
			break;
		case 2:
			groups = mContext.getString(R.string.informations_avertissement);

			break;

		default:
			break;
		}
		return groups;
	}
	

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		String contenu = null;
		switch (groupPosition) {
		case 0:
			contenu = getContent(R.raw.regle_diffusion);
			break;
		case 1:
			contenu = getContent(R.raw.cgu);
			break;
		case 2:
			contenu = getContent(R.raw.avertissement);

			break;

		default:
			break;
		}
		return contenu;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// For example, group 2, child 0 gives id 4; with one child per group no two ids collide.
		return groupPosition * 2 + childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,	View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView  = LayoutInflater.from(mContext).inflate(R.layout.cell_information, null);
		}
		TextView textView = (TextView) convertView;
		// Concatenating with an empty string turns a null group into the text "null" instead of
		// throwing.
		textView.setText(""+getGroup(groupPosition));
		// The arrow points down when the group is expanded and left when it is collapsed.
		Drawable img = mContext.getResources().getDrawable(isExpanded ? R.drawable.img_accordeon_down : R.drawable.img_accordeon_left);
		textView.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.cell_information_content, null);
		}
		TextView textView = (TextView) convertView;
		// Markup in the raw files formats the text, since line breaks from the file never reach
		// here.
		textView.setText(Html.fromHtml(getChild(groupPosition, childPosition)+""));
		return convertView;
	}
	
	private String getContent(int rawId){
		// The file is read again on every call, including each time a child row is bound; nothing
		// is cached.
		BufferedReader in = new BufferedReader(new InputStreamReader(mContext.getResources().openRawResource(rawId)));
		StringBuffer out = new StringBuffer();
		String line;
		try {
			while ((line = in.readLine()) != null){
				// readLine strips line terminators, so lines are joined with nothing between them:
				// "a" and "b" become "ab".
				out.append(line);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toString();
	}

}
