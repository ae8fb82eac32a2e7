package com.zenrivio.ebs.gui.comm;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** CAST5 on single blocks, without padding. */
public class EBSCommBlockCipherCAST5 extends EBSCommBlockCipher{

	public EBSCommBlockCipherCAST5( byte[] myKey , boolean decrypt) throws NoSuchAlgorithmException{
		super(getCipher(), myKey, decrypt);
	}

	private static Cipher getCipher() throws NoSuchAlgorithmException{
		try{
			return Cipher.getInstance("CAST5/ECB/NoPadding", new BouncyCastleProvider());
		}
		catch (NoSuchPaddingException ex){
			throw new NoSuchAlgorithmException(ex.getMessage());
		}
	}
}
