/*
 * Static wrappers that forward a string and seed bytes unchanged to AES256Cipher's AES_Encode and
 * AES_Decode. They return the result as is and let any of the declared checked exceptions
 * propagate to the caller.
 */
package com.zennolor.avc.diga.digaplayer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class DimoraDataCipher {

	//暗号化
    public static String encodeData(String src,byte[] seed) throws UnsupportedEncodingException, NoSuchAlgorithmException, IOException, InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException{
    	
    	// Output from here is meant to be read back by decodeData with the same seed bytes.
    	return AES256Cipher.AES_Encode(src, seed);
    }

    
    //復号化
    public static String decodeData(String src,byte[] seed) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException{

    	// There is no fallback: any failure inside AES_Decode reaches the caller as one of the
    	// declared exceptions.
    	return AES256Cipher.AES_Decode(src,seed);
    }
    
   
   
}
