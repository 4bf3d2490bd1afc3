/*
 * Encrypts and decrypts strings with AES (ECB mode, PKCS5 padding) and sends ciphertext as Android
 * Base64 text. It picks one of two key strings stored by init: SharedHelp uses the local key and
 * HttpHelp the server key. Call init before either method. Every failure, including an unset key,
 * is printed and returned as an empty string instead of thrown.
 */
package top.norbetia.ptdx.help;

import android.text.TextUtils;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密，记得在初始化的时候注册
 */
@SuppressWarnings("all")
public class AesHelp {

    private static final String MODEL = "AES/ECB/PKCS5Padding";
    private static final String UTF8 = "UTF-8";
    private static final String AES = "AES";

    private static volatile AesHelp instance = null;

    private String local;
    private String server;

    /**
     * Each key is used as its UTF-8 bytes, so it must be 16, 24 or 32 bytes long for AES. Any
     * other length makes cipher.init throw, and encrypt and decrypt then return "".
     */
    public void init(final String local, final String server) {
        this.local = local;
        this.server = server;
    }

    public static AesHelp get() {
        if (instance == null) {
            //同步锁
            synchronized (AesHelp.class) {
                if (instance == null) {
                    instance = new AesHelp();
                }
            }
        }
        return instance;
    }

    public String encrypt(String text, boolean isLocal) {
        try {
            if (TextUtils.isEmpty(text)) {
                return "";
            }
            Cipher cipher = Cipher.getInstance(MODEL);
            SecretKeySpec secretKeySpec = getSecretKeySpec(isLocal);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            // Base64.DEFAULT inserts line breaks into the output, and decrypt's Base64.decode
            // accepts them.
            return Base64.encodeToString(cipher.doFinal(text.getBytes(UTF8)), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String decrypt(String text, boolean isLocal) {
        try {
            if (TextUtils.isEmpty(text)) {
                return "";
            }
            Cipher cipher = Cipher.getInstance(MODEL);
            SecretKeySpec secretKeySpec = getSecretKeySpec(isLocal);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            // The bytes become a String in the platform default charset, which is UTF-8 on Android
            // and so matches encrypt.
            return new String(cipher.doFinal(Base64.decode(text.getBytes(UTF8), Base64.DEFAULT)));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public SecretKeySpec getSecretKeySpec(final boolean isLocal) {
        try {
            String keys;
            if (isLocal) {
                keys = local;
            } else {
                keys = server;
            }
            // A null key throws here. The catch returns null, cipher.init then fails in the
            // caller, and the caller yields "".
            byte[] raw = keys.getBytes(UTF8);
            return new SecretKeySpec(raw, AES);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
