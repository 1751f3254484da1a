package com.bw.jni.entity;

/**
 * This interface is used to perform some actions on the entity classes of multiple core
 */
public interface IKernel {
	/**
	 * Entity classes are assembled into byte array lists
	 * @return Entity class assembly byte array
	 */
	public byte[] build();
	/**
	 * Byte array list for parsing incoming string
	 * @param data Character array list to be parsed
	 */
	public void parser(String data);
}
