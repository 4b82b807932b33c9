package com.cydalor.youid;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The one queued certificate task, kept serialized in the default preferences until GenRecovery
 * has finished it. state holds GenRecovery's bits: 1 request made, 2 certificate held, 4 profile
 * posted, 0x10 .p12 saved; STATE_QUEUED marks a task that is queued and not yet started.
 */
public class CertQueueItem implements Serializable {
    /**
     * Only one item fits under this key, so storing a new task replaces any task still queued.
     */
    static final String PREF_KEY = "cert_queue_item";
    public static final int STATE_QUEUED = 8;

    public CertInfo certinfo;
    /**
     * New items start as STATE_QUEUED; GenRecovery's bits replace it as steps finish.
     */
    public int state = STATE_QUEUED;
    public int cert_issued;
    public int cid = -1;
    public String cert_req;
    public String cert_cipher;
    public int wait_purchase = 0;

    public CertQueueItem(CertInfo _certinfo) {
        certinfo = _certinfo;
        // Copied when the task is queued, so later changes to cdata.Issued don't reach this item.
        cert_issued = _certinfo.cdata.Issued;
        cert_cipher = _certinfo.getCipherName();
    }

    /**
     * Null when nothing is queued, and also when the stored text can't be decoded or deserialized,
     * since every exception is caught.
     */
    public static CertQueueItem LoadFromPref(SharedPreferences pref) {
        String data = pref.getString(PREF_KEY, null);
        if (data == null)
            return null;
        try {
            // Base64.DEFAULT decoding also reads the NO_WRAP text that StoreToPref writes.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT)));
            return (CertQueueItem) in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * On any failure the exception is swallowed and the previously stored item, if any, stays.
     */
    public void StoreToPref(SharedPreferences pref) {
        try {
            ByteArrayOutputStream bf = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bf);
            out.writeObject(this);
            out.close();
            // commit() writes synchronously, so code that runs right after this call loads this
            // item.
            pref.edit().putString(PREF_KEY, Base64.encodeToString(bf.toByteArray(), Base64.NO_WRAP)).commit();
        } catch (Exception e) {
        }
    }

    public void RemoveFromPref(SharedPreferences pref) {
        pref.edit().remove(PREF_KEY).commit();
    }
}
