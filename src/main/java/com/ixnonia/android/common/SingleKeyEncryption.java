package com.ixnonia.android.common;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

public class SingleKeyEncryption implements Serializable, Encryption {

	private static SingleKeyEncryption singleKeyEncryption = null;
	private static final String algo = "DES/ECB/PKCS5Padding";
	private static final String TAG = "SingleKeyEncryption";
	/**
	 * Read only by createKey, so initialize must run before the first instance is built on a
	 * device with no stored key file.
	 */
	private static String key;
	
	private byte[] keyBytes;
	/**
	 * Transient, so it is left out when the instance is serialized, while keyBytes is kept.
	 */
	private transient Context context;
	
	private SingleKeyEncryption(){
		
		context = CommonUtilsApplication.getContext();		
		retrieveKey();
	}

	private SingleKeyEncryption(Context context){
		
		this.context = context;		
		retrieveKey();
	}

	public static SingleKeyEncryption getInstance(){
		
		// The first call fixes the instance, and a context passed to a later call is ignored.
		if (singleKeyEncryption == null){
			
			singleKeyEncryption = new SingleKeyEncryption();
		}
		
		return singleKeyEncryption;
	}

    public static SingleKeyEncryption getInstance(Context context){
		
		if (singleKeyEncryption == null){
			
			singleKeyEncryption = new SingleKeyEncryption(context);
		}
		
		return singleKeyEncryption;
	}

    public static void initialize(String key){
    	
    	SingleKeyEncryption.key = key;
    }
    
    @Override
	public FileModel encrypt(FileModel file) throws IOException{
		
		try{
			// algo.split("/")[0] yields "DES", the algorithm name SecretKeySpec needs.
			SecretKeySpec scrt = new SecretKeySpec(keyBytes, algo.split("/")[0]);
			Cipher encryptCipher = Cipher.getInstance(algo);
			encryptCipher.init(Cipher.ENCRYPT_MODE, scrt);

			file.setInputStream(new CipherInputStream(file.getInputStream(), encryptCipher));
            // Only encrypt adds the ".enc" suffix. decrypt leaves the name unchanged.
            file.setFullPathName(file.getFullPathName() + ".enc");
            
		} catch (Exception e) {
			Log.e(TAG, "", e);
			throw new IOException(e);
		}
		
		return file;
	}
		
    @Override
	public FileModel decrypt(FileModel file){
		
    	Log.i(TAG, "encryption started");
    	
		try{
			SecretKeySpec scrt = new SecretKeySpec(keyBytes, algo.split("/")[0]);
			Cipher encryptCipher = Cipher.getInstance(algo);
			encryptCipher.init(Cipher.DECRYPT_MODE, scrt);
			
			file.setInputStream(new CipherInputStream(file.getInputStream(), encryptCipher));
		} catch (Exception e) {
			// A failure is only logged, and the file comes back with its original stream.
			Log.e(TAG, "", e);
		}
		
		return file;
	}
	    	
	protected void retrieveKey(){
		
		File file = new File(context.getFilesDir(), "securitymanager");
		String key = readContents(file);

		if (Utils.isNullOrEmpty(key)){
			
			key = createKey();
			
			if (storeKey(key, file)){
		
				keyBytes = obfuscate(key);
			}
			
		} else {
			
			keyBytes = obfuscate(key);
		}
	}
	
	protected boolean storeKey(String key, File file) {

		boolean keyStored = false;
		FileWriter writer = null;
		
		try {
			writer = new FileWriter(file);
			writer.write(key);
			
			keyStored = true;
			
		} catch (IOException e) {
			Log.e(TAG, "", e);
			
		} finally {

			if (writer != null) {
				try {
					writer.close();
					
				} catch (IOException e) {
					Log.e(TAG, "", e);
				}
			}
		}
		
		return keyStored;
	}

	protected String readContents(File file){

	    BufferedReader reader = null;
	    String key = "";
	    
	    try {
	        reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
	    
	        StringBuilder text = new StringBuilder();
	        
	        String line;
	        
	        while ((line = reader.readLine()) != null) {
	        	
	            // Lines are joined without separators. A missing file makes this return the empty
	            // string, which sends retrieveKey down the createKey path.
	            text.append(line);
	        }
	        
	        key = text.toString();
	        
	    } catch (IOException e) {
	        Log.e(TAG, "", e);
	        
	    } finally {
	    	
	    	if (reader != null){
	    		try {
					reader.close();
					
				} catch (IOException e) {
					Log.e(TAG, "", e);
				}
	    	}
	    }
	    
	    return key;
	}
	
	protected String createKey(){
		
		return key;
	}
	
	protected byte[] obfuscate(String key){
		
		int num1, num2, num3, num4, num5;

		num1 = 0;
		
		for (int i = 0; i < key.length(); i++){
			
			// This computes num1 = c + 31*num1 over every character, wrapping on int overflow.
			num1 = key.charAt(i) + ((num1 << 5) - num1);
		}

		num2 = 0;
		
		for (int i = 0; i < key.length(); i++){
			
			if (i % 2 == 0){
				
				// Only even positions count, and each step keeps only the bits of the previous
				// value that mask 47 selects.
				num2 = key.charAt(i) + (num2 & 47);
			}
		}
		
		num3 = 0;
		
		for (int i = 0; i < key.length(); i++){
			
			num3 = key.charAt(i) + (num3 >>> 4);
		}

		num4 = 0;
		
		for (int i = 0; i < key.length(); i++){

			if (i % 2 == 0){
				
				// Uses the final num2 rather than its own earlier value, so only the last
				// even-index character changes the result.
				num4 = key.charAt(i) + (~num2 | 6);
			}
		}

		num5 = 0;
		
		for (int i = 0; i < key.length(); i++){

			if (i % 2 == 0){
				
				// OR-ing values that don't change gives the same num5 however many times this
				// runs. For an empty key it stays 0.
				num5 = num5 | num4 | num3 | num2;
			}
		}
		
		// For key "ab": num1 = 98 + 31*97 = 3105, num2 = 97, num3 = 98 + (97>>>4) = 104, num4 = 97
		// + (~97|6) = -1 and num5 = -1, so nums is "310597-1104-1".
		String nums = num1 + "" + num2 + "" + num4 + "" + num3 + "" + num5;

		// The key is appended only when the digits give fewer than eight bytes. Only the first
		// eight bytes are kept, DES's key length; for "ab" those are the bytes of "310597-1".
		if (nums.getBytes().length < 8){

			nums += key;
		}
		
		byte[] bytes = nums.getBytes();
		byte[] bytesToReturn = new byte[8];

		System.arraycopy(bytes, 0, bytesToReturn, 0, bytesToReturn.length);
		
		return bytesToReturn;
	}
}
