package com.bw.jni;

/**
 * Entry point the native kernel calls back while a transaction runs.
 */
public interface IKernelApp {
	/**
	 * The native kernel finds this method by name and signature; keep both unchanged.
	 */
	String callbackProcessEntryPoint(int type, byte[] data, int retLen);
}
