/*
 * Builds the security objects used to check SSL connections. loadValidator turns a driver
 * configuration that carries a revocation list into a connection validator. It builds that
 * validator either from a configured class created by reflection or from the built-in fCRLHandler.
 * extractSubject reads the peer's certificate chain from an SSL session and asks the login
 * context's validator, if there is one, to approve the peer. It then checks each certificate's
 * validity dates and gathers principals and serial-number credentials into an fSubject. A null
 * result means either that checkSSL was false or that the connection was rejected and its socket
 * closed.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fConnectionValidator;
import com.zalvavio.foundation.security.fCredential;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fPrincipal;
import com.zalvavio.foundation.security.fServerLoginContext;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.util.StringTokenizer;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;
import javax.security.cert.X509Certificate;

public class fSubjectHelper {

    /**
     * Returns null unless config is an fBaseSSLConfig with a non-null CRL. Any failure while
     * loading is logged as fatal and rethrown as an IOException carrying the original message.
     */
    public static fConnectionValidator loadValidator(fDriverConfig config) throws IOException {
        fConnectionValidator fcv = null;
        if ((config instanceof fBaseSSLConfig)) {
            fBaseSSLConfig bsc = (fBaseSSLConfig)config;
            if(bsc.getCRL() != null){
                try{
                    if(bsc.getCRLClassName() != null){
                        Class handler = Class.forName(bsc.getCRLClassName());
                        if(handler != null){
                            Class[] apramsClass = new Class[2];
                            apramsClass[0] = String.class;
                            apramsClass [1] = String.class;
                            Object o;
                            // A public (String, String) constructor is looked up, and it receives
                            // the config name and then the CRL value in that order.
                            Constructor c = handler.getConstructor(apramsClass);
                            if(c != null){
                                Object[] constArgs = new Object[2];
                                constArgs[0] = config.getName();
                                constArgs[1] = bsc.getCRL();
                                o = c.newInstance(constArgs);
                            }else{
                                o = handler.newInstance();
                            }
                            // The loaded object must implement fConnectionValidator. The Exception
                            // thrown here is caught below and turned into an IOException.
                            if(!(o instanceof fConnectionValidator)){
                                throw new Exception("Class "+bsc.getCRLClassName()+" is not of required type, please contact support");
                            }
                            fcv = ((fConnectionValidator)o);
                            fLogger.println(fLogger.sAudit,"Security, loaded certificate revocation class "+bsc.getCRLClassName());
                        }
                    }else{
                        // When a CRL is set but no class name is given, the built-in fCRLHandler
                        // is created from the CRL value alone.
                        fcv = new fCRLHandler(bsc.getCRL());
                    }
                }catch(Exception e){
                    fLogger.log.report(fLogger.sFatal, e);
                    throw new IOException("Unable to load CRL : "+e.getMessage());
                }
            }

        }
        return fcv;
    }

    /**
     * When checkSSL is false nothing is inspected and null is returned. Otherwise socket and
     * sslSession must both be non-null.
     */
    public static fSubject extractSubject(String claimedUser, Socket socket, SSLSession sslSession, boolean checkSSL, fLoginContext authHandler) {
        fSubject fSubject = null;
        boolean sessionValid = true;
        X509Certificate[] certChain = null;
        if (checkSSL) {
            try {
                certChain = sslSession.getPeerCertificateChain();
                Vector subjects = new Vector();
                Vector creds = new Vector();
                X509Certificate[] certChainNew = null;
                try {
                    if(authHandler instanceof fServerLoginContext){
                        fServerLoginContext fLsc = (fServerLoginContext)authHandler;
                        // The validator receives the claimed user, the remote address and the peer
                        // certificates. A false result, or any Throwable, marks the session
                        // invalid, but the chain is still walked so that date problems are logged
                        // as well.
                        if(fLsc.getConnectionValidator() != null && !fLsc.getConnectionValidator().isValid(claimedUser, socket.getRemoteSocketAddress(), sslSession.getPeerCertificates())){
                            sessionValid = false;
                        }
                    }

                }catch(Throwable c){
                    c.printStackTrace();
                    sessionValid = false;
                }
                // Each certificate that passes its date check adds a DN principal and a
                // SerialNumber credential. A certificate that fails adds nothing and invalidates
                // the whole session.
                for (int buf = 0; buf < certChain.length; buf++) {
                    try {
                        certChain[buf].checkValidity();
                        if (buf == 0) {
                            String dn = certChain[buf].getSubjectDN().getName();
                            // For the DN "CN=alice,OU=dev,O=org" only the CN pair matches, so cn
                            // becomes "alice". Several CN pairs are joined with no separator.
                            StringTokenizer st = new StringTokenizer(dn, ",");
                            StringBuffer cn = new StringBuffer("");
                            while (st.hasMoreTokens()) {
                                String pair = st.nextToken();
                                int pos = pair.indexOf("=");
                                if (pos != -1) {
                                    String key = pair.substring(0, pos).trim();
                                    String val = pair.substring(pos + 1).trim();
                                    if (key.equalsIgnoreCase("CN")) {
                                        cn.append(val);
                                    }
                                }
                            }
                            String theHost = "";
                            // The reverse DNS lookup runs only when the global flag is set. If the
                            // lookup throws, the literal IP address is used instead.
                            if (fConnectionDetails.sEnableReverseDNSLookups) {
                                try {
                                    theHost = socket.getInetAddress().getHostName();
                                } catch (Exception ee) {
                                    theHost = socket.getInetAddress().getHostAddress();
                                }
                            } else {
                                theHost = socket.getInetAddress().getHostAddress();
                            }
                            fPrincipal fp = new fPrincipal(cn + "@" + theHost);
                            fp.setHashCode(98);
                            subjects.add(fp);
                        }
                        fPrincipal fp = new fPrincipal(certChain[buf].getSubjectDN().toString());
                        // The hash codes order the principals: the CN@host principal gets 98, and
                        // certificate i gets 98-(i+1), so the chain entries get 97, 96, 95 and so
                        // on.
                        fp.setHashCode(98 - (buf + 1));
                        subjects.add(fp);
                        creds.add(new fCredential("SerialNumber", certChain[buf].getSerialNumber().toByteArray()));
                    } catch (CertificateExpiredException e) {
                        fLogger.log.report(fLogger.sSecurity, "Certificate has expired, id=" + socket.getInetAddress().toString() + " Not After:" + certChain[buf].getNotAfter().toString());
                        sessionValid = false;
                    } catch (CertificateNotYetValidException e) {
                        fLogger.log.report(fLogger.sSecurity, "Certificate not yet valid, id=" + socket.getInetAddress().toString() + " Not Before:" + certChain[buf].getNotBefore().toString());
                        sessionValid = false;
                    }
                }
                // The subject is built even when sessionValid is false. It is dropped below in
                // that case.
                fSubject = new fSubject(subjects, creds, null, true);
            } catch (SSLPeerUnverifiedException e) {
                // getPeerCertificateChain throws this when the peer presented no verified
                // certificate, and the session is then treated as invalid.
                fLogger.log.report(fLogger.sSecurity, "SSL Peer unverified. Peer host = " + socket.getInetAddress().toString() + " Reason:" + e.getMessage());
                sessionValid = false;
            }
            // An invalid session closes the socket, ignoring any close error, and returns null, so
            // callers must not keep using that socket.
            if (!sessionValid) {
                fLogger.log.report(fLogger.sSecurity, "Session will now be terminated for " + socket.getInetAddress().toString());
                try {
                    socket.close();
                } catch (Exception e) {
                }
                ;
                fSubject = null;
            } else if (fLogger.canLog(fLogger.sSuccess)) {
                fLogger.log.report(fLogger.sSuccess, "Certificate validated successfully for " + socket.getInetAddress().toString());
                for (int i = 0; i < certChain.length; i++) {
                    fLogger.log.report(fLogger.sSuccess, "Cert[" + i + "] DN = " + certChain[i].getSubjectDN().toString());
                    fLogger.log.report(fLogger.sSuccess, "Cert[" + i + "] Serial Number = " + certChain[i].getSerialNumber().toString());
                }
            }
        }
        return fSubject;
    }
}
