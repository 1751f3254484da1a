package com.tormerix.packet8583.model;

/**
 * The sub-fields of a BITMAPCHILD field
 */
public class IsoPackageChild extends IsoPackage {

	/**
	 * Adds no state; it only marks a package of sub-fields.
	 */
	private static final long serialVersionUID = 1L;
}
