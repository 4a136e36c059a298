/*
 * Encrypts or decrypts a whole file with AES in CTR mode, reading the source fully into memory and
 * writing the result to the target. The mode argument picks the direction, and the same key and IV
 * must be given to reverse the operation.
 */
package com.synoza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FileCipher {

		public static void processFile(int mode, String key, File sourcePath, File targetPath, byte[] iv)
				throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
				NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

			// The key bytes come from the platform charset; there must be 16, 24 or 32 of them, or
			// init throws InvalidKeyException.
			SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
			// CTR needs no padding, so the output is exactly as long as the input.
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(mode, keySpec, new IvParameterSpec(iv));

			// The long file size is cast to int, so the whole file must fit in one array.
			byte[] inData = new byte[(int) sourcePath.length()];
			try (FileInputStream fis = new FileInputStream(sourcePath)) {
				fis.read(inData);
			}
			byte[] output = cipher.doFinal(inData);

			try (FileOutputStream out = new FileOutputStream(targetPath)) {
				out.write(output);
			}
		}

    }
