/*
 * Holds one row of the ussd table as DataBaseHelper reads it: name, dial code, messages text and
 * the icon column's integer, all fixed at construction.
 */
package com.lansano.android.globeussdrdcairtel.entities;

public class UssdCode {
	private String name;
	private String code;
	private String messages;
	private int iconPath;

	public UssdCode(String name, String code, String messages, int iconPath) {
		this.name = name;
		this.code = code;
		this.messages = messages;
		this.iconPath = iconPath;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public String getMessages() {
		return messages;
	}

	public int getIconPath() {
		return iconPath;
	}
}
