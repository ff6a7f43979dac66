/*
 * A submenu entry: a text label with a selected flag.
 */
package com.zennolor.avc.diga.digaplayer;

public class SubmenuObject {

	private String submenu_entry;
	private boolean submenu_selected;
	
	public SubmenuObject(String submenu_entry, boolean submenu_selected){
		this.submenu_entry = submenu_entry;
		this.submenu_selected = submenu_selected;
	}

	public String getSubmenu_entry() {
		return submenu_entry;
	}

	public void setSubmenu_entry(String submenu_entry) {
		this.submenu_entry = submenu_entry;
	}

	public boolean isSubmenu_selected() {
		return submenu_selected;
	}

	public void setSubmenu_selected(boolean submenu_selected) {
		this.submenu_selected = submenu_selected;
	}
}
