/*
 * Produces the permission token the protocol classes send: an HMAC-SHA1 over the default-charset
 * bytes of param, using a fixed class-wide key, written out as lowercase hex. The 20-byte MAC
 * becomes 40 characters. If the algorithm is unavailable or the key is rejected, it returns null.
 */
package com.solmera.liveCamera.protocol;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>功能:计算permition</p>
 */
public class HMACSHA1 {
	
	private static byte[] key = "HMAC_KEY_PLACEHOLDER".getBytes();
	
	public static String computePermition(String param) {
		
		try {
			Mac mac = Mac.getInstance("HMACSHA1");
			SecretKeySpec secretK = new SecretKeySpec(key, "HMACSHA1");
			mac.init(secretK);
			mac.update(param.getBytes());
			byte[] result = mac.doFinal();
			return byte2HexStr(result);
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (InvalidKeyException e) {
			return null;
		}
    }  
    
    public static String byte2HexStr(byte[] parms) {
    	
    	StringBuilder stringBuilder = new StringBuilder();
    	char[] hexArray = "0123456789abcdef".toCharArray();
    	for (int j = 0; j < parms.length; j++) {
    		// Masking before shifting keeps negative bytes in range: 0xA7 (-89) gives (0xA0>>4)=10
    		// 'a', then 0x07=7 '7', so "a7".
    		int v = (parms[j] & 0xf0) >> 4;
    		stringBuilder.append(hexArray[v]);
    		v = parms[j] & 0x0f;
    		stringBuilder.append(hexArray[v]);
    	}
    	return stringBuilder.toString();
    }
}
