/*
 * Decrypts bytes read from a wrapped stream, using a secret key loaded from a key file. Each
 * shorter constructor fills in defaults: a key file named "keyfile", algorithm and transformation
 * "DES", and no provider. The full constructor reads a serialized byte array from the key file,
 * turns it into a key through a SecretKeyFactory, and wraps the base stream in a decrypting
 * CipherInputStream. After construction, every read, available and close goes straight to that
 * stream, so the base stream must hold data encrypted with the same key and transformation.
 */
package com.zalvavio.foundation.crypto;

import com.zalvavio.foundation.logger.fLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class fCypherInputStream extends InputStream
{
    /**
     * The decrypting CipherInputStream over the base stream; it is set only at the end of the full
     * constructor and is used by every read, available and close.
     */
    InputStream myIs;
    
    public fCypherInputStream(InputStream baseIs) throws IOException, 
                                                         NoSuchAlgorithmException, 
                                                         InvalidKeyException,
                                                         InvalidKeySpecException, 
                                                         NoSuchPaddingException
    {
        this(baseIs,"keyfile","DES","DES");
    }

    public fCypherInputStream(InputStream baseIs, 
                              String keyFile) throws IOException, 
                                                     NoSuchAlgorithmException, 
                                                     InvalidKeyException,
                                                     InvalidKeySpecException, 
                                                     NoSuchPaddingException
    {
        this(baseIs,keyFile,"DES","DES");
    }

    public fCypherInputStream(InputStream baseIs, 
                              String keyFile,
                              String algorithm) throws IOException, 
                                                       NoSuchAlgorithmException, 
                                                       InvalidKeyException,
                                                       InvalidKeySpecException, 
                                                       NoSuchPaddingException
    {
        // Here the transformation passed on to Cipher.getInstance is "DES", whatever algorithm is
        // given.
        this(baseIs,keyFile,algorithm,"DES",null);
    }

    public fCypherInputStream(InputStream baseIs, 
                              String keyFile,
                              String algorithm,
                              String transformation) throws IOException, 
                                                            NoSuchAlgorithmException, 
                                                            InvalidKeyException,
                                                            InvalidKeySpecException, 
                                                            NoSuchPaddingException
    {
        this(baseIs,keyFile,algorithm,transformation,null);
    }


    public fCypherInputStream(InputStream baseIs, 
                              String keyFile,
                              String algorithm,
                              String transformation,
                              String provider) throws IOException, 
                                                      NoSuchAlgorithmException, 
                                                      InvalidKeyException,
                                                      InvalidKeySpecException, 
                                                      NoSuchPaddingException
    {
        DESKeySpec dks = null;
        // read secret key from keyFile
        FileInputStream fis = new FileInputStream(keyFile);
        try
        {
            // The key file must hold one Java-serialized byte array, as fCypherOutputStream
            // writes. DESKeySpec uses its first 8 bytes and throws InvalidKeyException if there
            // are fewer.
            ObjectInputStream ois = new ObjectInputStream(fis);
            byte[] rawKey = (byte[]) ois.readObject();
            dks = new DESKeySpec(rawKey);
        } catch (ClassNotFoundException e)
        {
            fLogger.log.report(fLogger.sFailure, "Exception reading from keyfile <" + keyFile + ">");
            fLogger.log.report(fLogger.sFailure, e);
        } finally
        {
            // Closes the key file whether or not the read succeeded; an IOException from reading
            // still reaches the caller.
            fis.close();
        }
        
        // obtain the key factory for the algorithm
        SecretKeyFactory skf = null;
        
        try
        {
            // A given provider only selects the SecretKeyFactory; Cipher.getInstance below is
            // called without it.
            if (provider == null)
            {
                skf = SecretKeyFactory.getInstance(algorithm);
            }
            else
            {
                skf = SecretKeyFactory.getInstance(algorithm, provider);
            }
        } catch (NoSuchProviderException e)
        {
            fLogger.log.report(fLogger.sFailure, "No such provider : " + provider);
            fLogger.log.report(fLogger.sFailure, e);
            // Rethrown as NoSuchAlgorithmException because NoSuchProviderException is not in this
            // constructor's throws list.
            throw new NoSuchAlgorithmException("No such provider : " + provider);
        }

        // initialise cypher for decryption
        SecretKey key = skf.generateSecret(dks);    
        Cipher cipher = Cipher.getInstance(transformation);
        // The transformation must match the one used to encrypt the data, or the bytes read come
        // out wrong or fail the final padding check at end of stream.
        cipher.init(Cipher.DECRYPT_MODE, key);
        this.myIs = new CipherInputStream(baseIs,cipher);
    }

    public int read() throws IOException
    {
        // Returns the next decrypted byte, or -1 once the base stream and the cipher's final block
        // are used up.
        return myIs.read();
    }


    public int read(byte[] b) throws IOException
    {
        return myIs.read(b);
    }


    public int read(byte[] b, int off, int len) throws IOException
    {
        return myIs.read(b, off, len);
    }

    /**
     * Gives the same result as available().
     */
    public int avaliable() throws IOException
    {
        return myIs.available();
    }

    public int available() throws IOException
    {
        // Counts only bytes already decrypted and buffered in the CipherInputStream, so it can
        // return 0 while more data remains in the base stream.
        return myIs.available();
    }


    public void close() throws IOException
    {
        // Closing the cipher stream also closes the base stream.
        myIs.close();
    }

}
