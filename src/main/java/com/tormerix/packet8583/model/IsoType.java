package com.tormerix.packet8583.model;

public enum IsoType {

	/**
	 * Raw bytes with a fixed length.
	 */
	BINARY,
	CHAR, // "abc...def"
	NUMERIC, // "0123456789"

	LLVAR, // "(2-digit length)abc...def" e.g. "03xyz" "08abcdefgh"
	LLLVAR, // "(3-digit length)abc...def" e.g. "003xyz"

	LLVAR_NUMERIC, // "(2-digit length)0123..."
	LLLVAR_NUMERIC, // "(3-digit length)0123..."

	/**
	 * Length prefix as for LLVAR, but the body is raw bytes.
	 */
	LLBINARY,
	LLLBINARY,
	LLTRACK,
	LLLTRACK,

	BITMAPCHILD;
}
