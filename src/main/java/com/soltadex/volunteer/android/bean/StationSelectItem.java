/*
 * Holds the single title that StationSelectAdapter shows and copies into AppContext.SELECTSTATION
 * when its row is clicked.
 */
package com.soltadex.volunteer.android.bean;

public class StationSelectItem {

	private String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
