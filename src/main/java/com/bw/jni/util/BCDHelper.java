package com.bw.jni.util;

/**
 * The kernel side's name for com.tormerix.utils.BCDHelper (StrToBCD, bcdToString,
 * hex2DebugHexString); the logic lives there.
 */
public class BCDHelper extends com.tormerix.utils.BCDHelper {
}
