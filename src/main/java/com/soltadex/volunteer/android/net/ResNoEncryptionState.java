/*
 * Serializable holder for one int result code; the field is protected so subclasses can set it
 * directly.
 */
package com.soltadex.volunteer.android.net;

import java.io.Serializable;

public class ResNoEncryptionState implements Serializable {
	
	protected int resultCode;

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
}
