/*
 * Represents a security identity as an ordered list of principals plus public and private
 * credentials, keyed by the first principal's text, such as "alice@host1". User and host parts are
 * split from that key at the first "@", and their byte encodings are cached lazily on first use.
 * Instances cross the wire through readExternal or parseFromExternal and writeExternal or
 * writeExternalCompatible, which share one layout: principals followed by an optional
 * public-credential block. Private credentials are never written. A leading int picks the layout:
 * 1 is read as the older form, whose first int is the principal count, and other values are a
 * Subject or Group type marker followed by the mask.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fBaseTransportObject;
import com.zalvavio.foundation.collections.ByteArrayWrapper;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;

public class fSubject extends fBaseTransportObject {
    /**
     * Identity key. It stays null until a constructor, a read or the first toString call sets it,
     * and toString copies it from the first principal.
     */
    protected String m_key = null;
    private String myHost = null;
    private String myUser = null;
    private byte[] myHostByte;
    private byte[] myUserByte;
    /**
     * Per-index cache of encoded principal user parts. It is sized to the principal count and
     * reallocated, dropping earlier entries, when that count changes.
     */
    private byte[][] myPrincipalByte;
    private ByteArrayWrapper myUserWrapper;
    private ByteArrayWrapper[] myPrincipalWrapper;
    /**
     * Written and read as a long in the typed wire form; the readers and writers pass it through
     * unchanged.
     */
    protected long mask = 0;

    private Vector<fPrincipal> m_Principals = null;
    private Vector<fCredential> m_PubCredentials = null;
    /**
     * Transient and written by neither writer, so private credentials never travel with the
     * serialized form.
     */
    private transient Vector<fCredential> m_PriCredentials = null;
    private transient boolean _isGroup = false;
    public final boolean isAuthenticated;
    /**
     * Type markers for the leading int of the typed wire form; writeExternalfSubject always writes
     * Subject (0).
     */
    static public final int Subject = 0;
    static public final int Group = 2;
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.36 $";

    public fSubject() {
        this(false);
    }

    /**
     * Starts with empty principal and credential vectors, so m_key stays null until a principal is
     * added and toString runs.
     */
    private fSubject(boolean isAuthenticated) {
        m_Principals = new Vector<fPrincipal>();
        m_PubCredentials = new Vector<fCredential>();
        m_PriCredentials = new Vector<fCredential>();
        this.isAuthenticated = isAuthenticated;
    }

    public fSubject(Vector<fPrincipal> Principals, Vector<fCredential> PubCredentials, Vector<fCredential> PriCredentials, boolean isAuthenticated) {
        m_Principals = Principals;
        m_PubCredentials = PubCredentials;
        m_PriCredentials = PriCredentials;
        // The key comes from the first principal, so an empty Principals vector throws here.
        m_key = m_Principals.elementAt(0).toString();
        this.isAuthenticated = isAuthenticated;
    }

    public fSubject(String Key, boolean isAuthenticated) {
        this(isAuthenticated);
        m_key = Key;
        fPrincipal prin = new fPrincipal(m_key);
        m_Principals.add(prin);
    }

    public fSubject(String Key) {
        this(Key, false);
    }

    public fSubject(String User, String Host, boolean isAuthenticated) {
        // Builds a key such as "alice" + "@" + "host1" = "alice@host1", which getUser and getHost
        // later split apart.
        this(User + "@" + Host, isAuthenticated);

    }

    public fSubject(String User, String Host) {
        this(User, Host, false);
    }

    public fSubject(Vector<fPrincipal> Principals, Vector<fCredential> PubCredentials, Vector<fCredential> PriCredentials) {
        this(Principals, PubCredentials, PriCredentials, false);
    }

    public fSubject(Vector<fPrincipal> Principals) {
        this(Principals, new Vector<fCredential>(), new Vector<fCredential>());
    }

    public boolean isGroup() {
        return _isGroup;
    }

    public Vector<fPrincipal> getPrincipals() {
        return m_Principals;
    }

    public Vector<fCredential> getPrivateCredentials() {
        return m_PriCredentials;
    }

    public Vector<fCredential> getPublicCredentials() {
        return m_PubCredentials;
    }

    public String getKey() {
        return toString();
    }

    public synchronized String getHost() {
        if (myHost == null) {
            String key = getKey();
            // With no "@", indexOf returns -1 and the start becomes 0, so the whole key is the
            // host: "alice@host1" gives "host1", and "alice" gives "alice".
            myHost = key.substring(key.indexOf("@") + 1, key.length());
        }
        return myHost;
    }

    public byte[] getHostByte() {
        if (myHostByte == null) {
            myHostByte = fStringByteConverter.convert(getHost());
        }
        return myHostByte;
    }

    public ByteArrayWrapper getUserByteWrapper() {
        if (myUserWrapper == null) {
            myUserWrapper = new ByteArrayWrapper(getUserByte());
        }
        return myUserWrapper;
    }

    public byte[] getUserByte() {
        if (myUserByte == null) {
            myUserByte = fStringByteConverter.convert(getUser());
        }
        return myUserByte;
    }

    public byte[] getPrincipalByte(int i) {
        // Reallocate when the principal count has changed since the last call, discarding earlier
        // cached encodings.
        if (myPrincipalByte == null || myPrincipalByte.length != m_Principals.size()) {
            myPrincipalByte = new byte[m_Principals.size()][];
        }
        if (myPrincipalByte[i] == null) {
            // Encodes only the part of principal i that comes before "@".
            myPrincipalByte[i] = fStringByteConverter.convert(getUser(getPrincipal(i)));
        }
        return myPrincipalByte[i];
    }

    public ByteArrayWrapper getPrincipalByteWrapper(int i) {
        if (myPrincipalWrapper == null || myPrincipalWrapper.length != m_Principals.size()) {
            myPrincipalWrapper = new ByteArrayWrapper[m_Principals.size()];
        }
        if (myPrincipalWrapper[i] == null) {
            myPrincipalWrapper[i] = new ByteArrayWrapper(getPrincipalByte(i));
        }
        return myPrincipalWrapper[i];
    }

    public fPrincipal addPrincipal(String PrincipalUser) {
        // Stored lower-cased, so "Alice@H" is added as "alice@h". m_key and the cached user, host
        // and byte values are not refreshed.
        fPrincipal prin = new fPrincipal(PrincipalUser.toLowerCase());
        m_Principals.add(prin);
        return prin;
    }

    public fPrincipal getPrincipal(int index) {
        // An index at or past the end yields null rather than an exception.
        if (index >= m_Principals.size()) {
            return null;
        }

        return m_Principals.elementAt(index);
    }

    public fPrincipal getPrincipalUser(int index) {
        if (index >= m_Principals.size()) {
            return null;
        }
        return m_Principals.elementAt(index);
    }

    public int getNumberOfPrincipals() {
        return m_Principals.size();
    }

    public String getUser() {
        if (myUser == null) {
            String key = getKey();
            int pos = key.indexOf("@");
            // pos>0 rejects both a missing "@" and one at position 0, which leaves myUser null and
            // re-examines the key on every call. "alice@host1" gives "alice", and "alice" gives
            // null.
            if (pos>0)
                myUser = key.substring(0, pos);
        }
        return myUser;
    }

    public String getUser(fPrincipal prin) {
        // Unlike getUser(), this falls back to the whole principal text when there is nothing
        // before "@".
        int pos = prin.toString().indexOf("@");
        if (pos>0)
            return prin.toString().substring(0, pos);
        else
            return prin.toString();
    }

    public String toString() {
        // Groups report getName(), which is the raw m_key without the lazy fill below.
        if (isGroup()) return getName();
        if (m_key == null) {
            m_key = m_Principals.elementAt(0).toString();
        }
        return m_key;
    }

    public int hashCode() {
        // Hashes the stored key as it stands, without the lazy fill from the first principal that
        // toString performs.
        return m_key.hashCode();
    }

    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof fSubject)) return false;
        fSubject other = (fSubject) o;
        if (!other.canEqual((Object) this)) return false;
        // Subjects are equal only when they hold equal principals in the same order; credentials,
        // mask and key are not compared.
        if (m_Principals.size() != other.m_Principals.size()) return false;
        for (int i = 0; i < m_Principals.size(); i++) {
            if (!m_Principals.get(i).equals(other.m_Principals.get(i)))
                return false;
        }
        return true;
    }

    public boolean canEqual(Object other) {
        return other instanceof fSubject;
    }


    /**
     * Reads the fSubject object from the given <CODE>fEventInputStream</CODE>.
     *
     * @param in <CODE>fEventInputStream</CODE> object
     */
    public void readExternal(fEventInputStream in) throws java.io.IOException, ClassNotFoundException {
        int t = in.readInt();
        // Values above 3 are rejected. A value of 1 selects the older untyped layout, whose first
        // int is the principal count; other values are type markers followed by the mask.
        if (t > 3) throw new java.io.IOException("Unexpected value");
        if (t == 1) {
            readExternalfSubject(in, t);
        } else {
            mask = in.readLong();
            // A group marker stops reading here, and this method reads no principals after it.
            _isGroup = t == Group;
            if (!isGroup()) {
                t = in.readInt();
                readExternalfSubject(in, t);
            }
        }
    }

    public void readExternalfSubject(fEventInputStream in, int t) throws java.io.IOException, ClassNotFoundException {
        fPrincipal lPri;
        m_Principals = new Vector<fPrincipal>();
        for (int i = 0; i < t; i++) {
            lPri = new fPrincipal();
            lPri.readExternal(in);
            m_Principals.add(lPri);
        }

        // The credential block is optional; when it is absent, the existing m_PubCredentials is
        // kept rather than cleared.
        boolean exists = in.readBoolean();
        if (exists) {
            t = in.readInt();
            m_PubCredentials = new Vector<fCredential>();

            fCredential lcred;

            for (int i = 0; i < t; i++) {
                lcred = new fCredential();
                lcred.readExternal(in);
                m_PubCredentials.add(lcred);
            }

        }


        // A stream with zero principals makes elementAt(0) fail, so a readable subject carries at
        // least one principal.
        m_key = m_Principals.elementAt(0).toString();
    }

    /**
     * Writes the content of this <CODE>fSubject</CODE> object to a fEventOutputStream.
     *
     * @param out a <CODE>fEventOutputStream</CODE>
     */
    public void writeExternalCompatible(fEventOutputStream out) throws java.io.IOException {
        // The older layout starts with the principal count, so readExternal and parseFromExternal
        // take their legacy branch when that count is 1.
        writeExternalfSubjectOld(out);
    }

    public void writeExternal(fEventOutputStream out) throws java.io.IOException {
        writeExternalfSubject(out);
    }

    private void writeExternalfSubjectOld(fEventOutputStream out) throws java.io.IOException {
        out.writeInt(m_Principals.size());
        if (m_Principals.size() != 0) {
            for (int i = 0; i < m_Principals.size(); i++)
                m_Principals.elementAt(i).writeExternal(out);
        }
        if (m_PubCredentials != null) {
            out.writeBoolean(true);
            int t = m_PubCredentials.size();
            out.writeInt(t);
            if (t != 0) {
                for (int i = 0; i < m_PubCredentials.size(); i++)
                    m_PubCredentials.elementAt(i).writeExternal(out);
            }
        } else {
            out.writeBoolean(false);
        }
    }

    public void writeExternalfSubject(fEventOutputStream out) throws java.io.IOException {
        // Writes the Subject marker, then the mask, then the same principal and credential layout
        // as the older writer.
        out.writeInt(0);

        out.writeLong(mask);
        out.writeInt(m_Principals.size());
        if (m_Principals.size() != 0) {
            for (int i = 0; i < m_Principals.size(); i++)
                m_Principals.elementAt(i).writeExternal(out);
        }
        if (m_PubCredentials != null) {
            out.writeBoolean(true);
            int t = m_PubCredentials.size();
            out.writeInt(t);
            if (t != 0) {
                for (int i = 0; i < m_PubCredentials.size(); i++)
                    m_PubCredentials.elementAt(i).writeExternal(out);
            }
        } else {
            out.writeBoolean(false);
        }
    }

    public int getSize() {
        // Counts fixed header bytes only: 4 for an int and 1 for the flag, plus 4 for the
        // credential count when credentials exist. That gives 9 with credentials and 5 without;
        // principal and credential bodies are not included.
        int size = 4;
        if (m_PubCredentials != null) {
            size++;
            size += 4;
        } else {
            size++;
        }
        return size;
    }

    public String getName() {
        return m_key;
    }

    public static fSubject parseFromExternal(fEventInputStream in) throws ClassNotFoundException, java.io.IOException {
        int t = in.readInt();
        fSubject subject;
        // A group marker builds an fAclGroup, reads its mask and hands the rest of the stream to
        // that class's own reader.
        if (t == Group) {
            subject = new fAclGroup();
            subject.mask = in.readLong();
            ((fAclGroup) subject).readExternalfAclGroup(in);
        } else {
            subject = new fSubject();
            // Makes the same legacy-versus-typed choice as readExternal, but on a fresh instance
            // and without the check for values above 3.
            if (t == 1) {
                subject.readExternalfSubject(in, t);
            } else {
                subject.mask = in.readLong();
                t = in.readInt();
                subject.readExternalfSubject(in, t);
            }
        }
        return subject;
    }
}
