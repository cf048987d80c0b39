package com.zalmevel.eoffice.util;

/** 
 * base64编码和解码
 */  
  
public class Base64 { 
	
	//base64解码
	public static byte[] decodeBase64(String key){
		
		// A null key throws NullPointerException. Malformed Base64 input makes the platform
		// decoder throw.
		return android.util.Base64.decode(key, android.util.Base64.NO_WRAP); 
	}  
	
	//base64编码为String
	public static String encodeBase64String(byte data[]){
		// Output has no line breaks, e.g. 3 bytes encode to 4 characters.
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP); 
	}
	
	public static byte[] encodeBase64(byte data[]){
		return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
	}

}
