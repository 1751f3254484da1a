package com.bw.jni;

import com.bw.jni.entity.StartKernel;

/**
 * The Java side of the contactless kernel: starts and clears it and answers its callbacks.
 */
public interface IKernelFun {
	void KernelStart(byte[] buf, byte[] outData);

	void KernelClear();

	void setKernelTrans(StartKernel mTransaction);

	void setKernelView(IKernelView mView);

	/**
	 * Kernel callback entry; native code calls it by name and signature, so keep both.
	 */
	String CallbackProcessKernel(int type, byte[] buf, int buf_len);
}
