/*
 * encrypt and decrypt build their Cipher through the same private helper, so a text round-trips
 * only when both sides use the same key string. md5Encrypt uses no key and shares nothing with
 * them.
 */
package com.valvalio.uip.security;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 报文加解密：3DES(DESede)加解密，密文为Base64文本；MD5摘要为32位小写十六进制
 */
public class SecurityManager
{
    private static final String ALGORITHM = "DESede";

    /**
     * 3DES加密
     * @param text 明文
     * @param key 密钥，UTF-8字节取24位，不足补0
     * @return Base64密文
     */
    public String encrypt(String text, String key) throws Exception
    {
        byte[] data = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * 3DES解密
     * @param text Base64密文
     * @param key 密钥
     * @return 明文
     */
    public String decrypt(String text, String key) throws Exception
    {
        // trim drops surrounding whitespace such as a trailing line break, because the basic
        // decoder rejects any non-alphabet character with IllegalArgumentException.
        byte[] data = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(text.trim()));
        return new String(data, "UTF-8");
    }

    /**
     * MD5摘要
     * @param text
     * @return 32位小写十六进制
     */
    public String md5Encrypt(String text) throws Exception
    {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        StringBuffer buf = new StringBuffer();
        for (byte b : digest)
        {
            // b & 0xff maps the signed byte to 0..255, so -1 prints as ff. %02x keeps leading
            // zeros, so 16 bytes always give 32 characters.
            buf.append(String.format("%02x", b & 0xff));
        }
        return buf.toString();
    }

    private Cipher cipher(int mode, String key) throws Exception
    {
        // The key is cut or zero-padded to 24 bytes: an 18-byte key gets six zero bytes appended,
        // and a 30-byte key loses its last six, so keys that agree in their first 24 bytes act
        // alike.
        byte[] keyBytes = Arrays.copyOf(key.getBytes("UTF-8"), 24);
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(mode, new SecretKeySpec(keyBytes, ALGORITHM));
        return cipher;
    }
}
