package com.tormerix.interfaces;

/**
 * Only success is reported; the interface has no failure method.
 */
public interface OnInitListener {

	/** Called once initialisation has finished. */
	void onSucc();
}
