/*
 * Collects pinpad result codes as plain int constants. They fall into four groups: 0 and 1 for
 * generic outcomes, a block built as ERROR_BASE (0x20) plus an offset, an extended block at 0xFF00
 * plus 1 to 3, and four key offsets. With no IntDef, nothing checks which of these a caller
 * passes. The key offsets share the same int space, so KEYOFFSET_MAINKEY (1) equals ERROR_ERROR.
 */
package com.tormerix.define;

public class PinpadErrorCode {

    public final static int ERROR_NONE				                = 0;// 无错误
    public final static int ERROR_ERROR				                = 1;// 错误 error
    /**
     * 27 lies below ERROR_BASE (32), so it cannot equal any of the offset-based codes.
     */
    public final static int ERROR_ABOLISH				            = 27;// "废弃"

    /**
     * Each code below is 32 plus its offset, and the trailing comments give the decimal and hex
     * result, e.g. 0x20 + 0xA = 42 for ERROR_CANCELLED_BY_USER.
     */
    public final static int ERROR_BASE			                	= 0x20;	/*  0x20*自定义错误号，基于硬件接口 */
    public final static int ERROR_NO_SUCH_PINPAD	                = (ERROR_BASE + 0	);//  32	/*  0x20*没有这个密码键盘 */
    public final static int ERROR_INVALID_ARGUMENT					= (ERROR_BASE + 1	);//	33	/*	0x21非法参数 */
    public final static int ERROR_NO_ENOUGH_SPACE					= (ERROR_BASE + 2	);//	34	/*	0x22空间不足*/
    public final static int ERROR_TIME_OUT							= (ERROR_BASE + 3	);//	35	/*	0x23超时*/
    public final static int ERROR_COMM_ERR							= (ERROR_BASE + 4	);//	36	/*	0x24通信异常*/
    public final static int ERROR_UNSUPPORTED_FUNC					= (ERROR_BASE + 5	);//	37	/*	0x25不支持的功能*/
    public final static int ERROR_BUSY								= (ERROR_BASE + 6	);//	38	/*	0x26忙*/
    public final static int ERROR_NO_SUCH_KEY						= (ERROR_BASE + 7	);//	39	/*	0x27 没有这样的密钥*/
    /**
     * Offset 8 is skipped, so 40 (0x28) has no constant here.
     */
    public final static int ERROR_FAIL_TO_AUTH						= (ERROR_BASE + 9	);//	41	/*	0x29验证失败*/
    public final static int ERROR_CANCELLED_BY_USER					= (ERROR_BASE + 0xA	);//	42	/*	0x2A用户退出*/
    public final static int ERROR_NO_PIN_ENTERED					= (ERROR_BASE + 0xB	);//	43	/*	0x2b 未输入密码*/
    public final static int ERROR_DUKPT_COUNTER_OVERFLOW			= (ERROR_BASE + 0xC	);//	44	/*	0x2c dukpt填充满了*/
    public final static int ERROR_REOPEN_PINPAD						= (ERROR_BASE + 0xD	);//	45	/*	0x2d 重新打开密码键盘*/
    public final static int ERROR_BAD_STATUS						= (ERROR_BASE + 0xE	);//	46	/*	0x2e 错误的状态*/
    public final static int ERROR_BAD_KEY_USAGE						= (ERROR_BASE + 0xF	);//	47	/*	0x2f 密钥错误的使用*/
    public final static int ERROR_BAD_MODE_OF_KEY_USE				= (ERROR_BASE + 0x10); //	48	/*	0x30 错误的键模*/
    public final static int ERROR_INVALID_KEY_HANDLE				= (ERROR_BASE + 0x11); //	49	/*	0x31 无效的键句柄*/
    public final static int ERROR_NO_SUCH_KAP						= (ERROR_BASE + 0x12); // 50/* 0x32 非法的KAP 句柄 */
    public final static int ERROR_KAP_ALREADY_EXIST					= (ERROR_BASE + 0x13); //	51	/*	0x33 KAP已存在*/
    public final static int ERROR_KEY_USAGE_AND_MODE_OF_USE_NOT_MATCH= (ERROR_BASE + 0x14); //	52	/*	0x34 密钥使用和模式下使用不匹配*/
    /**
     * Offsets 0x15 and 0x17 to 0x1D have no constant, so the values 53 and 55 to 61 are unnamed.
     */
    public final static int ERROR_REFER_TO_KEY_OUTSIDE_KAP			= (ERROR_BASE + 0x16); //	54	/*	0x36 参考密钥外部KAP*/
    public final static int ERROR_PERMISSION_DENY					= (ERROR_BASE + 0x1E); //	62	/*	0x3E 不允许的权限*/
    public final static int ERROR_ACCESSING_KAP_DENY				= (ERROR_BASE + 0x1F); //	63	/*	0x3F 不允许访问KAP*/
    public final static int ERROR_WRONG_KAP_MODE					= (ERROR_BASE + 0x20); //	64	/*	0x40 错误的KAP模式*/

    /**
     * After offset 0x20, the block resumes at offset 0x28, leaving 65 to 71 unnamed.
     */
    public final static int ERROR_PIN_ENTRY_TOO_FREQUENTLY			= (ERROR_BASE + 0x28); //	72	/*	0x48 PIN输入太频繁*/
    public final static int ERROR_DUKPT_NOT_INITED					= (ERROR_BASE + 0x29); //	73	/*	0x49dukpt无法初始化*/
    public final static int ERROR_INCOMPATIBLE_KEY_SYSTEM			= (ERROR_BASE + 0x2A); //	74	/*	0x4A 不兼容的键系统*/

    public final static int ERROR_ENC_KEY_FMT_TOO_SIMPLE			= (ERROR_BASE + 0x2B); //	75	/*	0x4B 加密密钥格式太简单*/
    public final static int ERROR_SAME_KEY_VALUE_DETECTED			= (ERROR_BASE + 0x2C); //	76	/*	0x4C 同样的密钥值*/
    public final static int ERROR_KEYBUNDLE_ERR						= (ERROR_BASE + 0x2D); //	77	/*	0x4D 密钥套件错误*/
    public final static int ERROR_ENCRYPT_MAG_TRACK_TOO_FREQUENTLY	= (ERROR_BASE + 0x2E); //	78	/*	0x4E 加密磁道太频繁*/

    /**
     * The extended codes run from 0xFF00 + 1 = 65281 to 65283, far above the 0x20 block, so they
     * cannot equal any code in it.
     */
    public final static int EXTEND_ERR_INPUT_TIMEOUT				= (0xFF00 + 1); //	65281	/*	0xFF01 输入超时*/
    public final static int EXTEND_ERR_INPUT_COMM_ERR				= (0xFF00 + 2); //	65282	/*	0xFF02 输入通信错误*/
    public final static int EXTEND_ERR_INPUT_UNKNOWN				= (0xFF00 + 3); //	65283	/*	0xFF03 输入未知错误*/


    /**
     * These are key slot offsets rather than error codes. The PIN, MAC and TDES offsets are 8
     * apart (100, 108, 116), and the main key starts at 1.
     */
    public final static int KEYOFFSET_MAINKEY	= 1;//主密钥偏移地址
    public final static int KEYOFFSET_PINKEY	= 100;//PIN KEY偏移地址
    public final static int KEYOFFSET_MACKEY	= 108;//MAC KEY偏移地址
    public final static int KEYOFFSET_TDKEY		= 116;//TDES KEY偏移地址
}
