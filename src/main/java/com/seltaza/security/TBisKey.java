/*
 * Splits one 1070-byte key record into its fields. After setContents, setProperties copies out a
 * 9-byte node, four 24-byte symmetric keys, a 258-byte block for the public-key object and a
 * 706-byte block for the private-key object, each at a fixed offset into a new array. Both key
 * objects are created with this record and filled in place, so calling setProperties again
 * overwrites them.
 */
package com.seltaza.security;

public class TBisKey {
	private byte[]		node;			//  分支代码
	//支付密码加密key
	private byte[]      pin_key;	
	//mac 密钥
	private byte[]      mac_key;	
	//用于加密报文	
	private byte[]       pkg_key;
	//用于截留用户敏感信息
	private byte[]       dac_key;
	//RSA公钥
	private R_RSA_PUBLIC_KEY pub_key = new R_RSA_PUBLIC_KEY();
	//RSA私钥
	private R_RSA_PRIVATE_KEY pri_key  = new R_RSA_PRIVATE_KEY();
	//密钥的二进制存储形式
	private byte[] contents;
	
	/**
	 * Each slice reads only contents, so the order of the calls does not matter. Contents must
	 * hold at least 1070 bytes, or the last step throws ArrayIndexOutOfBoundsException.
	 */
	public void setProperties() {
		setNode();
		setPin_key();
		setMac_key();
		setPkg_key();
		setDac_key();
		setPub_key();
		setPri_key();
	}
	
	public byte[] getDac_key() {
		return dac_key;
	}
	public void setDac_key() {
		// 82 is 10 plus three 24-byte keys, so the DAC key is bytes 82..105, just before the
		// public key at 106.
		int start = 10+24+24+24;
		byte[] tmp=new byte[24];
		for(int i=0; i<24; i++)
		{
			tmp[i] = contents[i+start];
		}
		this.dac_key = tmp;
	}
	
	public void setDac_key(byte[] dac_key) {
		this.dac_key = dac_key;		
	}
	
	public byte[] getMac_key() {
		return mac_key;
	}
	public void setMac_key() {
		int start = 10+24;
		byte[] tmp=new byte[24];
		for(int i=0; i<24; i++)
		{
			tmp[i] = contents[i+start];
		}
		this.mac_key = tmp;
		
	}
	
	public void setMac_key(byte[] mac_key) {
		this.mac_key = mac_key;		
	}
	
	public byte[] getNode() {
		return node;
	}
	public void setNode() {
		// The node is bytes 0..8; no setter reads byte 9, so the key slices start at 10.
		byte[] tmpnode=new byte[9];
		for(int i=0; i<9; i++)
		{
			tmpnode[i] = contents[i];
		}	
		this.node = tmpnode;
	}
	public void setNode(byte[] node) {
		this.node = node;
		
	}
	public byte[] getPin_key() {
		return pin_key;
	}
	public void setPin_key() {
		int start = 10;
		byte[] tmp=new byte[24];
		for(int i=0; i<24; i++)
		{
			tmp[i] = contents[i+start];
		}
		this.pin_key = tmp;
	}
	public void setPin_key(byte[] pin_key) {
		this.pin_key = pin_key;
		
	}
	public byte[] getPkg_key() {
		return pkg_key;
	}
	public void setPkg_key() {
		int start = 10+24+24;
		byte[] tmp=new byte[24];
		for(int i=0; i<24; i++)
		{
			tmp[i] = contents[i+start];
		}
		this.pkg_key = tmp;
	}
	public void setPkg_key(byte[] pkg_key) {
		this.pkg_key = pkg_key;
	}
	public R_RSA_PRIVATE_KEY getPri_key() {
		return pri_key;
	}
	public void setPri_key() {
		// 364 is 106 + 258, and the 706 bytes run to 1069, the end of the record, although the
		// private key itself reads only up to offset 513 of this block.
		int start = 10+24+24+24+24+258;
		byte[] tmp=new byte[706];
		for(int i=0; i<tmp.length; i++)
		{
			tmp[i] = contents[i+start];
		}
		this.pri_key.setContents(tmp);
		this.pri_key.setPropoties();
	}
	
	public void setPri_key(R_RSA_PRIVATE_KEY pri_key) {
		this.pri_key = pri_key;
	}
	public R_RSA_PUBLIC_KEY getPub_key() {
		return pub_key;
	}
	
	public void setPub_key() {
		int start = 10+24+24+24+24;
		byte[] tmp=new byte[2+128+128];
		for(int i=0; i<tmp.length; i++)
		{
			tmp[i] = contents[i+start];
		}
		this.pub_key.setContents(tmp);
		this.pub_key.setPropoties();
	}
	
	public void setPub_key(R_RSA_PUBLIC_KEY pub_key) {
		this.pub_key = pub_key;
	}
	public byte[] getContents() {
		return contents;
	}
	public void setContents(byte[] contents) {
		this.contents = contents;
	}

}
