/*
 * Encrypts and decrypts compiled scripts with AES-GCM and tags each ciphertext with the name of
 * the crypto service whose key was used, so decrypt can find the same key. encrypt joins a random
 * IV and the ciphertext with its tag, Base64-encodes them and puts the header in front. decrypt
 * parses the header, splits the IV back off, and lets GCM verify the tag. Keys are read from
 * system properties on each call.
 */
package kd.sdk.kingscript.lib.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.sdk.kingscript.config.ConfigurableItem;
import kd.sdk.kingscript.exception.ScriptException;

/**
 * 编译脚本(.c.min)的加解密：AES/GCM，密钥由系统属性 kingscript.crypto.key.{加密服务名} 配置，
 * 密文以 "/*KSCRYPTO:{加密服务名}*&#47;" 开头，记录所用的加密服务
 */
public final class CryptoUtil {

    @ConfigurableItem(desc = "编译脚本加密服务的密钥(后缀为加密服务名)")
    public static final String CONFIG_CRYPTO_KEY_PREFIX = "kingscript.crypto.key.";

    /**
     * The path is lowercased before the check, so a path ending in ".C.MIN" also counts as a
     * crypto script.
     */
    private static final String CRYPTO_SCRIPT_SUFFIX = ".c.min";
    private static final String HEAD = "/*KSCRYPTO:";
    private static final String HEAD_END = "*/";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * encrypt draws a fresh random IV of this length each time, and decrypt reads exactly this
     * many leading payload bytes as the IV.
     */
    private static final int IV_LENGTH = 12;

    private CryptoUtil() {
    }

    public static boolean isCryptoScript(String path) {
        return path != null && path.toLowerCase().endsWith(CRYPTO_SCRIPT_SUFFIX);
    }

    /**
     * 加密
     *
     * @param cryptoName 加密服务名，为null时不加密
     * @param code       编译后的代码
     */
    public static String encrypt(String cryptoName, String code) {
        // A null service name returns the code unchanged, and decrypt passes such text through
        // because it lacks the header.
        if (cryptoName == null) {
            return code;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The tag is 128 bits long, so the ciphertext is 16 bytes longer than the UTF-8 input.
            // For example, a 10-byte script gives a payload of 12 + 10 + 16 = 38 bytes before
            // Base64 encoding.
            cipher.init(Cipher.ENCRYPT_MODE, key(cryptoName), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(code.getBytes(StandardCharsets.UTF_8));
            byte[] out = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
            return HEAD + cryptoName + HEAD_END + Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new ScriptException("Encrypt script failed: " + e.getMessage(), e);
        }
    }

    /**
     * 解密，未加密的内容原样返回
     */
    public static String decrypt(String content) {
        // Null content and content without the header come back as they are, so plain scripts can
        // take the same path as encrypted ones.
        if (content == null || !content.startsWith(HEAD)) {
            return content;
        }
        int end = content.indexOf(HEAD_END, HEAD.length());
        if (end < 0) {
            throw new ScriptException("Illegal crypto script.");
        }
        String cryptoName = content.substring(HEAD.length(), end);
        try {
            // Trimmed so that a newline or spaces after the payload do not break Base64 decoding.
            // Invalid Base64 throws IllegalArgumentException, which the catch below reports.
            byte[] in = Base64.getDecoder().decode(content.substring(end + HEAD_END.length()).trim());
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 12 payload bytes are the IV and the rest goes to doFinal. doFinal throws
            // AEADBadTagException when the key or the data do not match.
            cipher.init(Cipher.DECRYPT_MODE, key(cryptoName), new GCMParameterSpec(128, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new ScriptException("Decrypt script failed(" + cryptoName + "): " + e.getMessage(), e);
        }
    }

    private static SecretKeySpec key(String cryptoName) throws GeneralSecurityException {
        // The property is read on every call, so a changed key takes effect on the next encrypt or
        // decrypt.
        String secret = System.getProperty(CONFIG_CRYPTO_KEY_PREFIX + cryptoName);
        if (secret == null || secret.isEmpty()) {
            throw new ScriptException("No key configured for crypto service '" + cryptoName + "' (" + CONFIG_CRYPTO_KEY_PREFIX + cryptoName + ")");
        }
        // The secret's SHA-256 digest is cut to its first 16 bytes, which gives an AES-128 key
        // whatever the length of the secret.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }
}
