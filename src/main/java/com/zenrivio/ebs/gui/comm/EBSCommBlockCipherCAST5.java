package com.zenrivio.ebs.gui.comm;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** CAST5 on single blocks, without padding. */
public class EBSCommBlockCipherCAST5 extends EBSCommBlockCipher{

	public EBSCommBlockCipherCAST5( byte[] myKey , boolean decrypt) throws NoSuchAlgorithmException{
		super(getBlockCipher("CAST5", new BouncyCastleProvider()), myKey, decrypt);
	}
}
