package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fBaseTransportObject;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;

/** fCredential.java:impl of Java JAAS credential
 */

public class fCredential extends fBaseTransportObject {
    private byte[] myCredential=null;
    private String myName=null;
    public static final String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.8 $";

    /**
     * Null time constructor for Externalizable
     *
     */
    public fCredential(){
        // To be used by the serialization API only
        myName = "Anonymous";
        myCredential = fStringByteConverter.convert(myName);
    }

    public fCredential(final String pName, final byte[] pCredential){
       myName = pName;
       myCredential = pCredential;
    }

    public String getName(){
        return myName;
    }
    public byte[] getCredential(){
        return myCredential;
    }

    public boolean equals(final Object pObject) {
        if (pObject == this) return true;
        if (!(pObject instanceof fCredential)) return false;
        final fCredential mOther = (fCredential) pObject;
        if (!mOther.canEqual((Object) this)) return false;
        if (this.myName == null) return mOther.myName == null;
        return this.myName.equals(mOther.myName);
    }

    public int hashCode() {
        return this.myName == null ? 0 : this.myName.hashCode();
    }

    public boolean canEqual(final Object pObject) {
        return pObject instanceof fCredential;
    }

    /**
     * Relies on externalized data to create an instance of this class
     */
    public void readExternal(final fEventInputStream pIn)throws IOException, ClassNotFoundException {
        myName=pIn.readString();
        myCredential=pIn.readByteArray();
    }

    /**
     * Writes data from this object to the output stream
     */
    public void writeExternal(final fEventOutputStream pOut)throws IOException {
        pOut.writeString(myName);
        pOut.writeByteArray(myCredential);
    }

    /**Return size in byte*/
    public int getSize() {
        return (4 + myName.length()) + (4 + myCredential.length);
    }

}
