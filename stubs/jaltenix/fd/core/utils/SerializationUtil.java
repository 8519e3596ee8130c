/*
 * Stand-in for the maker's serialization utility: Java serialization into <folder>/<name>.ser,
 * encrypted with AES-GCM under a random IV written at the start of the file.
 */
package jaltenix.fd.core.utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SerializationUtil
{
    private static final SerializationUtil sInstance = new SerializationUtil();
    private static final int IV_LENGTH = 12;
    private static final String KEY_SEED = "httpsagent-serialization";

    private SerializationUtil()
    {
    }

    public static SerializationUtil getInstance()
    {
        return sInstance;
    }

    public void serializeEncrypted(Serializable pObject, String pName, String pFolder) throws IOException
    {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        try (OutputStream fos = new FileOutputStream(new File(pFolder, pName + ".ser")))
        {
            fos.write(iv);
            try (ObjectOutputStream oos = new ObjectOutputStream(new CipherOutputStream(fos, getCipher(Cipher.ENCRYPT_MODE, iv))))
            {
                oos.writeObject(pObject);
            }
        }
    }

    public Serializable deserializeEncrypted(String pName, String pFolder) throws IOException
    {
        try (InputStream fis = new FileInputStream(new File(pFolder, pName + ".ser")))
        {
            byte[] iv = new byte[IV_LENGTH];
            new DataInputStream(fis).readFully(iv);
            try (ObjectInputStream ois = new ObjectInputStream(new CipherInputStream(fis, getCipher(Cipher.DECRYPT_MODE, iv))))
            {
                return (Serializable) ois.readObject();
            }
            catch (ClassNotFoundException e)
            {
                throw new IOException("Unable to deserialize " + pName, e);
            }
        }
    }

    private static Cipher getCipher(int pMode, byte[] pIv) throws IOException
    {
        try
        {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(pMode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, pIv));
            return cipher;
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("Unable to create cipher.", e);
        }
    }
}
