/*
 * Wraps a loaded key file in a process-wide singleton and offers 3DES-CBC encryption of packets,
 * PINs and files, an MD5-based MAC, and a signed file format. bisReadKey must run first: it loads
 * the key file into the shared tKeyFile and resolves node_seq (this node's entry) and ccb_seq (the
 * CCBNODE entry). Each packet, PIN, MAC and file operation checks node_seq before use. Each then
 * unwraps its working key (pkg, pin or mac) from the entry at node_seq with the file's master key
 * and liv_key, and applies it. File encryption puts an RSA-signed MD5 digest and an RSA-wrapped
 * random IV ahead of the ciphertext, and fileDecrypt parses them back and verifies them.
 */
package com.seltaza.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Random;

public class Nobis implements EBDiscription {
    /**
     * Last coded failure; only some error paths set it and nothing here resets it to EB_OK, so it
     * can outlive a later successful call.
     */
    private static int errorno=EB_OK;
    private static String lmk_ver = "05052801";

    private static String viv_key = "01234567";

	private static String lmk_key1="LMK_KEY1";


    private static String lmk_key2="LMK_KEY2";

    private static String lmk_key3 ="LMK_KEY3";

    /**
     * 24 bytes, three 8-byte blocks, the length of a three-key 3DES key; filled in place by
     * setLmkKey and passed to readKFile.
     */
    private static byte[] lmk_key = new byte [24];

    /**
     * IV used for 3DES-CBC in every operation except the file body, which uses a random IV
     * instead.
     */
    private static String liv_key = "01234567";

    private static String file_key ;

    private static String CCBNODE = "000000000";

    /**
     * Index of this node's entry in tKeyFile.getKey(); -1 until bisReadKey resolves it, and every
     * operation rejects -1 or an index past getNum()-1 with 30009.
     */
    private static int node_seq=-1;
    /**
     * Index of the CCBNODE entry, whose public key the file operations use; checked the same way
     * as node_seq, but only by the file paths.
     */
    private static int ccb_seq=-1;

    /**
     * Static, so it is shared by all callers; the constructor replaces it, which with the factory
     * happens once.
     */
    private static TBisKeyFile tKeyFile;
    private static Nobis mynob ;

    /**
     * Demo: loads the key file (first argument or a default path), prints the hex of a compressed,
     * encrypted sample string, then decrypts the hex given as the second argument. mynob1 is the
     * same instance as mynob, so it uses the key just loaded.
     */
    public static void main(String[] args) {
    	try{
    	 mynob = nobisFactory();
    	 mynob.bisReadKey(args.length > 0 ? args[0] : "D:\\test\\010104.dat");
         Nobis mynob1 = nobisFactory();
         // 加密
         String inputStr = "哈哈";
         String outputStr = args.length > 1 ? args[1] : "c0aea6189bf1915d730a064333ca63874be900db5a041a52";

         byte[] outputbyte = mynob1.bisPkgCompressEnc(inputStr);
         
         System.out.println(byte2hex(outputbyte));
         
         // 解密
         byte[] decbyte = HexString2bytes(outputStr);
         byte[] retbyte = mynob1.bisPkgDecompressDec(decbyte);
         System.out.println(byte2hex(retbyte));
    	}catch (BaseException e){
    		e.printStackTrace();
    	}
    }

    private Nobis() throws BaseException{
    	tKeyFile = new TBisKeyFile(); 
    }

    /**
     * Lazily creates the single instance on first call; later calls return it unchanged. There is
     * no locking, so two threads on the first call could each construct one.
     */
    public static Nobis nobisFactory() throws BaseException{
       if(mynob==null){
         mynob = new Nobis();
    	 return mynob;
       }  else
         return mynob;
    }


    /**
     * Builds lmk_key from three DES-CBC outputs under lmk_ver with IV viv_key, taking the first 8
     * bytes of each; changing lmk_ver, viv_key or the label strings changes the resulting key.
     */
    public static int setLmkKey() throws BaseException{
      byte[] key1 = null;
      byte[] key2 = null;
      byte[] key3 = null;
      try {
    	key1 = DesOp.encryptDESCBC(lmk_key1.getBytes(),
                                     lmk_ver.getBytes(), viv_key.getBytes());
        key2 = DesOp.encryptDESCBC(lmk_key2.getBytes(),
                                     lmk_ver.getBytes(), viv_key.getBytes());
        key3 = DesOp.encryptDESCBC(lmk_key1.getBytes(),
                                     lmk_ver.getBytes(), viv_key.getBytes());
      }
      catch (Exception ex) {
        throw new BaseException("30003");
      }
      // Block k of the result goes to lmk_key[8k..8k+7]; any failure above already threw 30003, so
      // key1..key3 are non-null here.
      for (int i = 0; i < 8; i++) {
        lmk_key[i] = key1[i];
        lmk_key[i + 8] = key2[i];
        lmk_key[i + 16] = key3[i];
      }
      return 0;
    }
    
    /**
     * Space-separated lowercase hex that stops at the first zero byte, returning what it has so
     * far. Example {0x1A,0x05,0x00,0x33}: "1a ", then "1a 05 ", then the 0x00 returns "1a 05 "
     * with its trailing space.
     */
    public static String byte2hexStr(byte [] b) 
    { 
       String hs=""; 
       String stmp=""; 
       
       for (int n=0;n<b.length;n++) 
       { 
        stmp=(Integer.toHexString(b[n] & 0XFF)); 
        if (stmp.length()==1) 
        { 
        	 if(stmp.equals("0")){
        		 return hs;
        	 }else{
        		 hs=hs+"0"+stmp; 
        	 }
        } 
        else 
        { 
         hs=hs+stmp; 
        } 
        if (n<b.length-1)  hs=hs+" "; 
       } 
       return hs; 
      } 
    

    /**
     * Lowercase two-digit hex per byte with no separators, e.g. {0x0F,0xA0} gives "0fa0"; an empty
     * array gives "".
     */
    public static String byte2hex(byte[] b) 
    { 
    	
       String hs=""; 
       String stmp=""; 
       
       for (int n=0;n<b.length;n++) 
       { 
        stmp=(Integer.toHexString(b[n] & 0XFF)); 
        if (stmp.length()==1) 
         hs=hs+"0"+stmp; 
        else 
         hs=hs+stmp; 
       } 
       
       return hs; 
      } 
    /**
     * Nobis处理密钥文件
     * @param filename 密钥文件
     * @return int
     * @throws BaseException
     */
    public int bisReadKey(String filename) throws BaseException{
    	tKeyFile.setFile_name(filename);
    	tKeyFile.setFileContent();
    	tKeyFile.readKFile(lmk_key,liv_key.getBytes());
    	
        if (tKeyFile.bisChkVersion(tKeyFile.getVersion()) != 0)
          return EB_VERSION;

        // A node name not found leaves -1 here, which later operations reject with 30009 rather
        // than this method failing.
        node_seq = tKeyFile.bisChkNode(tKeyFile.getNode());

        ccb_seq  = tKeyFile.bisChkNode(CCBNODE.getBytes());
        
        setLmkKey();

        return 0;
    }

    /**
     * Uses the platform default charset; the result is zero-padded to a multiple of 8 before
     * encryption, so bisPkgDecrypt is the matching call that strips the padding.
     */
    public byte[] bisPkgEncrypt(String inputStr) throws BaseException {

        return bisPkgEnc(inputStr.getBytes());
    }


    /**
     * Order: pad with add2M8, check node_seq, unwrap the package key with the master key, require
     * alg_pkg 2, then encrypt with liv_key as IV.
     */
    private byte[] bisPkgEnc(byte[] inputStr) throws BaseException{
        byte[] pkg_key = null;
        byte[] input = add2M8(inputStr);

        if (node_seq == -1 || node_seq > tKeyFile.getNum() - 1) {
        	errorno=EB_NODE;
            throw new BaseException("30009");
        }
        
        try {
          pkg_key = DesOp.decrypt3DESCBC(tKeyFile.getMk_key(), tKeyFile.getKey()[node_seq].getPkg_key(),
                                           liv_key.getBytes());
        }
        catch (Exception ex) {
          throw new BaseException("30003");
        }

        if (tKeyFile.getAlg_pkg() != 2) {
         errorno=EB_ALGERR;
        throw new BaseException("30006");
        }

        byte[] buf = null;
        try {
          buf = DesOp.encrypt3DESCBC(pkg_key, input, liv_key.getBytes());
        }
        catch (Exception ex) {
          throw new BaseException("30003");
        }
        return buf;
    }


    /**
     * Prefixes the compressed data with an 8-byte header: the uncompressed byte length as seven
     * right-aligned ASCII digits filled with '0', then a zero byte. Example: 6 bytes gives
     * "0000006" followed by 0x00. The whole is then padded and encrypted by bisPkgEnc.
     */
    public byte[] bisPkgCompressEnc(String inputStr) throws BaseException {
	int len = inputStr.getBytes().length ;
	byte[] lenbyte = new byte[8];

	for(int i=0; i<7; i++) {
		lenbyte[i] = (byte)'0';	
	}
	lenbyte[7] = 0;
	// Fits lengths of up to seven digits; a longer number would index below lenbyte[0].
	byte[] input_len = String.valueOf(len).getBytes();
	for(int i=0; i<input_len.length; i++){
		lenbyte[6-i] = input_len[input_len.length-1-i];
	}        
	byte []tmpbyte=null;
	try{
		tmpbyte = ZipManager.writeCompressObject(inputStr.getBytes()); 
	}catch (IOException ee){
		throw new BaseException("30013");
	}
	// Header plus compressed bytes; the zero padding to a multiple of 8 is added later by
	// bisPkgEnc.
	int finallen = tmpbyte.length+8;
	byte[] finalbyte = new byte[finallen];
	for(int i=0; i<8; i++) {
		finalbyte[i] = lenbyte[i];
	}
	for(int i=8; i<finallen; i++) {
		finalbyte[i] = tmpbyte[i-8];	
	}	
	return bisPkgEnc(finalbyte);
    }

    /**
     * Reverses bisPkgCompressEnc: decrypts, skips the 8-byte header and hands the rest to
     * readCompressObject. The zero padding from encryption stays on the tail of srcbyte, and a
     * decrypted result shorter than 8 bytes makes the array sizes fail.
     */
    public byte[] bisPkgDecompressDec(byte[] input) throws BaseException {
       byte[] tmpbyte = bisPkgDec(input);
        //1-7
       byte[] lenbyte=new byte[7];
        for(int i=0;i<7;i++){
              lenbyte[i] = tmpbyte[i];
        } 
        //8-n
        int len = tmpbyte.length-8;       
        byte[] srcbyte=new byte[len];
       	for(int i=0; i<len; i++){
       		srcbyte[i]=tmpbyte[i+8];
       	}       
         
       try{
         return ZipManager.readCompressObject(srcbyte);  
       }catch(IOException ee){
       		throw new BaseException("30014");
       }
        
    }


	//去除报文中消位的 
	public byte[] removeNullByte(byte[] input) {
          // Strips at most 8 trailing zero bytes, the most add2M8 adds. Example [41 42 00 00 00]
          // gives [41 42]. Data that itself ends in zero bytes loses them too, and input shorter
          // than 8 bytes that is all zeros runs the index below 0.
          int len =input.length;
          int reallen=len ;

          for(int i =0;i<8;i++){
	           if(input[len-1-i]==0) reallen--;
           	   else break;
          }
          byte[] srcbyte=new byte[reallen];

          for(int i=0;i<reallen;i++){
	          srcbyte[i]=input[i];
          }          
          return srcbyte;          
    }


    /**
     * Matching call for bisPkgEncrypt: decrypts, then removes the zero padding.
     */
    public byte[] bisPkgDecrypt(byte[] input) throws BaseException {
    	return removeNullByte(bisPkgDec(input)); 
     }

    /**
     * Same key steps as bisPkgEnc but without padding, so input must already be whole 8-byte
     * blocks as produced by encryption; an alg_pkg other than 2 throws 30006 without setting
     * errorno.
     */
    public byte[] bisPkgDec(byte[] input) throws BaseException{
        if (node_seq == -1 || node_seq > tKeyFile.getNum() - 1) {
          errorno=EB_NODE;
          throw new BaseException("30009");
        }

        byte[] pkg_key = null;

        try {
          pkg_key = DesOp.decrypt3DESCBC(tKeyFile.getMk_key(), tKeyFile.getKey()[node_seq].getPkg_key(),
                                           liv_key.getBytes());
        }
        catch (Exception ex) {
          throw new BaseException("30003");
        }


        if (tKeyFile.getAlg_pkg() != 2)
        throw new BaseException("30006");

        byte[] buf = null;
        try {
          buf = DesOp.decrypt3DESCBC(pkg_key, input, liv_key.getBytes());
        } catch (Exception ex) {
          throw new BaseException("30003");
        }
        return buf;
    }

    /**
     * Pads the PIN bytes with zeros to a multiple of 8, encrypts them under the pin key and
     * returns lowercase hex, so 1 to 8 input bytes give 16 hex characters.
     */
    public String bisPinEncrypt(String inputStr) throws BaseException {
        byte[] pin_key = null;
        byte[] input = add2M8(inputStr.getBytes());

        if (node_seq == -1 || node_seq > tKeyFile.getNum() - 1) {
          errorno=EB_NODE;
          throw new BaseException("30009");
        }

        try {
          pin_key = DesOp.decrypt3DESCBC(tKeyFile.getMk_key(), tKeyFile.getKey()[node_seq].getPin_key(),
                                           liv_key.getBytes());
        }
        catch (Exception ex) {
          throw new BaseException("30003");
        }

        if (tKeyFile.getAlg_pin() != 2) {
          errorno=EB_ALGERR;
          throw new BaseException("30006");
        }

        byte[] buf = null;
        try {
          buf = DesOp.encrypt3DESCBC(pin_key, input, liv_key.getBytes());
        } catch (Exception ex) {
          throw new BaseException("30003");
        }
        return byte2hex(buf);
    }


    public String bisPinDecrypt(String input) throws BaseException {

		// Decrypts, strips padding, then goes bytes to hex and back to build a String with the
		// platform default charset.
		return HexString2String(byte2hex(removeNullByte(bisPinDec(input))));
    }


    /**
     * Takes hex text, as bisPinEncrypt returns it; the key unwrapping and alg_pin check run before
     * the hex is parsed.
     */
    public byte[] bisPinDec(String input) throws BaseException {
        byte[] pin_key = null;

        if (node_seq == -1 || node_seq > tKeyFile.getNum() - 1) {
          errorno=EB_NODE;
          throw new BaseException("30009");
        }

        try {
          pin_key = DesOp.decrypt3DESCBC(tKeyFile.getMk_key(), tKeyFile.getKey()[node_seq].getPin_key(),
                                           liv_key.getBytes());
        }
        catch (Exception ex) {
          throw new BaseException("30003");
        }

        if (tKeyFile.getAlg_pin() != 2) {
          errorno=EB_ALGERR;
          throw new BaseException("30006");
        }

        byte[] binput = HexString2bytes(input);

        byte[] buf = null;
        try {
          buf = DesOp.decrypt3DESCBC(pin_key, binput, liv_key.getBytes());
        } catch (Exception ex) {
          throw new BaseException("30003");
        }
        return buf;
    }





    /**
     * bisMacGen
     *
     * @param input String
     * @return String
     */
    public String bisMacGen(String input) throws BaseException{
        byte [] mac_key = null;


        if (node_seq == -1 || node_seq > tKeyFile.getNum() - 1) {
          errorno=EB_NODE;
          throw new BaseException("30009");
        }
        try {
          mac_key = DesOp.decrypt3DESCBC(tKeyFile.getMk_key(), tKeyFile.getKey()[node_seq].getMac_key(),
                                           liv_key.getBytes());
        } catch (Exception ex) {
          throw new BaseException("30003");
        }

	if (tKeyFile.getAlg_mac() != 2){
          errorno=EB_ALGERR;
	  throw new BaseException("30006");
        }

        byte[] md5mac = null;
        try {
	  md5mac = DesOp.md5(input.getBytes());
        }catch (Exception ex) {
          throw new BaseException("30010");
        }


        byte[] des3mac= null;
        try{
          des3mac = DesOp.encrypt3DESCBC(mac_key,md5mac,liv_key.getBytes());
        }catch (Exception ex){	
          throw new BaseException("30003");	
        }


        byte[] finalmac=new byte[8];
        for(int i=0;i<8;i++){
        	finalmac[i]=des3mac[i];
        }
        return byte2hex(finalmac);
    }



    /**
     * bisMacChk
     *
     * @param input String
     * @param mac String
     * @return int
     */
    public int bisMacChk(String input, String mac) throws BaseException {
        // Exact, case-sensitive string compare, so the caller's MAC must be lowercase hex as
        // byte2hex writes it; 0 means match and -1 mismatch.
        String mactmp = bisMacGen(input);

        if (mactmp.equals(mac))
          return 0;
        else
          return -1;
    }



    /**
     * bisFileEncrypt
     *
     * @param in_file String
     * @param out_file String
     * @return int
     */
    public int bisFileEncrypt(String in_file, String out_file) throws BaseException{
	// Reads the whole input file and passes it unpadded; fileEnc pads it and records the original
	// length.
	byte[] fileContentb = getFileContent(in_file); 
	return fileEnc(fileContentb, out_file);
	
    }


    /**
     * Writes the signed file: random 8-byte IV, MD5 of the plain content signed with this node's
     * RSA private key, IV encrypted with the CCBNODE entry's public key, and content encrypted
     * with the package key under that IV. Requires alg_sig 0 and alg_pkg 2; a failed check throws
     * before the output file is opened.
     */
    private int fileEnc(byte[] fileContentb, String out_file) throws BaseException{
        byte[] pkg_key = null;

        int filelength = fileContentb.length;

        byte[] fileContent = add2M8(fileContentb);



        /*1. Check the node indexes*/


        if (node_seq == -1 || node_seq > tKeyFile.getNum() - 1) {
         errorno=EB_NODE;
         throw new BaseException("30009");
        }

        if (ccb_seq == -1 || ccb_seq > tKeyFile.getNum() - 1) {
         errorno=EB_NODE;
         throw new BaseException("30009");
        }

        /*2. Decrypt Pkg_key*/
        try {
          pkg_key = DesOp.decrypt3DESCBC(tKeyFile.getMk_key(),
                                           tKeyFile.getKey()[node_seq].getPkg_key(),
                                           liv_key.getBytes());
        } catch (Exception ex) {
          throw new BaseException("30003");
        }


        /*read Private Key From Key File*/
        byte[] pri_key = getPartPriContent(node_seq);
        // getPartPriContent returns the stored key bytes with everything after the first two
        // decrypted under the master key; the R_RSA_* objects then parse modulus and exponent from
        // them.
        R_RSA_PRIVATE_KEY rsaPriKey = new R_RSA_PRIVATE_KEY();
        rsaPriKey.setContents(pri_key);
        rsaPriKey.setPropoties();



        /*read publicKey from Key File*/
        byte[] pub_key = getPartPubContent(ccb_seq);
        R_RSA_PUBLIC_KEY rsaPubKey = new R_RSA_PUBLIC_KEY();
        rsaPubKey.setContents(pub_key);
        rsaPubKey.setPropoties();


        if (tKeyFile.getAlg_sig() != 0) {
            errorno=EB_ALGERR;
         throw new BaseException("30006");
        }

        byte[] signdata=new byte[24];
        byte[] randata=new byte[8];
        byte[] macdata=new byte[16];

        /* random IV for the file content, sent RSA-encrypted */
        Random ran=new SecureRandom();
        ran.nextBytes(randata);

        // These copies fill signdata, which nothing below reads; the sign field written out is the
        // RSA result, not this buffer.
        for(int i=0;i<8;i++){
        	signdata[i]=randata[i];
        }
	/*Digest file content with MD5*/
	try{
	     // Digest of the original unpadded content; fileDecrypt recomputes it over the content cut
	     // back to file_len and compares.
	     macdata = DesOp.md5(fileContentb);
        }catch (Exception ex) {
          throw new BaseException("30003");
        }
        for(int i=0;i<16;i++){
        	signdata[i]=macdata[i];
        }


        /*create RSA public key*/
        int rsapmlen = rsaPubKey.getModulus().length+1;
        // Prepends a zero byte to the modulus before it goes to RsaOp; if it is read as a
        // big-endian two's-complement number, the zero keeps it positive when the top bit of the
        // first byte is set.
        byte[] rsaPubMod = new byte[rsapmlen];
        rsaPubMod[0] = 0;

        for(int i=1; i<rsapmlen; i++) {
          rsaPubMod[i] = rsaPubKey.getModulus()[i-1];
        }


        /*create RSA private key*/
        int rsaprmlen = rsaPriKey.getModulus().length+1;
        byte[] rsaPriMod = new byte[rsaprmlen];
        rsaPriMod[0] = 0;

        for(int i=1; i<rsaprmlen; i++) {
          rsaPriMod[i] = rsaPriKey.getModulus()[i-1];
        }

        byte[] sign = null;
        byte[] enc_sign = null;

        try {
          RSAPublicKey recoveryPubKey = RsaOp.generateRSAPublicKey(rsaPubMod,
              rsaPubKey.getExponent());

          RSAPrivateKey recoveryPriKey = RsaOp.generateRSAPrivateKey(rsaPriMod,
              rsaPriKey.getExponent());

          /*Generate the signature*/
          sign = RsaOp.encrypt(recoveryPriKey, macdata);

          /*encrypt random*/
          enc_sign = RsaOp.encrypt(recoveryPubKey, randata);
        }catch(Exception ex)  {
          throw new BaseException("30005");
        }


        // Header is 16+8+8+15 = 47 bytes; the 8+1 extra is slack for the zero-padded ciphertext,
        // and the buffer is cut back to crrPoint at the end.
        int outfilelength = 16 + 8 + 8 + 15 + sign.length + enc_sign.length +
        filelength + 8 + 1;

        byte[] outfileContent = new byte[outfilelength];

        // Pre-filling with '0' makes each length field read as left-zero-filled ASCII digits once
        // the digits are written right-aligned below.
        for (int i = 0; i < outfilelength; i++) {
          outfileContent[i] = (byte) '0';
        }

        //////建立输出文件

        //struct Outfile
        //{
        // (1)密钥版本号 16Byte
        // (2)Sin_data密文长度 8Byte
        // (3)Enc_sign密文长度 8Byte
        // (4)文件长度         15Byte
        // (5)Sin_data密文     sign.length
        // (6)Enc_sign密文     enc_sign.length
        // (7)cip_data密文     fileContent.length
        //}

	int crrPoint = 0;
	//1-16 version
        for (int i = 0; i < 16; i++) {
          outfileContent[i] =tKeyFile.getVersion()[i];
        }
	crrPoint += 16;

	//17-24 sign_len
	byte[] sign_len=String.valueOf(sign.length).getBytes();
        for(int i=0; i<sign_len.length; i++){
                // Right-aligns the digits in the 8-byte field, e.g. a sign length of 128 leaves
                // bytes 16..23 as "00000128".
                outfileContent[7-i+crrPoint] = sign_len[sign_len.length-1-i];
        }
	crrPoint += 8;
	//25-32 enc_len
	byte[] enc_sign_len=String.valueOf(enc_sign.length).getBytes();
        for(int i=0; i<enc_sign_len.length; i++){
                outfileContent[7-i+crrPoint] = enc_sign_len[enc_sign_len.length-1-i];
        }
	crrPoint += 8;
	//33-47 file_len
	byte[] file_len=String.valueOf(filelength).getBytes();
        // The 15-byte field holds the unpadded content length, e.g. 1000 becomes
        // "000000000001000"; fileDecrypt uses it to cut the decrypted padding off.
        for(int i=0; i<file_len.length; i++){
                outfileContent[14-i+crrPoint] = file_len[file_len.length-1-i];
        }
	crrPoint += 15;

        //48-xxx sign
        for (int i = 0; i < sign.length; i++) {
          outfileContent[i + crrPoint] = sign[i];
        }
	crrPoint+=sign.length;

        //xxx-yyy enc_sign
        for (int i = 0; i < enc_sign.length; i++) {
          outfileContent[i+crrPoint] = enc_sign[i];
        }
	crrPoint+=enc_sign.length;

        if (tKeyFile.getAlg_pkg() != 2) {
            errorno=EB_ALGERR;
         throw new BaseException("30006");
      }

        /*Encrypt file content*/
        byte[] encfileContent = null;

        try {
          // The random bytes serve as the CBC IV here instead of liv_key, so the receiver must
          // recover them from enc_sign before decrypting.
          encfileContent = DesOp.encrypt3DESCBC(pkg_key, fileContent, randata);
        }
        catch (Exception ex) {
          throw new BaseException("30003");
        }

        for (int i = 0; i < encfileContent.length; i++) {
          outfileContent[i +crrPoint] = encfileContent[i];
        }
	crrPoint+=encfileContent.length;

	// Keeps only the bytes actually written, dropping the unused slack.
	byte [] finaloutfile = new byte[crrPoint];
        for (int i = 0; i < crrPoint; i++) {
          finaloutfile[i] = outfileContent[i];
        }

	//写文件
        try (FileOutputStream fos = new FileOutputStream(out_file)) {
                fos.write(finaloutfile);
        }
        catch (IOException ex2) {
         throw new BaseException("30001");
        }
        return 0;
    }

    /**
     * bisFileDecrypt
     *
     * @param in_file String
     * @param out_file String
     * @return int
     */
    public int bisFileDecrypt(String in_file, String out_file) throws BaseException{
        // Throws 30001 when the decrypted content is null or the output file cannot be written;
        // otherwise writes it whole and returns 0.
        byte[] des3_buf = fileDecrypt(in_file);

    /* Create the File*/
     if (des3_buf == null)
       throw new BaseException("30001");
    
   try (FileOutputStream fos = new FileOutputStream(out_file)) {
          fos.write(des3_buf);
    }
    catch (IOException ex2) {
       throw new BaseException("30001");
    }

    return 0;

    }

    /**
     * Parses the layout written by fileEnc: checks the 16-byte version, reads the three ASCII
     * length fields via toInteger, splits out sign and enc_sign, recovers the MD5 and IV with RSA,
     * decrypts the padded body and checks the digest.
     */
    private byte[] fileDecrypt(String in_file) throws BaseException{
        byte[] pkg_key = null;

        if (node_seq == -1 || node_seq > tKeyFile.getNum() - 1) {
          errorno=EB_NODE;
          throw new BaseException("30009");
        }

        if (ccb_seq == -1 || ccb_seq > tKeyFile.getNum() - 1) {
          errorno=EB_NODE;
          throw new BaseException("30009");
        }

        try {
          pkg_key = DesOp.decrypt3DESCBC(tKeyFile.getMk_key(),
                                           tKeyFile.getKey()[node_seq].getPkg_key(),
                                           liv_key.getBytes());
        }
        catch (Exception ex) {
          throw new BaseException("30003");
        }

	if(tKeyFile.getAlg_sig() != 0){
		errorno=EB_ALGERR;
		throw new BaseException("30006");
	};

    ///////////struct Infile
    //(1)密钥版本号 16Byte
    //(2)Sin_data密文长度 8Byte
    //(3)Enc_sign密文长度 8Byte
    //(4)文件长度         15Byte
    //(5)Sin_data密文     sign.length
    //(6)Enc_sign密文     enc_sign.length
    //(7)cip_data密文     fileContent.length
    //}
        byte[] fileContent0 = getFileContent(in_file); 
       	// Zero-pads the read bytes to a multiple of 8; the header reads below still assume at
       	// least 47 bytes of input.
       	byte[] fileContent = add2M8(fileContent0);
    	int currPoint=0;
    	
    	byte[] ver = new byte[16];
        
        for(int i=0; i<16; i++) {
                  ver[i] = fileContent[i]; 
        }
        currPoint += 16;//  offset=16;
      
      //检查版本号
      if (tKeyFile.bisChkVersion(ver) != 0){
	  errorno=EB_VERSION;
         // Here a version mismatch throws 30002, while bisReadKey returns EB_VERSION instead.
         throw new BaseException("30002");
      }
    	
    	
    	byte[] tmp_buf = new byte[8];
    	 
    	for(int i=0; i<8; i++) {
                  tmp_buf[i] = fileContent[i+currPoint]; 
        }
        currPoint += 8;// offset = 24
        int sign_len = tKeyFile.toInteger(tmp_buf);
        for(int i=0; i<8; i++) {
                  tmp_buf[i] = fileContent[i+currPoint]; 
        }
        currPoint +=8;// offset =32
        int enc_sign_len = tKeyFile.toInteger(tmp_buf);
        
	byte[] tmp_file_len = new byte[15];
        for(int i=0; i<15; i++) {
                  tmp_file_len[i] = fileContent[i+currPoint];
        }
        currPoint +=15;// offset =47
        int file_len = tKeyFile.toInteger(tmp_file_len);
        
        ///////////////////check the limit of input bytes/////////////////////////
	if(fileContent.length < 
		(currPoint+sign_len+enc_sign_len+file_len) ){
	   		errorno = EB_FILE;
	   		throw new BaseException("30001");
	        
        }	    

	byte[] sign = new byte[sign_len];
        for(int i=0; i<sign_len; i++) {
                  sign[i] = fileContent[i+currPoint];
        }
        currPoint += sign_len;

        byte[] enc_sign = new byte[enc_sign_len];
        for(int i=0; i<enc_sign_len; i++) {
                  enc_sign[i] = fileContent[i+currPoint]; 
        }
        currPoint += enc_sign_len;


       /*read Private Key From Key File*/
       byte[] pri_key = getPartPriContent(node_seq);

       R_RSA_PRIVATE_KEY rsaPriKey = new R_RSA_PRIVATE_KEY();
       rsaPriKey.setContents(pri_key);
       rsaPriKey.setPropoties();



        /*read Order Team publicKey from Key File*/
       byte[] pub_key_content = getPartPubContent(ccb_seq);

       R_RSA_PUBLIC_KEY rsaPubKey = new R_RSA_PUBLIC_KEY();
       rsaPubKey.setContents(pub_key_content);
       rsaPubKey.setPropoties();


    	/*create RSA public key*/
        int rsapmlen = rsaPubKey.getModulus().length+1;
        byte[] rsaPubMod = new byte[rsapmlen];
        rsaPubMod[0] = 0;

        for(int i=1; i<rsapmlen; i++) {
          rsaPubMod[i] = rsaPubKey.getModulus()[i-1];
        }


        /*create RSA private key*/
        int rsaprmlen = rsaPriKey.getModulus().length+1;
        byte[] rsaPriMod = new byte[rsaprmlen];
        rsaPriMod[0] = 0;

        for(int i=1; i<rsaprmlen; i++) {
          rsaPriMod[i] = rsaPriKey.getModulus()[i-1];
        }

        byte[] signdec = null;
        byte[] enc_signdec = null;

        try {
          RSAPublicKey recoveryPubKey = RsaOp.generateRSAPublicKey(rsaPubMod,
              rsaPubKey.getExponent());

          RSAPrivateKey recoveryPriKey = RsaOp.generateRSAPrivateKey(rsaPriMod,
              rsaPriKey.getExponent());

          /*decrypt signature*/
          signdec = RsaOp.decrypt(recoveryPubKey, sign);

          /*decrypt random*/
          enc_signdec = RsaOp.decrypt(recoveryPriKey, enc_sign);
        } catch (Exception ex) {
          throw new BaseException("30005");
        }

        // Rounds the content length up to whole 8-byte blocks to match the padded ciphertext, e.g.
        // 1001 becomes 1008 while 1000 stays 1000.
        int fileM8_len = (file_len % 8 == 0 ? file_len : file_len+8-file_len%8);
        byte[] decfile = new byte[fileM8_len];

        if (tKeyFile.getAlg_pkg() != 2) {
            errorno=EB_ALGERR;
         throw new BaseException("30006");
        }

        /*split the contentdata out*/
        for (int i = 0; i < fileM8_len; i++) {
          decfile[i] = fileContent[i+currPoint];
        }
        currPoint +=  fileM8_len;

        byte[] des3_bufM8 = null;
        try {
          des3_bufM8 = DesOp.decrypt3DESCBC(pkg_key, decfile, enc_signdec);
        }
        catch (Exception ex) {
          throw new BaseException("30003");
        }            

        // Cut back to the recorded length so the zero padding added before encryption is dropped
        // before hashing.
        byte[] des3_buf = new byte[file_len];

        for (int i = 0; i < file_len; i++) {
                des3_buf[i] = des3_bufM8[i];
        }

	if(tKeyFile.getAlg_mac() != 2){
		errorno=EB_ALGERR;
		throw new BaseException("30006");
        }
        
	byte[] sign_data1;
        try {
               sign_data1 = DesOp.md5(des3_buf);
        }catch (Exception ex) {
          throw new BaseException("30010");
        }
       // Compares the digests as hex strings; a mismatch means wrong keys, a wrong IV or altered
       // content, and throws 30012.
       if(!byte2hex(sign_data1).equals(byte2hex(signdec)))   {
	 errorno=EB_MACCHK; 
       	 throw new BaseException("30012");
       }
	return des3_buf;
    }

    /**
     * Gzips the input into a temporary file, reads it back whole, deletes it in every case once
     * the read is done, then encrypts the bytes through the same path as bisFileEncrypt.
     */
    public int bisFzipEncrypt(String in_file, String out_file) throws BaseException {
      File zipout = null;
      try{
      	zipout = File.createTempFile("adteczipfile", null);
      	ZipManager.writeGZip(in_file, zipout);
      }catch (IOException ee){
      	if (zipout != null) zipout.delete();
      	throw new BaseException("30013");      
      }     
       int newLen = (int) zipout.length();
       byte[] bytes = new byte[newLen];
       try (FileInputStream fileInputStream = new FileInputStream(zipout)) {
        int r = fileInputStream.read(bytes);
        // A single read must fill the buffer; a short read counts as failure and becomes 30001.
        if (r != newLen) {
        	throw new IOException("读取文件不正确");
      	}
       }catch (Exception e){
       	throw new BaseException("30001");
       }finally{
       	zipout.delete();
       }	
       return fileEnc(bytes, out_file);
    }

    public  int bisFunzipDecrypt(String in_file, String out_file) throws BaseException {
		
    	// Decrypts and verifies first, so a bad digest throws before anything is unzipped to
    	// out_file.
    	byte[] infilebyte = fileDecrypt(in_file);      
    	try{
          	ZipManager.readGZip(infilebyte, out_file);
          	System.out.println("unzip"+in_file);
	 }catch(IOException ee){
		throw new BaseException("30014");
	}
	return 0;
    }

    /**
     * Works on a clone, so the entry inside tKeyFile keeps its encrypted bytes. The first two
     * bytes are kept as they are and the rest is decrypted with the master key and liv_key, which
     * assumes the decrypted result is at least as long as the encrypted part.
     */
    public byte[] getPartPriContent(int node_seq) throws BaseException{
        byte[] pri_key = tKeyFile.getKey()[node_seq].getPri_key().getContents().clone();

       byte[] pri_key_without_bits = new byte [pri_key.length - 2];

       for(int i =0; i<pri_key.length-2; i ++) {
        pri_key_without_bits[i] = pri_key[i+2];
       }

       byte[] pri_key_dec = null;

       try {
          pri_key_dec = DesOp.decrypt3DESCBC(tKeyFile.getMk_key(),
                                           pri_key_without_bits, liv_key.getBytes());
       } catch (Exception ex) {
          throw new BaseException("30003");
       }

       for(int i =0; i<pri_key.length-2; i++) {
         pri_key[i+2] = pri_key_dec[i];
       }

       return pri_key;
    }

    /**
     * Same two-byte-prefix handling as getPartPriContent, applied to the public key of the given
     * entry.
     */
    public byte[] getPartPubContent(int ccb_seq) throws BaseException{
        byte[] pub_key = tKeyFile.getKey()[ccb_seq].getPub_key().getContents().clone();



       byte[] pub_key_without_bits = new byte [pub_key.length - 2];

       for(int i =0; i<pub_key.length-2; i ++) {
        pub_key_without_bits[i] = pub_key[i+2];
       }

       byte[] pub_key_dec = null;


       try {
         pub_key_dec = DesOp.decrypt3DESCBC(tKeyFile.getMk_key(),
                                           pub_key_without_bits, liv_key.getBytes());

       } catch (Exception ex) {
          throw new BaseException("30003");
       }

       for(int i =0; i<pub_key.length-2; i++) {
         pub_key[i+2] = pub_key_dec[i];
       }

       return pub_key;
    }

    /**
     * Reads the whole file into memory; the length is cast to int, and any failure, including a
     * missing file or a short single read, becomes 30001.
     */
    public byte[] getFileContent(String in_file) throws BaseException{
		  File tempFile = new File(in_file);
         int newLen = (int) tempFile.length();
         byte[] bytes = new byte[newLen];
           try (FileInputStream fileInputStream = new FileInputStream(tempFile)) {
                 int r = fileInputStream.read(bytes);
              if (r != newLen) {
              	   throw new IOException("读取文件不正确");
                 }
           }catch (Exception e){
                 throw new BaseException("30001");
           }
  
          
	
	return bytes;

   }

    /**
     * Zero-pads to the next multiple of 8, e.g. 13 bytes become 16; lengths already a multiple of
     * 8, including 0, are returned as an unpadded copy.
     */
    public byte[] add2M8(byte[] input){
	    int len = input.length;
	    int newlen = (len % 8 == 0 ? len : len+8-len%8);

	    byte[] mb = new byte[newlen];
	    for(int i=0; i<len; i++) {
	      mb[i] = input[i];
	    }
	    return mb;
    }

    /**
     * Turns two ASCII hex digits into one byte: the first gives the high nibble, the second is
     * XORed in as the low nibble, e.g. '3','a' gives 0x3a. Either case is accepted, and a non-hex
     * character throws NumberFormatException from Byte.decode.
     */
    public static byte uniteBytes(byte src0, byte src1) {
    	byte _b0 = Byte.decode("0x" + new String(new byte[]{src0})).byteValue();
    	_b0 = (byte)(_b0 << 4);
    	byte _b1 = Byte.decode("0x" + new String(new byte[]{src1})).byteValue();
    	byte ret = (byte)(_b0 ^ _b1);
    	return ret;
    }
    
   /**
    * Decodes hex pairs into bytes and builds a String with the default charset; an odd final
    * character is ignored.
    */
   public String HexString2String(String src)
      {
          byte[] ret = new byte[src.length() / 2];
          byte[] tmp = src.getBytes();
          for (int i = 0; i < (src.length() / 2); i++)
          {
              ret[i] = uniteBytes(tmp[(i * 2)], tmp[(i * 2 + 1)]);
          }
          String str = new String(ret);
          return str;
      }
   
    /**
     * Same pairing as HexString2String but returns the raw bytes; odd-length input drops its last
     * character.
     */
    public static byte[] HexString2bytes(String src)
   {
       byte[] ret = new byte[src.length() / 2];
       byte[] tmp = src.getBytes();
       for (int i = 0; i < (src.length() / 2); i++)
       {
           ret[i] = uniteBytes(tmp[i * 2], tmp[i * 2 + 1]);
       }
       return ret;
   }

    /**
     * Returns the shared array itself, so a caller writing into it changes the key this class
     * uses.
     */
    public static byte[]  getLmk_key(){
    	return lmk_key;
    }
    
    public static String getLiv_key(){
    	return liv_key;
    }

    /**
     * Takes effect on the next operation, since each call reads liv_key afresh; data encrypted
     * under the old IV then needs the old value to decrypt.
     */
    public static void setLiv_key(String liv_key_new){
    	liv_key = liv_key_new;
    }

    public static String getViv_key(){
    	return viv_key;
    }

    public static void setViv_key(String viv_key_new)    {
		viv_key = viv_key_new;    	
    }

    public static String getLmk_ver(){
    	return lmk_ver;    	
    }
 
    public static void setLmk_ver(String lmk_ver_new)    {
    	lmk_ver = lmk_ver_new; 
    }

    
    public static String getCCBNODE(){
    	return CCBNODE;    	
    }
 
    /**
     * Only affects ccb_seq when bisReadKey next runs.
     */
    public static void setCCBNODE(String ccbnode)    {
    	CCBNODE = ccbnode; 
    }    
    
    /**
     * Reflects the most recent coded failure, not the outcome of the last call, since successes
     * never clear it.
     */
    public static int GetErrNo(){
    return errorno;    	
    }
}
