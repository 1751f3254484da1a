/*
 * Enumerates the kernel choices in a fixed order, which sets each constant's ordinal.
 */
package com.bw.jni.entity;

public enum KernelType {
    NotKernel, QuicsKernel, QvsdcKernel, MastrtKernel, DiscoveKernel, AmexKernel, JCBKernel, MirKernel, RupayKernel, ICC_EMV, PureKernel
}
