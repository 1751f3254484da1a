package com.tormerix.base.application;

import android.content.Context;

import com.tormerix.utils.AppTools;

import java.util.Arrays;

/**
 * Base of ServiceManager and the binders: the Android context and the argument checks of the
 * public calls. A failed check throws NullPointerException or IllegalArgumentException naming
 * the argument.
 */
public class BaseService {

	protected Context androidContext;

	public void validateNull(Object value, String name) {
		if (value == null)
			throw new NullPointerException(name + " cannot be null");
	}

	/**
	 * min itself passes; only values strictly below it throw.
	 */
	public void validateMinNumber(long value, String name, long min) {
		if (value < min)
			throw new IllegalArgumentException(name + " cannot be less than " + min + ", is " + value);
	}

	/**
	 * Inclusive like validateMinNumber: max itself passes.
	 */
	public void validateMaxNumber(long value, String name, long max) {
		if (value > max)
			throw new IllegalArgumentException(name + " cannot be greater than " + max + ", is " + value);
	}

	public void validateEqual(int value, String name, int expected) {
		if (value != expected)
			throw new IllegalArgumentException(name + " must be " + expected + ", is " + value);
	}

	/**
	 * Linear scan; an empty allowed list rejects every value.
	 */
	public void validateInclude(int value, String name, int... allowed) {
		for (int a : allowed) {
			if (a == value)
				return;
		}
		// Example: validateInclude(7, "type", 0, 1) throws "type must be one of [0, 1], is 7".
		throw new IllegalArgumentException(name + " must be one of " + Arrays.toString(allowed) + ", is " + value);
	}

	/** Throws unless the SDK version is newer than sdkVer (see AppTools.validateSdkVersion). */
	public void validateSdkVersion(String sdkVer) throws Exception {
		AppTools.validateSdkVersion(sdkVer);
	}

	/**
	 * Guard of the legacy PIN pad calls without an area. The code states no condition for it,
	 * so it lets every call through.
	 */
	public void validateW9110() {
	}
}
