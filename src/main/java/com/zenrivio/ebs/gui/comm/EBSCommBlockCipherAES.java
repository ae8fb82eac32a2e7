package com.zenrivio.ebs.gui.comm;

import java.security.NoSuchAlgorithmException;

/** AES on single blocks, without padding. */
public class EBSCommBlockCipherAES extends EBSCommBlockCipher{

	public EBSCommBlockCipherAES( byte[] myKey , boolean decrypt) throws NoSuchAlgorithmException{
		super(getBlockCipher("AES", null), myKey, decrypt);
	}
}
