package com.bw.jni;

/**
 * The contactless kernel's view; the kernel reports to the app through PbocCallbackHandler.
 */
public interface IKernelView {
}
