package com.zenrivio.ebs.gui.comm;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** IDEA on single blocks, without padding. */
public class EBSCommBlockCipherIDEA extends EBSCommBlockCipher{

	public EBSCommBlockCipherIDEA( byte[] myKey , boolean decrypt) throws NoSuchAlgorithmException{
		super(getCipher(), myKey, decrypt);
	}

	private static Cipher getCipher() throws NoSuchAlgorithmException{
		try{
			return Cipher.getInstance("IDEA/ECB/NoPadding", new BouncyCastleProvider());
		}
		catch (NoSuchPaddingException ex){
			throw new NoSuchAlgorithmException(ex.getMessage());
		}
	}
}
