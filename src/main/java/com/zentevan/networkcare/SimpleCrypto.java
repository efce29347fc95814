/*
 * Encrypts and decrypts strings with AES in CBC mode, carrying ciphertext as Base64 text so it can
 * be stored as a string. The constructor derives a 256-bit key from the SHA-256 hash of a fixed
 * password and builds an IV of sixteen zero bytes. Encrypt and decrypt both re-initialise the one
 * shared Cipher with that key and IV, so one instance must not be used from two threads at once.
 * Null or empty input gives null in both directions.
 */
package com.zentevan.networkcare;

import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SimpleCrypto {  
    private static final String PASSWORD = "AbcdefGhIGKLmnOpq!234%^&*90";

    /**
     * Shared by encrypt and decrypt; each call runs init before doFinal, which resets any state
     * left by the previous call.
     */
    private final Cipher cipher;

    private  final SecretKeySpec key;
    private AlgorithmParameterSpec spec;

    public SimpleCrypto() throws Exception{
        // hash password with SHA-256 and use the full 256-bit output as the key
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(PASSWORD.getBytes("UTF-8"));

        byte[] keyBytes = new byte[32];
        System.arraycopy(digest.digest(), 0, keyBytes, 0, keyBytes.length);

        cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        key = new SecretKeySpec(keyBytes, "AES");
        spec = getIV();
    }

    public AlgorithmParameterSpec getIV() {  
        // Sixteen bytes matches the AES block size, which CBC requires of its IV.
        byte[] iv = new byte[16];
        Arrays.fill(iv, (byte) 0x00);
        return new IvParameterSpec(iv);
    }

    public String encrypt(String plainText) throws Exception {  
        if (TextUtils.isEmpty(plainText)) {
            return null;
        }

        cipher.init(Cipher.ENCRYPT_MODE, key, spec);

        byte[] plainTextBytes = plainText.getBytes("UTF-8");
        byte[] buf = cipher.doFinal(plainTextBytes); 
        // Base64.DEFAULT wraps lines and ends with a newline; Base64.decode in decrypt accepts
        // those breaks, so stored strings round-trip.
        byte [] base64Bytes = Base64.encode(buf, Base64.DEFAULT);       
        String base64EncryptedString = new String(base64Bytes, "UTF-8");

        return base64EncryptedString;
    }  

    public String decrypt(String cipherText) throws Exception{
        if (TextUtils.isEmpty(cipherText)) {
            return null;
        }

        cipher.init(Cipher.DECRYPT_MODE, key, spec);
        byte[] decodeBytes = Base64.decode(cipherText, Base64.DEFAULT);
        // Input made with another key, or corrupted, usually fails the PKCS7 padding check here
        // and throws, and the exception reaches the caller.
        byte[] decryptedBytes = cipher.doFinal(decodeBytes);  
        String decryptedString = new String(decryptedBytes, "UTF-8");

        return decryptedString;
    }    
}
