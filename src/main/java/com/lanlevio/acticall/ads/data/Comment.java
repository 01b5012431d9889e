package com.lanlevio.acticall.ads.data;

import java.io.Serializable;
import java.util.Date;

/**
 * An answer to an ad. Serializable, since it travels inside the Ad.
 */
public class Comment implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mId;
	private String mContent;
	private String mPhone;
	private String mEmail;
	private String mAuteur;
	/** The server's "owned": true when the current user wrote the comment, which then shows "Moi". */
	private boolean mFromAuthor;
	/** Not given by the server, so it stays null and no date is shown. */
	private Date mDate;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public String getPhone() {
		return mPhone;
	}

	public void setPhone(String phone) {
		mPhone = phone;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public String getAuteur() {
		return mAuteur;
	}

	public void setAuteur(String auteur) {
		mAuteur = auteur;
	}

	public boolean isFromAuthor() {
		return mFromAuthor;
	}

	public void setFromAuthor(boolean fromAuthor) {
		mFromAuthor = fromAuthor;
	}

	public Date getDate() {
		return mDate;
	}
}
