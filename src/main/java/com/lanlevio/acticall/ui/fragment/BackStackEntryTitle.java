/*
 * Declares one string constant, NEWS_DETAIL, whose value is its own name.
 */
package com.lanlevio.acticall.ui.fragment;

public interface BackStackEntryTitle {
	String NEWS_DETAIL = "NEWS_DETAIL";
}
