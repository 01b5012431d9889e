/*
 * Immutable pair of a label and a drawable resource id, displayed by AdTitleHolder.
 */
package com.lanlevio.acticall.ads.ui;

public class AdTitleSeparator {

	private String mLibelle;
	private int mDrawableResId;
		
	public AdTitleSeparator(String libelle,
							int drawableId) 
	{
		mLibelle = libelle;
		mDrawableResId = drawableId;
	}
	
	public String getLibelle()
	{
		return mLibelle;
	}
	public int getDrawableResId()
	{
		return mDrawableResId;
	}
}
