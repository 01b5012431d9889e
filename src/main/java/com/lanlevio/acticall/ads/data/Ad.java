package com.lanlevio.acticall.ads.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * One classified ad. Serializable, because the screens pass it to each other in a Bundle under
 * "AD".
 */
public class Ad implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Where the ad stands for the current user: his own, followed by him, or neither.
	 */
	public enum AdState {
		mine, followed, unfollowed
	}

	/**
	 * Newest first; every compared ad must have a date.
	 */
	public static class AdDateComparator implements Comparator<Ad> {
		@Override
		public int compare(Ad lhs, Ad rhs) {
			return rhs.getDate().compareTo(lhs.getDate());
		}
	}

	private String mId;
	private Date mDate;
	private double mPrice;
	private String mCurrency;
	private Category mCategories;
	private String mTitle;
	private String mDescription;
	private String mAuthor;
	private AdType mType;
	private AdState mAdState;
	/** Deadline of the ad, only sent when publishing. */
	private Date mEcheange;
	private Collection<Comment> mComments = new ArrayList<Comment>();
	/** Image URLs, or file: URIs of the photos of an ad being published. */
	private List<String> mBitmaps = new ArrayList<String>();
	/** Names of the sites the ad is shown on. */
	private List<String> mSites = new ArrayList<String>();

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public Date getDate() {
		return mDate;
	}

	public void setDate(Date date) {
		mDate = date;
	}

	public double getPrice() {
		return mPrice;
	}

	public void setPrice(double price) {
		mPrice = price;
	}

	public String getCurrency() {
		return mCurrency;
	}

	public void setCurrency(String currency) {
		mCurrency = currency;
	}

	public Category getCategory() {
		return mCategories;
	}

	public void setCategory(Category category) {
		mCategories = category;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getAuthor() {
		return mAuthor;
	}

	public void setAuthor(String author) {
		mAuthor = author;
	}

	public AdType getType() {
		return mType;
	}

	public void setType(AdType type) {
		mType = type;
	}

	public AdState getAdState() {
		return mAdState;
	}

	public void setAdState(AdState adState) {
		mAdState = adState;
	}

	public Date getEcheance() {
		return mEcheange;
	}

	public void setEcheance(Date echeance) {
		mEcheange = echeance;
	}

	public Collection<Comment> getComments() {
		return mComments;
	}

	public void setComments(Collection<Comment> comments) {
		mComments = comments;
	}

	public List<String> getBitmaps() {
		return mBitmaps;
	}

	/**
	 * Copies the given images into the ad's own list, kept in the same order.
	 */
	public void setBitmaps(Collection<String> bitmaps) {
		mBitmaps = new ArrayList<String>(bitmaps);
	}

	public List<String> getSites() {
		return mSites;
	}
}
