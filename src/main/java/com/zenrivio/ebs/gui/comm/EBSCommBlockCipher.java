package com.zenrivio.ebs.gui.comm;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * EBSCommBlockCipher wraps a block cipher to allow the majority of the
 * program to be generic with respect to the cipher
 */
public class EBSCommBlockCipher{


	Cipher cipher;

	public EBSCommBlockCipher( Cipher aCipher , byte[] myKey , boolean decrypt){
		cipher = aCipher;
		// A transformation like "AES/CBC/PKCS5Padding" is cut to "AES", since SecretKeySpec takes
		// only the algorithm name.
		String algorithm = cipher.getAlgorithm();
		if ( (algorithm.indexOf('/')) > 0){
			algorithm = algorithm.substring(0 , algorithm.indexOf('/'));
		}
		SecretKeySpec key = new SecretKeySpec(myKey, algorithm);
		try{
			if( decrypt){
				cipher.init(Cipher.DECRYPT_MODE,key);
			}
			else{
				cipher.init(Cipher.ENCRYPT_MODE,key);
			}
		}
		catch (InvalidKeyException ex){

		}

	}
	/**
	 * The cipher stays null here, so the other methods need the first constructor.
	 */
	public EBSCommBlockCipher(){

	}
	/**
	 * The algorithm on single blocks, without padding, from the provider (null: the JDK's).
	 */
	static Cipher getBlockCipher( String algorithm , Provider provider) throws NoSuchAlgorithmException{
		String transformation = algorithm + "/ECB/NoPadding";
		try{
			return (provider != null) ? Cipher.getInstance(transformation, provider) : Cipher.getInstance(transformation);
		}
		catch (NoSuchPaddingException ex){
			throw new NoSuchAlgorithmException(ex.getMessage());
		}
	}
	public int getBlockSize(){
		return cipher.getBlockSize();
	}
	public byte[] doBlock( byte[] input){
		// This may return null or fewer bytes than given while a partial block is buffered.
		return cipher.update(input);
	}
	public void cleanup(){
		try{
			cipher.doFinal();
		}
		catch(Exception ex){
		}
	}
}
