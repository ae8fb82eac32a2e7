package com.zenrivio.ebs.gui.comm;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/** AES on single blocks, without padding. */
public class EBSCommBlockCipherAES extends EBSCommBlockCipher{

	public EBSCommBlockCipherAES( byte[] myKey , boolean decrypt) throws NoSuchAlgorithmException{
		super(getCipher(), myKey, decrypt);
	}

	private static Cipher getCipher() throws NoSuchAlgorithmException{
		try{
			return Cipher.getInstance("AES/ECB/NoPadding");
		}
		catch (NoSuchPaddingException ex){
			throw new NoSuchAlgorithmException(ex.getMessage());
		}
	}
}
