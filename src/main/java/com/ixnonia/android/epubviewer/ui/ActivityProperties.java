/*
 * Serializable holder for a user id and an ordered list of fragment property objects. The list
 * starts empty and the getter returns the field itself, so changes a caller makes to it show up
 * here.
 */
package com.ixnonia.android.epubviewer.ui;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivityProperties implements Serializable {

	private List<EPubFragmentProperties> mFragmentProperties = new ArrayList<EPubFragmentProperties>();
	private String mUserId;

	public List<EPubFragmentProperties> getFragmentProperties() {
		return mFragmentProperties;
	}
	public void addFragmentProperty(EPubFragmentProperties fragmentProperty) {
		mFragmentProperties.add(fragmentProperty);
	}
	
	public ActivityProperties clone(ActivityProperties activityProperties) {
		
		return null;
		
	}
	
	public String getUserId() {
		return mUserId;
	}
	public void setUserId(String userId) {
		mUserId = userId;
	}
}
