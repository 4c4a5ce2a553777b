/*
 * Integer result codes and fixed sizes shared by the key-file classes. TBisKeyFile implements this
 * interface, so its methods return these codes directly: EB_OK (0) for success, EB_FILE for
 * missing content or a failed checksum, and EB_NODE for an unknown node.
 */
package com.seltaza.security;

public interface EBDiscription {
	public static final int EB_OK           =  0;
	public static final int EB_FAIL			= -1;  /* call system error */
	public static final int EB_FILE         =  1;  /* 打开密钥文件失败 */
	public static final int EB_VERSION      =  2;  /* 版本不符 */
	public static final int EB_DESALGERR    =  3;  /* DES算法错误 */
	public static final int EB_MDALGERR     =  4;  /* MD算法错误 */
	public static final int EB_RSAALGERR    =  5;  /* RSA算法错误 */
	public static final int EB_ALGERR	    =  6;  /* 选择的算法与EADS算法不匹配 */
	public static final int EB_BUFFLEN      =  7;  /* 缓冲区太小 */
	public static final int EB_BUFFALLOC    =  8;  /* 分配内存缓冲区失败 */
	public static final int EB_NODE         =  9;  /* 分支号不存在 */
	public static final int EB_MACCHK       = 10;  /* MAC校验错误 */
	public static final int EB_SIGNCHK      = 11;  /* 验证签名失败 */
	public static final int EB_DACCHK       = 12;  /* DAC校验错误 */
	public static final int EB_COMPRESS     = 13;  /* 压缩数据发生错错 */
	public static final int EB_UNCOMPRESS   = 14;  /* 解压缩数据发生错误 */
	public static final int BISPINLEN		= 8;
	public static final int BISMACLEN		= 16;
	public static final int MD5_DIGEST_LENGTH = 0;	
	
	public static final int DES_KEY_LENGTH		=9;
	public static final int DES3_KEY_LENGTH    =9;
	
	/**
	 * Nine characters long, the same width as the 9-byte node that TBisKey.setNode slices and
	 * TBisKeyFile.readKFile parses.
	 */
	public static final String CCBNODE  ="000000000";
	
}
