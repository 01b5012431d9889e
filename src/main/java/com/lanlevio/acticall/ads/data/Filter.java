package com.lanlevio.acticall.ads.data;

import java.util.Date;
import java.util.Set;

/**
 * Search criteria for the ad list. A null member means no criterion of that kind.
 */
public class Filter {
	private Set<AdType> mTypes;
	private Set<Category> mCategories;
	/** Oldest creation day wanted. */
	private Date mDate;

	public Set<AdType> getTypes() {
		return mTypes;
	}

	public void setTypes(Set<AdType> types) {
		mTypes = types;
	}

	public Set<Category> getCategories() {
		return mCategories;
	}

	public void setCategories(Set<Category> categories) {
		mCategories = categories;
	}

	public Date getDate() {
		return mDate;
	}

	public void setDate(Date date) {
		mDate = date;
	}
}
