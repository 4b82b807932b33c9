package com.cydalor.youid;

import java.io.Serializable;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.spongycastle.pkcs.PKCS10CertificationRequest;

/**
 * The subject data of one identity card and what is made from it: the form's fields, its WebIDs,
 * the storage provider (idp) and sign-in provider (pdp), the settings of the certificate, and the
 * generated key, certificate or request.
 */
public class CertData implements Serializable {
    /**
     * Name, Organization, Email, Country and State come from the old certificate on renewal, and
     * Name and Email come from the account after a social sign-in. GenCert needs Name when Email
     * is null or empty.
     */
    public String Name;
    public String Organization;
    public String Email;
    public String Country;
    public String State;
    // the e-mail address of the signed-in account, put in the SAN unless cert_anonym
    public String AccEmail;
    public boolean cert_anonym = false;

    /**
     * Filled from the old certificate's WebIDs on renewal, or from the account's webid after a
     * sign-in. It may stay empty.
     */
    public ArrayList<WebID> Webid_lst = new ArrayList<WebID>();

    /**
     * MainActivity sets idp on every path but sets pdp only after a social sign-in.
     */
    public IdP_Prov idp;
    public IdP_Prov pdp;

    // renewal of an existing card: prof_dir is its "<provider>/<directory>" extension
    public boolean isRenew = false;
    public String prof_dir;

    /**
     * GenCert passes CertType to CertInfo.setCertType, and CertQueueItem copies Issued into
     * cert_issued.
     */
    public int CertType;
    public int KeyType;
    public int HashType;
    public int Issued;
    public int KeyUsage;
    public int ExtKeyUsage;
    public int NsKeyUsage;

    public X509Certificate x509;
    // the request is kept as PEM text in CertQueueItem.cert_req, so it is not serialized
    public transient PKCS10CertificationRequest x509req;
    public KeyPair pkey;
}
