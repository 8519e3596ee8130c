/*
 * Rewrites the agent's properties override file so that each plain value becomes an encrypted,
 * Base64-encoded string with the encrypted prefix, and later decrypts those values into a workflow
 * execution context. encryptProperties runs only when the file has changed since the last run and
 * has then been left alone for a settling period. overrideProperties reads the file, decrypts each
 * prefixed value and writes it into the context's server or instance properties. Both public
 * methods share one lock, and both build their ciphers from the same fixed key and nonce, so each
 * value decrypts with the parameters that encrypted it.
 */
package com.jaltenix.httpsagent.utils;

import com.jaltenix.httpsagent.constants.HttpsAgentConstants;

import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.ex.ConfigurationException;

/**
 * Utility class used to read the properties override file, encrypt its values and apply the decrypted values to a workflow execution context.
 */
public class AgentEncryptionUtil
{
    private static final String CLZ_NAM = AgentEncryptionUtil.class.getName();
    private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

    private static final String CONSTANT_PASSWORD = "CHANGE_ME";
    private static final byte[] IV = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Settling period before a freshly edited file is encrypted, so a user still editing it is not
     * interrupted.
     */
    private static final int SECONDS_TO_WAIT_TO_ENCRYPT = 90;
    /**
     * Modification time of the file just after the last save; null until the first encryption in
     * this JVM, so the first call always gets past the unchanged-file check.
     */
    private static Date lastTimeEncrypted = null;
    /**
     * Shared by the encrypt and override blocks, so the file is never read by one while the other
     * is rewriting it.
     */
    private static final Object LOCK = new Object();

    /**
     * Encrypts every value in the properties override file that does not already start with #ENC#, and writes it back base 64 encoded with the #ENC# prefix. Nothing is done if
     * the file has not changed since the last encryption or was changed too recently.
     *
     */
    public static void encryptProperties()
    {
        String methodName = "encryptProperties";
        LOG.logFinestEntering(methodName);

        File propertiesOverrideFile = HttpAgentUtils.getPropertiesOverrideFile();
        Date lastTimeModified = new Date(propertiesOverrideFile.lastModified());
        // Skips work when the file is no newer than our own last save, which is what stops the
        // write made by builder.save from triggering another pass.
        if (lastTimeEncrypted != null && (lastTimeModified.before(lastTimeEncrypted) || lastTimeModified.equals(lastTimeEncrypted)))
        {
            LOG.logFine(methodName, "File was not modified so not encrypting.");
            LOG.logFinestExiting(methodName);
            return;
        }

        // Example: with a 90-second wait, a file modified 60 seconds ago is after now minus 90
        // seconds, so this returns; a call 31 or more seconds later proceeds.
        if (lastTimeModified.after(new Date(System.currentTimeMillis() - (SECONDS_TO_WAIT_TO_ENCRYPT * 1000))))
        {
            LOG.logFine(methodName, "File was modified, but only in the last " + SECONDS_TO_WAIT_TO_ENCRYPT + " seconds. Giving more time to edit the file.");
            LOG.logFinestExiting(methodName);
            return;
        }

        synchronized (LOCK)
        {
            Configurations configs = new Configurations();

            try
            {
                FileBasedConfigurationBuilder<PropertiesConfiguration> builder = configs.propertiesBuilder(propertiesOverrideFile);
                PropertiesConfiguration config = builder.getConfiguration();

                Iterator<String> keys = config.getKeys();

                // collect the keys first, since the configuration is modified while looping
                List<String> keyList = new ArrayList<>();
                while (keys.hasNext())
                {
                    keyList.add(keys.next());
                }

                for (String key : keyList)
                {
                    LOG.logFinest(methodName, "Found property with key: ${0}", key);
                    String value = config.getString(key);
                    // Values that already carry the prefix are left alone, so repeated runs never
                    // encrypt a value twice.
                    if (!value.startsWith(HttpsAgentConstants.ENCRYPTED_PREFIX))
                    {
                        String encryptedValue = encrypt(value);
                        config.setProperty(key, HttpsAgentConstants.ENCRYPTED_PREFIX + encryptedValue);
                    }
                }

                // Saves to the same file the builder was created from, which gives the file a new
                // modification time.
                builder.save();
            }
            catch (ConfigurationException ce)
            {
                throw new FlexRuntimeException("Unable to configure file.", ce);
            }

            // Read after the save, so the next call sees a modification time equal to this one and
            // returns early until someone edits the file again.
            lastTimeEncrypted = new Date(propertiesOverrideFile.lastModified());
        }

        LOG.logFinestExiting(methodName);
    }

    /**
     * Takes the workflow execution context and reads the properties file, decrypts it and overrides the values of the server and plugin properties.
     *
     * @param pContext
     *            The context in which to add properties to.
     *
     */
    public static void overrideProperties(WorkflowExecutionContext pContext)
    {
        String methodName = "overrideProperties";
        LOG.logFinestEntering(methodName, pContext);

        Configurations configs = new Configurations();
        File propertiesOverrideFile = HttpAgentUtils.getPropertiesOverrideFile();

        try
        {
            synchronized (LOCK)
            {
                Configuration config = configs.properties(propertiesOverrideFile);
                Iterator<String> keys = config.getKeys();
                while (keys.hasNext())
                {
                    String propertyName = keys.next();
                    String value = config.getString(propertyName);
                    // Only prefixed values reach the context; plain values that are still waiting
                    // for the settling period to pass are ignored here.
                    if (value.startsWith(HttpsAgentConstants.ENCRYPTED_PREFIX))
                    {
                        updateValueInContext(pContext, propertyName, value);
                    }
                }
            }
        }
        catch (ConfigurationException ce)
        {
            throw new FlexRuntimeException("Unable to configure file.", ce);
        }

        LOG.logFinestExiting(methodName);
    }

    private static void updateValueInContext(WorkflowExecutionContext pContext, String pPropertyName, String pValue)
    {
        String methodName = "updateValueInContext";
        LOG.logFinestEntering(methodName, pContext, pPropertyName);

        // strip the #ENC# prefix
        pValue = pValue.substring(HttpsAgentConstants.ENCRYPTED_PREFIX.length());
        String decryptedValue;

        try
        {
            // A value that cannot be decoded or decrypted is logged and skipped, so the remaining
            // properties are still applied.
            decryptedValue = decrypt(pValue);
        }
        catch (Exception ex)
        {
            LOG.logSevere(methodName, "Unable to decrypt property value: ${0} try and re enter that value. Exception: ${1}", pPropertyName, ex);
            return;
        }

        try
        {
            // A name without a dot is a server-level property; otherwise it is split at the first
            // dot only, so "inst1.db.password" gives instance "inst1" and property "db.password".
            if (!pPropertyName.contains("."))
            {
                pContext.getProperties().updateProperty(pPropertyName, decryptedValue);
            }
            else
            {
                String[] splitString = pPropertyName.split("\\.", 2);
                String instanceName = splitString[0];
                String actualPropertyName = splitString[1];
                pContext.getProperties().updateProperty(instanceName, actualPropertyName, decryptedValue);
            }
        }
        catch (FlexCheckedException fce)
        {
            // An update the context rejects is logged at info level and skipped instead of failing
            // the whole override.
            LOG.logInfo(methodName, "Exception occurred while updating property {0}. Likely this property did not exist, continuing anyway. {0}", pPropertyName, fce.getMessage());
        }
    }

    private static String encrypt(String pUnencryptedText)
    {
        Cipher cipher = getCipher(Cipher.ENCRYPT_MODE);

        try
        {
            // With a 128-bit GCM tag appended, ciphertext is 16 bytes longer than the UTF-8 input:
            // "abc" gives 19 bytes, which Base64 turns into 28 characters.
            return Base64.encodeBase64String(cipher.doFinal(pUnencryptedText.getBytes(StandardCharsets.UTF_8)));
        }
        catch (Exception ex)
        {
            // Any failure during encryption turns into an unchecked exception, which aborts
            // encryptProperties before the file is saved.
            throw new FlexRuntimeException("Unable to encrypt property values.");
        }
    }

    private static String decrypt(String pEncryptedText)
    {
        Cipher cipher = getCipher(Cipher.DECRYPT_MODE);

        try
        {
            byte[] bytes = pEncryptedText.getBytes(StandardCharsets.UTF_8);
            // Reverses encrypt: Base64-decode first, then decrypt; GCM verifies the tag, so
            // altered text or text made with other parameters throws here.
            byte[] decodedBytes = Base64.decodeBase64(bytes);
            byte[] unencryptedBytes = cipher.doFinal(decodedBytes);
            return new String(unencryptedBytes, StandardCharsets.UTF_8);
        }
        catch (Exception ex)
        {
            throw new FlexRuntimeException("Unable to decrypt property values.");
        }
    }

    /**
     * Gets the cipher in which to encrypt and decrypt values. The key and parameters are always the same; only the cipher mode differs.
     *
     * @param pMode
     *            The cipher mode.
     *
     * @return The cipher.
     *
     */
    private static Cipher getCipher(int pMode)
    {
        try
        {
            // A fresh cipher is built on each call, and the 65536-iteration PBKDF2 key derivation
            // runs every time.
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
            // The same IV array serves as the PBKDF2 salt, and the derived key is 128 bits, giving
            // AES-128.
            KeySpec spec = new PBEKeySpec(CONSTANT_PASSWORD.toCharArray(), IV, 65536, 128);
            SecretKey tmp = factory.generateSecret(spec);
            SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Uses a 128-bit tag and the first 12 bytes of the IV array as the GCM nonce, the same
            // for both modes, so decryption matches encryption.
            cipher.init(pMode, secret, new GCMParameterSpec(128, IV, 0, 12));
            return cipher;
        }
        catch (GeneralSecurityException gse)
        {
            throw new FlexRuntimeException("Unable to create cipher.", gse);
        }
    }
}
