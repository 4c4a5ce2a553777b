/*
 * Loads an encrypted key file, decrypts it with 3DES-CBC, parses a header plus a list of TBisKey
 * records and then checks an embedded checksum. The constructors first fetch the local master key
 * from Nobis. Callers then set the file name, call setFileContent to read the raw bytes, call
 * readKFile to decrypt, parse and verify, and call bisChkNode to find a record by node. readKFile
 * fills num and key, which bisChkNode depends on; bisChkVersion does not read the file.
 */
package com.seltaza.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class TBisKeyFile implements EBDiscription {
	// 对称密钥算法
	private short alg_pin = 0; //  支付密码加密算法
	private short alg_mac = 0; //  MAC算法
	private short alg_pkg = 0; //  报文加密算法
	private short alg_dac = 0; //  截留算法
	private short alg_sig = 0; //  签名算法
	private byte[]version = new byte[16];    //  密钥版本号
	private byte[] node = new byte[9];         //  本地分支号
	private int num = 0;                         //  密钥记录数
	private TBisKey[] key;                //  密钥结构
	//密钥文件名
	private String file_name;
	//密文字符串
	private byte[] fileContent;
	// lmk密钥
	private byte[] tlmk_key = new byte[24];
	private byte[] mk_key   = new byte[24];
	
	public static void main(String[] args) {
		
	}
	
	/**
	 * Leaves file_name null, so setFile_name must run before setFileContent; otherwise new
	 * File(null) throws NullPointerException before the try block.
	 */
	public TBisKeyFile() throws BaseException{
		Nobis.setLmkKey();
		tlmk_key = Nobis.getLmk_key();
	}
	
	public TBisKeyFile(String fileName) throws BaseException{
		this.file_name = fileName;
		Nobis.setLmkKey();
		tlmk_key = Nobis.getLmk_key();
	}
	
	public void setFileContent() throws BaseException{
		File tempFile = new File(file_name);
		long len = tempFile.length();
		// 缓冲区长度向上取整到8字节的倍数
		int newLen = (int)(len+8-len%8);
		// Rounds the buffer up to the next multiple of 8 for 3DES, always adding 1 to 8 bytes: 100
		// becomes 104, and 96 also becomes 104. The extra bytes stay zero.
		byte bytes[] = new byte[newLen];
		
		try (FileInputStream fileInputStream = new FileInputStream(tempFile)) {
			// A single read must return exactly len bytes. A short read, an empty file (read gives
			// -1) or a missing file (the stream fails to open) all become BaseException 30001.
			int r = fileInputStream.read(bytes);
			if (r!=len){
				throw new IOException("1");
			}
		} catch (Exception e) {
			throw new BaseException("30001");
		}
		this.fileContent = bytes;
	}
	
	public int readKFile(byte[] keybyte, byte[] iv) throws BaseException{
		byte[] decContent = null;
		int currPoint=0;
		// With no content loaded the method returns EB_FILE instead of throwing; a decryption
		// failure with the caller's key and IV becomes BaseException 30003.
		if (fileContent == null || fileContent.equals("")){
			return EB_FILE;
		}else {
			try {
				decContent=DesOp.decrypt3DESCBC(keybyte,this.fileContent,iv);
			} catch (Exception e1) {
				throw new BaseException("30003");
			}
		}
		byte[] tempbyte = new byte[2];
		//alg_pin;
		tempbyte[0]    = decContent[currPoint];
		tempbyte[1]    = decContent[currPoint+1];
		alg_pin        = toShort(tempbyte);
		//alg_mac;
		tempbyte[0]      = decContent[currPoint+2];
		tempbyte[1]      = decContent[currPoint+3];
		alg_mac          = toShort(tempbyte);	                               
		//alg_pkg;
		tempbyte[0]      = decContent[currPoint+4];
		tempbyte[1]      = decContent[currPoint+5];
		alg_pkg          = toShort(tempbyte);	
		//alg_dac;
		tempbyte[0]      = decContent[currPoint+6];
		tempbyte[1]      = decContent[currPoint+7];
		alg_dac          = toShort(tempbyte);
		//alg_sig;
		tempbyte[0]      = decContent[currPoint+8];
		tempbyte[1]      = decContent[currPoint+9];
		alg_sig          = toShort(tempbyte);
		currPoint += 10;
		// version;
		byte[] tempvertion=new byte[16];
		for(int i=0; i<16; i++)
		{
			tempvertion[i] = decContent[i+currPoint];
		}
		version = tempvertion;
		currPoint += 16;
		// node;
		byte[] tempnode=new byte[9];
		for(int i=0; i<9; i++)
		{
			tempnode[i] = decContent[i+currPoint];
		}			
		node = tempnode;
		currPoint += 9;
		//mk_key;
		byte[] tempkey=new byte[24];
		for(int i=0; i<24; i++)
		{
			tempkey[i] = decContent[i+currPoint];
		}
		mk_key = tempkey;									
		currPoint += 24;
		// num;   记录数
		byte[] numbyte = new byte[4];
		for(int i=0; i<4; i++)
		{
			numbyte[i] = decContent[i+currPoint];
		}			
		num = toInteger(numbyte);
		currPoint += 4;

		// Each record takes 1086 bytes: 1070 for the TBisKey block plus two 8-digit bit lengths.
		// With num = 1, currPoint ends at 63 + 1086 = 1149. A buffer too short for the stated
		// count throws ArrayIndexOutOfBoundsException, not BaseException.
		key = new TBisKey[num];
		for(int i=0; i<num; i++){
			byte[] keycontent = new byte[1070];
			key[i] = new TBisKey();
			for(int j=0; j<1070; j++)
			{
				keycontent[j] = decContent[j+currPoint];
			}			
			key[i].setContents(keycontent);
			key[i].setProperties();
			currPoint += 1070;
			
		
			// The public key's bit length is the 8 ASCII digits right after the record, and the
			// private key's is the next 8; toShort turns "00001024" into 1024.
			byte[] key_pubkey_bit = new byte[8];
			byte[] key_prikey_bit = new byte[8];
			for (int j=0;j<8;j++){
				key_pubkey_bit[j]  = decContent[j+currPoint];
				key_prikey_bit[j]  = decContent[j+currPoint+8];
			}
			key[i].getPub_key().setBits(toShort(key_pubkey_bit));
			key[i].getPri_key().setBits(toShort(key_prikey_bit));
			currPoint += 16;
		}
		// The digest covers every byte parsed so far, the header and all records, and the 16 bytes
		// after them hold the expected value.
		byte[] md5input = new byte[currPoint];
		for (int i=0;i<currPoint;i++){
			md5input[i] = decContent[i];
		}
		byte[] md5byte = new byte[16];
		try {
			md5byte = DesOp.md5(md5input);
		} catch (Exception e1) {
			throw new BaseException("30010");
		}
		byte[] validated=null;
		try {
			// The MD5 digest is encrypted with the mk_key taken from this same file and the IV
			// from Nobis.getLiv_key.
			validated=DesOp.encrypt3DESCBC(mk_key,md5byte, Nobis.getLiv_key().getBytes());
		} catch (Exception e) {
			throw new BaseException("30003");
		}
		byte[] validate = new byte[16];
		for (int i=0;i<16;i++){
			validate[i] = decContent[i+currPoint];
		}
		
		// The values are compared as hex strings. A mismatch returns EB_FILE and a match returns 0
		// (EB_OK); in both cases all fields are already filled.
		if (!Nobis.byte2hex(validated).equals(Nobis.byte2hex(validate))){
			return EB_FILE;
		}
		
		return 0;
	}
	
	public int bisChkVersion(byte[] ver) throws BaseException{
		
		// Builds the expected value as the MD5 of Nobis.getLmk_ver, encrypted with tlmk_key and
		// the Nobis IV. Returns 10 when its hex form differs from ver and 0 when they are equal.
		byte[] ver_md5 = new byte[16];
		byte[] ver_des3 = new byte[16];
		try {
			ver_md5 = DesOp.md5(Nobis.getLmk_ver().getBytes());
		} catch (Exception e1) {
			throw new BaseException("30010");
		}
		try {
			ver_des3=DesOp.encrypt3DESCBC(this.tlmk_key,ver_md5,Nobis.getLiv_key().getBytes());
		} catch (Exception e) {
			throw new BaseException("30003");
		}
	// 版本校验
		if (!Nobis.byte2hex(ver_des3).equals(Nobis.byte2hex(ver))){
			return 10;
		}
		
		return 0;
	}
	
	public int bisChkNode(byte[] nodekey){
		int node_seq =-1;
		// Scans only the first num records, so before readKFile (num = 0) it returns EB_NODE.
		// Otherwise it returns the index of the first record whose node matches nodekey by hex
		// string.
		for(int i=0; i<num; i++){
			if( Nobis.byte2hexStr(nodekey).equals(Nobis.byte2hexStr((this.key[i]).getNode())) ){
				node_seq = i;
				break;
			}
		}
		if( node_seq == -1){
			return EB_NODE;
		}
		
		return node_seq;
	}
	
	/**
	 * Reads ASCII digits, most significant first. Each byte except the last adds its value and
	 * then multiplies by 10, but only when it lies in 0x30..0x3a. The last byte is always added,
	 * so '1','2' gives (0+1)*10 + 2 = 12, which is cast to short.
	 */
	public short toShort(byte[] b){
		int s = 0;
		for (int i=0;i<b.length-1;i++){
			if (b[i]>=0x30 && b[i]<=0x3a){
				s=s+b[i]-0x30;
				s=s*10;
			}
		}
		s=s+b[b.length-1]-0x30;
	    return (short)s;
	}

	/**
	 * Uses the same parsing as toShort without the cast; readKFile uses it for the 4-byte record
	 * count, for example "0003" gives 3.
	 */
	public int toInteger(byte[] b){
		int s = 0;
		for (int i=0;i<b.length-1;i++){
			if (b[i]>=0x30 && b[i]<=0x3a){
				s=s+b[i]-0x30;
				s=s*10;
			}
		}
		s=s+b[b.length-1]-0x30;
	    return s;
	}	
	
	public short getAlg_dac() {
		return alg_dac;
	}

	public void setAlg_dac(short alg_dac) {
		this.alg_dac = alg_dac;
	}

	public short getAlg_mac() {
		return alg_mac;
	}

	public void setAlg_mac(short alg_mac) {
		this.alg_mac = alg_mac;
	}

	public short getAlg_pin() {
		return alg_pin;
	}

	public void setAlg_pin(short alg_pin) {
		this.alg_pin = alg_pin;
	}

	public short getAlg_pkg() {
		return alg_pkg;
	}

	public void setAlg_pkg(short alg_pkg) {
		this.alg_pkg = alg_pkg;
	}

	public short getAlg_sig() {
		return alg_sig;
	}

	public void setAlg_sig(short alg_sig) {
		this.alg_sig = alg_sig;
	}

	public String getFile_name() {
		return file_name;
	}

	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}

	public byte[] getFileContent() {
		return fileContent;
	}

	public void setFileContent(byte[] fileContent) {
		this.fileContent = fileContent;
	}

	public TBisKey[] getKey() {
		return key;
	}

	public void setKey(TBisKey[] key) {
		this.key = key;
	}

	public byte[] getNode() {
		return node;
	}

	public void setNode(byte[] node) {
		this.node = node;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public byte[] getVersion() {
		return version;
	}

	public void setVersion(byte[] version) {
		this.version = version;
	}

	public byte[] getMk_key() {
		return mk_key;
	}

	public void setMk_key(byte[] mk_key) {
		this.mk_key = mk_key;
	}

	public byte[] getLmk_key() {
		return tlmk_key;
	}

	public void setLmk_key(byte[] lmk_key) {
		this.tlmk_key = lmk_key;
	}
}
