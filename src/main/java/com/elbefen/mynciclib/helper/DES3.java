/*
 * Decrypts Base64 Triple-DES text with the fixed key and IV below. Each decode call builds a new
 * key and cipher, and any bad input throws instead of returning a value.
 */
package com.elbefen.mynciclib.helper;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 服务器返回数据(encrypt 为 1 时的 data 字段)的解密: Triple-DES (DESede/CBC/PKCS5Padding),
 * 密文为 Base64 文本, 明文为 UTF-8.
 */
public class DES3 {
    /**
     * Setting shared with the server: the 24-byte Triple-DES key (ASCII) and the
     * 8-byte IV (ASCII). The server must encrypt with exactly these values.
     */
    public static final String KEY = "bjrs-replacement-des3key";
    public static final String IV = "bjrs-iv8";

    private static final String ENCODING = "UTF-8";

    public String decode(String encryptText) throws Exception {
        // No key or cipher state is kept between calls.
        DESedeKeySpec spec = new DESedeKeySpec(KEY.getBytes(ENCODING));
        SecretKey key = SecretKeyFactory.getInstance("desede").generateSecret(spec);
        Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV.getBytes(ENCODING)));
        // Base64.DEFAULT accepts line breaks in the text. A wrong key or IV usually shows up as a
        // BadPaddingException from doFinal.
        byte[] decrypted = cipher.doFinal(Base64.decode(encryptText, Base64.DEFAULT));
        return new String(decrypted, ENCODING);
    }
}
