package com.zenrivio.ebs.gui.comm;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** IDEA on single blocks, without padding. */
public class EBSCommBlockCipherIDEA extends EBSCommBlockCipher{

	public EBSCommBlockCipherIDEA( byte[] myKey , boolean decrypt) throws NoSuchAlgorithmException{
		super(getBlockCipher("IDEA", new BouncyCastleProvider()), myKey, decrypt);
	}
}
