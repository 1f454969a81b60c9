package com.zalvavio.nirvana.server.security;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.drivers.jdk.fCertGenerator;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.server.io.nSessionCrypto;
import com.zalvavio.nirvana.server.tlr;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;
import java.util.LinkedHashMap;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * The cluster security manager is responsible for intialising and maintaining
 * the security aspects of the servers identity in regards to the cluster.
 */
public final class nSecurityManager implements fTask
{
    private static final nSecurityManager myInstance = new nSecurityManager();

    private KeyStore myKeyStore;
    private X509Certificate myCert;
    private PrivateKey myPrivateKey;
    private String myKeyStoreName;
    private String myPassword;
    private volatile boolean isInitialised = false;
    private volatile boolean enabled = true;
    private final LinkedHashMap<String, Signature> myValidators = new LinkedHashMap<>();
    private Signature mySignature;

    /**
     * Returns the security manager singleton
     *
     * @return security manager singleton
     */
    public static nSecurityManager getInstance()
    {
        return myInstance;
    }

    /**
     * Ensures the singleton has been created
     */
    public static void start()
    {
        getInstance();
    }

    /**
     * Does nothing
     */
    public static void stop()
    {

    }

    /**
     * Stores the certificate for the passed in realm. If a certificate for this
     * realm already exists it will be replaced
     *
     * @param cert
     *            the certification to store
     * @param realm
     *            the realm the certificate represents
     * @throws Exception
     *             thrown in the event of an error
     */
    public final void storePublicCert(byte[] cert, String realm) throws Exception
    {
        waitForInitialisation();
        ByteArrayInputStream in = new ByteArrayInputStream(cert);

        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        Certificate certificate = factory.generateCertificate(in);
        myKeyStore.setCertificateEntry(realm, certificate);
        saveKeyStore();

        synchronized (myValidators)
        {
            myValidators.put(realm, loadCertificate((X509Certificate) certificate));
        }
        fLogger.println(fLogger.sSecurity, "Stored certificate for " + realm);
    }

    /**
     * Deletes the certificate for the passed in realm
     *
     * @param realm
     *            the realm the certificate to delete represents
     * @throws Exception
     *             thrown in the event of an error
     */
    public final void deletePublicCert(String realm) throws Exception
    {
        waitForInitialisation();
        myKeyStore.deleteEntry(realm);
        synchronized (myValidators)
        {
            myValidators.remove(realm);
        }
        saveKeyStore();
    }

    /**
     * Signs the data with the servers private key.
     *
     * @param data
     *            the data to sign
     * @throws Exception
     *             thrown in the event of an error
     * @return the signed data
     */
    public final byte[] sign(byte[] data) throws Exception
    {
        waitForInitialisation();
        synchronized (mySignature)
        {
            mySignature.update(data);
            byte[] ret = mySignature.sign();
            mySignature.initSign(myPrivateKey);
            return ret;
        }
    }

    /**
     * Validates the passed in data for the passed in realm
     *
     * @param realm
     *            the realm that signed the data
     * @param data
     *            the data to check
     * @param signature
     *            the signature to use
     * @throws Exception
     *             thrown if there is no certificate for the passed in realm
     * @throws SignatureException
     *             thrown in the event of an error
     * @throws KeyStoreException
     *             thrown in the event of an error
     * @throws InvalidKeyException
     *             thrown in the event of an error
     * @return true if the data was signed by the passed in realm and is valid
     */
    public final boolean validate(String realm, byte[] data, byte[] signature) throws Exception, SignatureException, KeyStoreException,
            InvalidKeyException
    {

        waitForInitialisation();
        Signature v = getValidator(realm);
        boolean validate = false;

        if (v == null)
        {
            throw new Exception("No certificate store found for realm " + realm + ", unable to authenticate server");
        }
        else
        {
            synchronized (v)
            {
                v.update(data);
                validate = v.verify(signature);
                v.initVerify(myKeyStore.getCertificate(realm).getPublicKey());
            }
        }
        return validate;
    }

    /**
     * Looks up the validator for a realm under the validators' lock, as its writers change the map
     * under that lock.
     */
    private Signature getValidator(String realm)
    {
        synchronized (myValidators)
        {
            return myValidators.get(realm);
        }
    }

    /**
     * Establishes a session to the remote realm
     *
     * @param remoteRealm
     *            the remote realm we are authenticating with
     * @param initiator
     *            true if this server is the one who attempts to establish a
     *            connection
     * @return the session object
     * @throws Exception
     *             thrown in the event of an error
     */
    public final nSessionCrypto KeyExchange(String localRealm, String remoteRealm, fEventInputStream in, fEventOutputStream out, boolean initiator)
            throws Exception
    {
        waitForInitialisation();
        byte[] shared;

        if (initiator)
        {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH");
            kpg.initialize(nSecurityConstants.DH_KeySize);
            KeyPair keypair = kpg.generateKeyPair();
            DHParameterSpec dhps = ((DHPublicKey) keypair.getPublic()).getParams();

            BigInteger G = dhps.getG();
            BigInteger P = dhps.getP();
            int leng = dhps.getL();

            byte[] raw_public = keypair.getPublic().getEncoded();
            KeyAgreement ka = KeyAgreement.getInstance("DH");
            ka.init(keypair.getPrivate());
            byte[] gBytes = G.toByteArray();
            byte[] pBytes = P.toByteArray();
            out.writeString(localRealm);
            out.writeByteArray(gBytes);
            out.writeByteArray(pBytes);
            out.writeInt(leng);
            out.writeByteArray(raw_public);
            byte[] raw_sig;

            synchronized (mySignature)
            {
                mySignature.update(fStringByteConverter.convert(localRealm));
                mySignature.update(gBytes);
                mySignature.update(pBytes);
                mySignature.update(raw_public);
                raw_sig = mySignature.sign();
                mySignature.initSign(myPrivateKey);
            }
            out.writeByteArray(raw_sig);
            out.flush();

            byte[] remotePublicEnc = in.readByteArray();
            byte[] sig = in.readByteArray();

            Signature v = getValidator(remoteRealm);
            boolean verified;

            if (v == null)
            {
                fLogger.println(fLogger.sFatal, "Unable to locate certificate store for " + remoteRealm + ", unable to authenticate");
                throw new Exception("No certificate store found for realm " + remoteRealm + ", unable to authenticate server");
            }
            else
            {
                synchronized (v)
                {
                    v.update(remotePublicEnc);
                    verified = v.verify(sig);
                    v.initVerify(myKeyStore.getCertificate(remoteRealm).getPublicKey());
                }
            }
            if (!verified)
            {
                throw new Exception("Invalid signature from realm " + remoteRealm + ", unable to authenticate server");
            }

            KeyFactory kf = KeyFactory.getInstance("DH");
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(remotePublicEnc);
            PublicKey remotePublicKey = kf.generatePublic(x509KeySpec);
            ka.doPhase(remotePublicKey, true);

            shared = ka.generateSecret();
        }
        else
        {
            byte[] gBytes = in.readByteArray();
            byte[] pBytes = in.readByteArray();
            int leng = in.readInt();

            byte[] remotePublicEnc = in.readByteArray();
            byte[] sig = in.readByteArray();

            Signature v = getValidator(remoteRealm);
            boolean verified;
            if (v == null)
            {
                fLogger.println(fLogger.sFatal, "Unable to locate certificate store for " + remoteRealm + ", unable to authenticate");
                throw new Exception("No certificate store found for realm " + remoteRealm + ", unable to authenticate server");
            }
            else
            {
                synchronized (v)
                {
                    v.update(fStringByteConverter.convert(remoteRealm));
                    v.update(gBytes);
                    v.update(pBytes);
                    v.update(remotePublicEnc);
                    verified = v.verify(sig);
                    v.initVerify(myKeyStore.getCertificate(remoteRealm).getPublicKey());
                }
            }
            if (!verified)
            {
                throw new Exception("Invalid signature from realm " + remoteRealm + ", unable to authenticate server");
            }
            BigInteger G = new BigInteger(gBytes);
            BigInteger P = new BigInteger(pBytes);

            KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH");
            kpg.initialize(new DHParameterSpec(P, G, leng));
            KeyPair localKeyPair = kpg.generateKeyPair();

            byte[] publicKeyEnc = localKeyPair.getPublic().getEncoded();
            out.writeByteArray(publicKeyEnc);
            byte[] raw_sig;
            synchronized (mySignature)
            {
                mySignature.update(publicKeyEnc);
                raw_sig = mySignature.sign();
                mySignature.initSign(myPrivateKey);
            }

            out.writeByteArray(raw_sig);
            out.flush();

            KeyAgreement ka = KeyAgreement.getInstance("DH");
            ka.init(localKeyPair.getPrivate());

            KeyFactory kf = KeyFactory.getInstance("DH");
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(remotePublicEnc);
            PublicKey remotePublicKey = kf.generatePublic(x509KeySpec);
            ka.doPhase(remotePublicKey, true);

            shared = ka.generateSecret();
        }
        return new nSessionCrypto(shared);
    }

    /**
     * Gets the servers public certificate for the passed in realm
     *
     * @param localRealm
     *            the realm the request is from
     * @throws Exception
     *             thrown in the event of an error
     * @return returns encoded certificate for the passed in realm
     */
    public final byte[] getPublicCert(String localRealm) throws Exception
    {
        waitForInitialisation();
        return myKeyStore.getCertificate(localRealm).getEncoded();
    }

    /**
     * Generates the keystore for this server in the event one does not exist in
     * the data directory
     *
     * @throws Exception
     *             throw on error
     */
    private void generateKeyStore() throws Exception
    {
        fLogger.println(fLogger.sSecurity, "Startup: Initialising Realm Public and Private RSA Key");

        // Warn that key generation is slow on old JVMs
        try
        {
            boolean veryslow = false;
            String version = System.getProperty("java.version");

            if (version.startsWith("1.3"))
            {
                veryslow = true;
            }
            else if (version.startsWith("1.2"))
            {
                veryslow = true;
            }
            else if (version.startsWith("1.1"))
            {
                veryslow = true;
            }
            if (veryslow)
            {
                fLogger.println(fLogger.sLog, "Startup: Generation of a certificate with keysize of " + nSecurityConstants.RSA_KeySize + " may take some time with this version, please wait");
            }
        }
        catch (Exception e)
        {
        }

        fCertGenerator certGen = fJDKHelper.getCertGenerator();
        certGen.init("RSA", "SHA1withRSA");
        certGen.generate(nSecurityConstants.RSA_KeySize);
        fLogger.println(fLogger.sSecurity, "Startup: Generated RSA Key Pair of " + nSecurityConstants.RSA_KeySize + " bits");
        myCert = certGen.getSelfCertificate(tlr.getInstance().getLocalRealm(),
                "Automatically generated by the realm server, for more information contact example-vendor, +15555550100", "Example Vendor", "London",
                "Great Britain", "GB", 315360000L);

        myKeyStore = KeyStore.getInstance("JKS");
        String localRealm = tlr.getInstance().getLocalRealm();
        myKeyStore.load(null, myPassword.toCharArray());

        myPrivateKey = certGen.getPrivateKey();
        myKeyStore.setKeyEntry(localRealm, myPrivateKey, myPassword.toCharArray(), new Certificate[] { myCert });
        saveKeyStore();
        fLogger.println(fLogger.sLog, "Startup: Stored Certificate and private key in servers keystore");
        fLogger.println(fLogger.sLog, "Startup: Completed Realm Public and Private RSA Key");
    }

    /**
     * Saves the current state of the keystore to file
     *
     * @throws Exception
     *             thrown in the event of an error
     */
    private void saveKeyStore() throws Exception
    {
        FileOutputStream fis = fFile.openFileOutputStream(myKeyStoreName, false);
        try
        {
            myKeyStore.store(fis, myPassword.toCharArray());
            fis.flush();
        }
        finally
        {
            fis.close();
        }
    }

    /**
     * Reloads the servers public and private keys along with the certificates
     * store in myKeyStoreName
     *
     * @throws Exception
     *             thrown in the event of an error
     */
    private void reloadKeyStore() throws Exception
    {
        fLogger.println(fLogger.sLog, "Startup: Reloading Realm Public and Private RSA Key");

        myKeyStore = KeyStore.getInstance("JKS");
        String localRealm = tlr.getInstance().getLocalRealm();

        FileInputStream fis = fFile.openFileInputStream(myKeyStoreName);
        try
        {
            myKeyStore.load(fis, localRealm.toCharArray());
        }
        finally
        {
            fis.close();
        }
        myCert = (X509Certificate) myKeyStore.getCertificate(localRealm);
        myCert.checkValidity();
        myPrivateKey = (PrivateKey) myKeyStore.getKey(localRealm, localRealm.toCharArray());
        fLogger.println(fLogger.sLog, "Startup: Completed Realm Public and Private RSA Key");
    }

    /**
     * Creates the cluster security manager for this server
     */
    private nSecurityManager()
    {
        fLogger.println(fLogger.sLog, "Startup: Scheduling cluster cryptograhic initialisation");
        fThreadPool.getCommonThreadPool().addTask(this);
    }

    /**
     * Initialises the signing signature and a verifying signature for every
     * certificate held in the keystore
     *
     * @throws NoSuchAlgorithmException
     *             thrown if the signing algorithim is not supported
     * @throws InvalidKeyException
     *             thrown if there is an invalid key loaded
     * @throws KeyStoreException
     *             thrown if the internal keystore cannot be initialised
     */
    private void initialise() throws NoSuchAlgorithmException, InvalidKeyException, KeyStoreException
    {
        mySignature = Signature.getInstance("SHA1withRSA");
        mySignature.initSign(myPrivateKey);

        Enumeration e = myKeyStore.aliases();
        synchronized (myValidators)
        {
            while (e.hasMoreElements())
            {
                String alias = e.nextElement().toString();

                try
                {
                    Signature v = loadCertificate((X509Certificate) myKeyStore.getCertificate(alias));
                    myValidators.put(alias, v);
                    fLogger.println(fLogger.sLog, "Startup: Reloading Realm Public for " + alias + " " + v.toString());
                }
                catch (Exception ex)
                {
                    fLogger.println(fLogger.sLog, "Startup: Unable to load certificate for " + alias);
                    fLogger.println(ex);
                }
            }
        }
    }

    /**
     * Returns a signature initialised to verify with the passed in
     * certificate
     *
     * @param cert
     *            the certificate
     * @throws NoSuchAlgorithmException
     *             is the signing algorithim is not supported
     * @throws InvalidKeyException
     *             is the certificate is invalid
     * @return an initialised verifying signature
     */
    private static Signature loadCertificate(X509Certificate cert) throws NoSuchAlgorithmException, InvalidKeyException
    {
        Signature ret = Signature.getInstance("SHA1withRSA");
        ret.initVerify(cert.getPublicKey());
        return ret;
    }

    /**
     * Will block until the security manager has been initialised, or throw an
     * exception if security is disabled
     *
     * @throws Exception
     *             thrown if no supported crypto API was found
     */
    private void waitForInitialisation() throws Exception
    {
        if (!enabled)
        {
            throw new Exception("No supported crypto API found");
        }
        while ((!isInitialised) && (enabled))
        {
            fLogger.println(fLogger.sInformative, "Waiting for security to initialise");
            try
            {
                Thread.sleep(100);// 100ms
            }
            catch (InterruptedException e)
            {
                fLogger.println(fLogger.sFatal, e);
            }
        }
        if (!enabled)
        {
            throw new Exception("Cluster security failed to initialise");
        }
    }

    /**
     * Threaded method which is called to initiate the cryptographic setup
     */
    @Override
    public final void execute()
    {
        myKeyStoreName = fEnvironment.getDataDir() + "/RealmSpecific" + File.separator + "server.jks";
        myPassword = tlr.getInstance().getLocalRealm();

        try
        {
            Signature signature = Signature.getInstance("SHA1withRSA");
            fLogger.println(fLogger.sLog, "Startup: Using SHA1withRSA, name " + signature.getAlgorithm() + "  Provider = "
                    + signature.getProvider().getName());
        }
        catch (Throwable t)
        {
            enabled = false;
            fLogger.println(fLogger.sFailure, "Startup: Unable to locate a SHA1withRSA digest. This is required to sign events within a cluster");
        }

        try
        {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("DH");
            fLogger.println(fLogger.sLog, "Startup: Using DH for shared secret generation, Provider = " + keyPairGenerator.getProvider().getName());
        }
        catch (Throwable t)
        {
            enabled = false;
            fLogger.println(fLogger.sFailure, "Startup: Unable to locate a DH KeyPair Generator. This is required to establish cluster connections");
        }

        if (!enabled)
        {
            fLogger.println(fLogger.sFailure, "Startup: Cluster Security manager can not locate KeyPair Generator and/or a Digest for inter node communication");
            fLogger.println(fLogger.sFailure, "Startup: Clustering will now be disabled. Please check the Java Security Manager for a correct installation");
            return;
        }

        if (fFile.exists(new File(myKeyStoreName)))
        {
            try
            {
                reloadKeyStore();
            }
            catch (Exception e)
            {
                fLogger.println(fLogger.sFatal, e);
                enabled = false;
                return;
            }
        }
        else
        {
            try
            {
                generateKeyStore();
            }
            catch (Exception e)
            {
                fLogger.println(fLogger.sFatal, e);
                enabled = false;
                return;
            }
        }

        try
        {
            initialise();
        }
        catch (NoSuchAlgorithmException | InvalidKeyException | KeyStoreException e)
        {
            fLogger.println(fLogger.sFatal, e);
            enabled = false;
        }

        fLogger.println(fLogger.sLog, "Startup: Cluster cryptograhic initialisation, complete");
        isInitialised = true;
    }

    /**
     * Returns false as this task does not need to be re-queued to run again.
     *
     * @return false, all the time
     */
    @Override
    public final boolean reQueue()
    {
        return false;
    }

    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append("KeyStore name : " + myKeyStoreName + "\n");
        try
        {
            Enumeration e = myKeyStore.aliases();
            while (e.hasMoreElements())
            {
                String key = (String) e.nextElement();
                buff.append("Known entities : " + key + ", Public Key : " + myKeyStore.getCertificate(key).getPublicKey().toString() + "\n");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return buff.toString();
    }

}
