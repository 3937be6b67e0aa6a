/*
 * Serializable so it can travel in a Bundle; LoginFragment.isGeneral reads it under the key
 * DMMRegisterExtraEntity.
 */
package com.galratix.doa.register.parts;

import java.io.Serializable;

/**
 * 会員登録画面への引数（一般向けサイトか否か）。
 */
public class DMMRegisterExtraEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean general = true;

	public boolean isGeneral() {
		return general;
	}

	public void setGeneral(boolean general) {
		this.general = general;
	}
}
