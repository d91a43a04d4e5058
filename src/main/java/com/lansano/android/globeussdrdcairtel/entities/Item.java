/*
 * Pairs a USSD code with the bitmap that the grid adapter shows next to its name.
 */
package com.lansano.android.globeussdrdcairtel.entities;

import android.graphics.Bitmap;

public class Item {
	private Bitmap image;
	private UssdCode ussdCode;

	public Item(Bitmap image, UssdCode ussdCode) {
		this.image = image;
		this.ussdCode = ussdCode;
	}

	public Bitmap getImage() {
		return image;
	}

	public UssdCode getUssdCode() {
		return ussdCode;
	}
}
