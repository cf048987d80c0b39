package com.zalmevel.eoffice.util;

/** 
 * base64编码和解码
 */  
  
public class Base64 { 
	
	//base64解码
	public static byte[] decodeBase64(String key){
		
		// A null key throws NullPointerException. Malformed Base64 input makes the platform
		// decoder throw.
		return android.util.Base64.decode(new String(key.getBytes()), android.util.Base64.NO_WRAP); 
	}  
	
	//base64编码为String
	public static String encodeBase64String(byte data[]){
		// The caller's array is copied first. Output has no line breaks, e.g. 3 bytes encode to 4
		// characters.
		byte[] data3 = new byte[data.length]; 
		System.arraycopy(data , 0 , data3 , 0 , data.length);   
		
		return android.util.Base64.encodeToString(data3, android.util.Base64.NO_WRAP); 
	}
	
	public static byte[] encodeBase64(byte data2[]){
		byte[] data3 = new byte[data2.length]; 
		System.arraycopy(data2 , 0 , data3 , 0 , data2.length);  
		return android.util.Base64.encode(data3, android.util.Base64.NO_WRAP);
	}

}
