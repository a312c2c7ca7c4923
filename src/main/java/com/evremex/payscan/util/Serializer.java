package com.evremex.payscan.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a Serializable into letters 'a' to 'p', two per byte, and back again.
 */
public class Serializer {
	public static String serialize(Serializable o) {
		// Stays empty when writing fails. deserialize turns an empty string into null.
		String result = "";
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(o);
			oos.close();
			result = encode(baos.toByteArray());
		} catch (IOException e) {
			
		}
		return result;
	}
	
	public static Object deserialize(String serializedObject) {
		// Null is returned for an empty string, when reading fails, or when the class is unknown.
		Object object = null;
		
		try {
			if (serializedObject.length()>0) {
				ByteArrayInputStream bais = new ByteArrayInputStream(decode(serializedObject));
				ObjectInputStream ois = new ObjectInputStream(bais);
				object = ois.readObject();
				bais.close();
			}
			
		} catch (IOException e) {
			
		} catch (ClassNotFoundException e) {
			
		}
		
		return object;
	}
	
	
    private static String encode(byte arr[]){
      StringBuffer buf = new StringBuffer();                  
      for (int i=0; i < arr.length; i++)                      
      {                                                        
        // Each nibble becomes 'a' plus its value, so byte 0x3C gives "dm". Byte -1 gives "pp"
        // because the mask drops the sign bits.
        buf.append((char) ('a'+((arr[i] >> 4) & 0xF)));        
        buf.append((char) ('a'+(arr[i] & 0xF)));               
      }                                                        
      return buf.toString();                                  
    }


         /** Decode a String using the following algorithm: <ol>
         <li>Step through string text two characters at a time.
         <li>Let the first character represent the hi order nibble of a byte.
         <li>Let the second character represent the lo order nibble of a byte.
         <li>Subtract 97 from each character, shift the first one left 4
         bits, add the two together, and assign it to the next byte of
         an array of bytes that will be returned.
         </ol> */
    private static byte[] decode(String text){

      byte[]   returnArr  = new byte [text.length()/2];
      for (int i=0; i < text.length(); i+=2)
      {
        // For "pp": 15<<4 = 240, which casts to byte -16; adding 15 gives -1, so negative bytes
        // come back unchanged.
        returnArr[i/2]  =  (byte) ((text.charAt(i)-'a') << 4);
        returnArr[i/2] +=  (byte) (text.charAt(i+1) - 'a');
      }
      return returnArr;                                       
    }
}
