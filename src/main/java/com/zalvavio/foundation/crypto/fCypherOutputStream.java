/*
 * Encrypts bytes written to a wrapped stream, using a secret key that is either loaded from a key
 * file or newly generated and saved there. Each shorter constructor fills in defaults: key file
 * "keyfile", algorithm and transformation "DES", no provider, and reuse of an existing key file.
 * The full constructor first tries to read a serialized byte array from the key file. If reuse is
 * off, the file is absent, or the read fails with ClassNotFoundException, it creates a fresh key
 * and overwrites the file with its raw bytes, the same form fCypherInputStream reads back. All
 * writes then pass through a CipherOutputStream over the base stream.
 */
package com.zalvavio.foundation.crypto;

import com.zalvavio.foundation.logger.fLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class fCypherOutputStream extends OutputStream
{
    /**
     * The encrypting CipherOutputStream that receives every write; closing it emits the cipher's
     * final padded block.
     */
    private OutputStream    myOs;
    /**
     * The unwrapped stream, kept so that flush and close can reach it directly.
     */
    private OutputStream    myBaseOs;
    
    public fCypherOutputStream(OutputStream baseOs) throws IOException, 
                                                          NoSuchAlgorithmException, 
                                                          InvalidKeyException,
                                                          InvalidKeySpecException, 
                                                          NoSuchPaddingException
    {
        this(baseOs,"keyfile","DES","DES");
    }

    public fCypherOutputStream(OutputStream baseOs, 
                               String keyFile) throws IOException, 
                                                      NoSuchAlgorithmException, 
                                                      InvalidKeyException,
                                                      InvalidKeySpecException, 
                                                      NoSuchPaddingException
    {
        this(baseOs,keyFile,"DES","DES");
    }

    public fCypherOutputStream(OutputStream baseOs, 
                               String keyFile,
                               String algorithm) throws IOException, 
                                                        NoSuchAlgorithmException, 
                                                        InvalidKeyException,
                                                        InvalidKeySpecException, 
                                                        NoSuchPaddingException
    {
        // Here the transformation defaults to "DES", whatever algorithm is given.
        this(baseOs,keyFile,algorithm,"DES");
    }

    public fCypherOutputStream(OutputStream baseOs, 
                               String keyFile,
                               String algorithm,
                               String transformation) throws IOException, 
                                                             InvalidKeyException, 
                                                             NoSuchAlgorithmException,
                                                             InvalidKeySpecException, 
                                                             NoSuchPaddingException
    { 
        this(baseOs,keyFile,algorithm,transformation,null,true);
    }


    public fCypherOutputStream(OutputStream baseOs, 
                               String keyFile,
                               String algorithm,
                               String transformation,
                               String provider) throws IOException, 
                                                       InvalidKeyException, 
                                                       NoSuchAlgorithmException,
                                                       InvalidKeySpecException, 
                                                       NoSuchPaddingException
    { 
        this(baseOs,keyFile,algorithm,transformation,provider,true);
    }

    public fCypherOutputStream(OutputStream baseOs, 
                               String keyFile,
                               String algorithm,
                               String transformation,
                               String provider,
                               boolean useExistingKeyFile) throws IOException, 
                                                                  InvalidKeyException, 
                                                                  NoSuchAlgorithmException,
                                                                  InvalidKeySpecException, 
                                                                  NoSuchPaddingException
    { 
        DESKeySpec dks = null;
        SecretKey key = null;
        boolean readKeyFile = false;    
        SecretKeyFactory skf = null;
        
        // When false, any existing key file is ignored and replaced with a new key.
        if (useExistingKeyFile)
        {
            File f = new File(keyFile);
            if (f.exists())
            {
                FileInputStream fis = new FileInputStream(keyFile);
                try
                {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    System.currentTimeMillis();
                    byte[] rawKey = (byte[]) ois.readObject();
                    dks = new DESKeySpec(rawKey);
                    // This factory lookup does not use the provider; only the KeyGenerator below
                    // does.
                    skf = SecretKeyFactory.getInstance(algorithm);
                    key = skf.generateSecret(dks);
                    // Set only after a key has been built, so that the generation branch below is
                    // skipped. An exception thrown before this line leaves it false.
                    readKeyFile = true;
                    
                } catch (ClassNotFoundException e)
                {
                    // readKeyFile stays false, so a new key is generated and written over this
                    // file.
                    fLogger.log.report(fLogger.sFailure, "Error reading SecretKey from keyfile <" + keyFile + ">. Recreating keyfile");
                    fLogger.log.report(fLogger.sFailure, e);
                    
                }
                finally
                {
                    fis.close();
                }
            }
        }

        // no usable key read, so generate a new one and store it in the keyfile
        if (!useExistingKeyFile || !readKeyFile)
        {
            // Runs only when no key was read; a given provider selects the KeyGenerator.
            KeyGenerator keygen = null;
            try
            {
                if (provider == null)
                {
                    keygen = KeyGenerator.getInstance(algorithm);
                }
                else
                {
                    keygen = KeyGenerator.getInstance(algorithm, provider);
                }
            } catch (NoSuchProviderException e)
            {
                fLogger.log.report(fLogger.sFailure, "No such provider : " + provider);
                fLogger.log.report(fLogger.sFailure, e);
                // Converted so the constructor keeps its declared exceptions; the original
                // exception is chained as the cause.
                throw new NoSuchAlgorithmException("No such provider : " + provider, e);
            }
            
            // Seeds the generator with a fresh SecureRandom, so each regeneration yields a
            // different key.
            keygen.init(new SecureRandom());
            key = keygen.generateKey();
            skf = SecretKeyFactory.getInstance(algorithm);
    
            try
            {
                // Extracts the raw key as a DESKeySpec so it can be stored; any failure here is
                // rethrown as InvalidKeySpecException.
                dks = (DESKeySpec) skf.getKeySpec(key, Class.forName("javax.crypto.spec.DESKeySpec"));
            } catch (Exception e)
            {
                fLogger.log.report(fLogger.sFailure, "Exception creating DESKeySpec");
                fLogger.log.report(fLogger.sFailure, e);
                throw new InvalidKeySpecException("Exception creating DESKeySpec", e);
            }
            // Overwrites the key file, so data encrypted under the key it held before can no
            // longer be decrypted by fCypherInputStream with this file.
            FileOutputStream fos = new FileOutputStream(keyFile);
            try
            {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                // Stores only the key bytes, as a serialized byte array, which is the form both
                // stream classes read.
                oos.writeObject(dks.getKey());
                oos.flush();
                oos.close();
            } finally
            {
                fos.close();
            }
        }
        
        Cipher cipher = Cipher.getInstance(transformation);
        // Encrypt mode; as in fCypherInputStream, the cipher is looked up without the provider
        // argument.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        this.myOs = new CipherOutputStream(baseOs,cipher);
        this.myBaseOs=baseOs;
    }

    public void write(int b) throws IOException
    {
        // The cipher buffers the bytes and passes them to the base stream only in whole blocks.
        myOs.write(b);
    }

    public void write(byte[] b) throws IOException
    {
        myOs.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        myOs.write(b, off, len);
    }
    public void flush() throws IOException
    {
        myOs.flush();
        // Also flushes the base stream, but the bytes of an incomplete cipher block stay held
        // until close.
        myBaseOs.flush();
    }
    public void close() throws IOException
    {
        // Closing the cipher stream finishes encryption and writes the final padded block; without
        // this call the tail of the data never reaches the base stream. The base stream is then
        // closed directly as well.
        myOs.close();
        myBaseOs.close();
        
    }

}
