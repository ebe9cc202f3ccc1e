/*
 * Serializable bean holding one help entry (an int id, a message string and a string help id),
 * each read and written through plain getters and setters.
 */
package com.soltadex.volunteer.android.bean;

import java.io.Serializable;

public class HelpItem implements Serializable {

	private int id;
	private String help_message;

	private String help_id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getHelp_message() {
		return help_message;
	}

	public void setHelp_message(String help_message) {
		this.help_message = help_message;
	}

	public String getHelp_id() {
		return help_id;
	}

	public void setHelp_id(String help_id) {
		this.help_id = help_id;
	}
}
