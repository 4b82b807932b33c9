/*
 * Creates RSA key pairs with either a self-signed X.509 certificate or a PKCS#10 certification
 * request, and renders certificates as PEM, DER, PKCS#12, fingerprints, an openssl-like text dump
 * and template-filled profile documents. On the instance side, setCertType sets the validity
 * window and usage flags on cdata, and getCertGenKey obtains certgen_key, which becomes the
 * serial. genCertificate then builds the certificate or request and stores it with the key pair
 * back in cdata, where saveCert2Data and getReqTextPEM export it. On the static side,
 * collectCertData reads the RSA key, subject fields, dates, SAN URIs and two custom extensions
 * into a string map, and collectCommonData adds idp links and fingerprints to that map. The
 * profile methods add format-specific fragments to the map before handing it to a Helpers.Utils
 * template. File helpers read and write under a "YouID" folder on external storage, and many
 * methods swallow exceptions and return null.
 */
package com.cydalor.youid;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERIA5String;
import org.spongycastle.asn1.misc.MiscObjectIdentifiers;
import org.spongycastle.asn1.misc.NetscapeCertType;
import org.spongycastle.asn1.misc.NetscapeRevocationURL;
import org.spongycastle.asn1.misc.VerisignCzagExtension;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.util.ASN1Dump;
import org.spongycastle.asn1.x500.AttributeTypeAndValue;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.ExtendedKeyUsage;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.Extensions;
import org.spongycastle.asn1.x509.ExtensionsGenerator;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.asn1.x509.SubjectKeyIdentifier;
import org.spongycastle.asn1.x509.X509Name;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.openssl.PEMEncryptor;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.openssl.PEMWriter;
import org.spongycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.spongycastle.util.encoders.Hex;

/**
 * A simple wrapper for RSA certificate and extraction X509 data from it into
 * vCard, JSON, FOAF/RDF, etc
 */
public class CertInfo implements Serializable {
    /**
     * Input and output of certificate generation: setCertType and genCertificate read its subject
     * fields, usage flags, KeyType, HashType, Issued and idp, and genCertificate writes x509 or
     * x509req plus pkey into it. It must be non-null before setCertType, genCertificate, createSAN
     * or getCertGenKey runs.
     */
    public CertData cdata;
    public CertData CA_3data = null;
    public int paidDays = 0;
    public String file_name;
    public String ca_fname;
    public String cert_file_path;
    public String ca_file_path;
    /**
     * Only its null-ness is read in the code here: saveCert2Data uses it to choose which alias the
     * PKCS#12 entry gets.
     */
    public String ca_cert_data;
    public byte[] ca_cert_data_der;
    /**
     * When non-null and non-empty, genCertificate writes this as a URI issuer alternative name
     * into the certificate or into the request's extensions.
     */
    public String ca_cert_url = null;

    public byte[] p12_file_data;
    public Date dateBefore;
    public Date dateAfter;
    /**
     * Set to true by setCertType for type 5; setCertType never sets it back to false, so it stays
     * true if the type later changes.
     */
    public boolean extCA = false;
    /**
     * -1 means no key has been obtained yet. getCertGenKey fills it at most once, and
     * genCertificate returns 0 while it is still -1; once set, genCertificate also uses it as the
     * certificate serial number.
     */
    public int certgen_key = -1;
    /**
     * The dotted string forms are what X509Certificate.getExtensionValue takes in collectCertData.
     * The ASN1ObjectIdentifier forms below are used to write the extensions in genCertificate and
     * to match them in getCertText.
     */
    public static final String OBJ_KEY_IRI = "2.16.840.1.888777.1";
    public static final String OBJ_KEY_IRI_LN = "Certificate Key IRI";
    public static final String OBJ_PROF_DIR = "2.16.840.1.888777.2";
    public static final String OBJ_PROF_DIR_LN = "Profile Directory";
    public static final ASN1ObjectIdentifier ASN1_KEY_IRI = new ASN1ObjectIdentifier(
            OBJ_KEY_IRI);
    public static final ASN1ObjectIdentifier ASN1_PROF_DIR = new ASN1ObjectIdentifier(
            OBJ_PROF_DIR);

    /**
     * One shared generator, used only by saveCert2Data's PEM path to give the AES-256-CBC key
     * encryption its random IV.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * These five status flags are all cleared by setCertType whenever a new certificate type is
     * chosen.
     */
    boolean saved2file;
    boolean sentByMail;
    boolean sent2Safari;
    boolean wasSent;
    boolean persist2IDP;

    /**
     * Prepares cdata for a new certificate: it sets a 15-day validity window starting now, clears
     * the five status flags, and loads the app's usage flag sets for the given type.
     * genCertificate later reads dateBefore, dateAfter and these flags, so this must be called
     * before it. Each case sets bits that genCertificate maps one by one to X.509 bits.
     */
    public void setCertType(int certType) {
        // The current instant becomes notBefore; adding 15 days of DAY_OF_YEAR rolls across month
        // and year ends as needed, so a call at time T gives notAfter = T + 15 days.
        Calendar now = GregorianCalendar.getInstance();
        dateBefore = now.getTime();
        now.add(Calendar.DAY_OF_YEAR, 15);
        dateAfter = now.getTime();

        cdata.CertType = certType;
        saved2file = false;
        sentByMail = false;
        sent2Safari = false;
        wasSent = false;
        persist2IDP = false;

        // usage values are the app's own flag bits, mapped to X.509 bits in genCertificate()
        cdata.NsKeyUsage = 0;
        // In the cases below, KeyUsage bits are 1 digital signature, 4 key encipherment, 8 data
        // encipherment, 0x10 key agreement and 0x20 certificate signing. ExtKeyUsage bits are 1
        // server auth, 2 client auth, 4 code signing and 8 e-mail protection. NsKeyUsage bits are
        // 1 SSL client, 2 SSL server, 4 S/MIME, 8 object signing, 0x20 S/MIME CA and 0x40 object
        // signing CA.
        switch (certType) {
        // Type 0 gives digital signature (1), client auth (2) and Netscape SSL client (1).
        case 0:
            cdata.KeyUsage = 1;
            cdata.ExtKeyUsage = 2;
            cdata.NsKeyUsage = 1;
            break;
        // Type 1: 29 = 0x1D = 1+4+8+0x10 gives digital signature, key encipherment, data
        // encipherment and key agreement; 10 = 2+8 gives client auth and e-mail protection; 5 =
        // 1+4 gives SSL client and S/MIME.
        case 1:
            cdata.KeyUsage = 29;
            cdata.ExtKeyUsage = 10;
            cdata.NsKeyUsage = 5;
            break;
        // Type 2 has the same key usage as type 1 (29), but extended usage 8 gives e-mail
        // protection only and Netscape usage 4 gives S/MIME only.
        case 2:
            cdata.KeyUsage = 29;
            cdata.ExtKeyUsage = 8;
            cdata.NsKeyUsage = 4;
            break;
        // Type 3: extended usage 36 = 0x24 includes bit 4, code signing, and Netscape usage 8
        // gives object signing.
        case 3:
            cdata.KeyUsage = 1;
            cdata.ExtKeyUsage = 36;
            cdata.NsKeyUsage = 8;
            break;
        // Type 4 gives digital signature, server auth (1) and Netscape SSL server (2).
        case 4:
            cdata.KeyUsage = 1;
            cdata.ExtKeyUsage = 1;
            cdata.NsKeyUsage = 2;
            break;
        // Type 5 marks extCA and leaves ExtKeyUsage at whatever value it held before. 33 = 0x21
        // gives digital signature plus certificate signing, and 104 = 0x68 = 0x40+0x20+8 gives
        // object signing CA, S/MIME CA and object signing.
        case 5:
            extCA = true;
            cdata.KeyUsage = 33;
            cdata.NsKeyUsage = 104;
            break;
        // For any other type, ExtKeyUsage is cleared and NsKeyUsage stays at the 0 set above,
        // while KeyUsage keeps its previous value.
        default:
            cdata.ExtKeyUsage = 0;
        }
    }

    /**
     * Generates an RSA key pair and, depending on cdata.Issued, a self-signed certificate (0 or 2)
     * or a PKCS#10 request (1). It returns 1 on success, -1 when KeyType selects a non-RSA key,
     * and 0 when certgen_key is unset or any step throws. The same extension set is built for both
     * outputs: the request path collects extensions in an ExtensionsGenerator, while the
     * certificate path adds them directly to the builder, which is why each step checks Issued.
     */
    public int genCertificate() {
        BigInteger serial = null;
        // Defaults used when KeyType or HashType hold a value the switches below do not list: a
        // 2048-bit key signed with SHA512withRSA.
        int keySize = 2048;
        boolean isRSA = true;
        boolean is_CA = false;
        String sigName = "SHA512withRSA";

        int res = 0;
        // certgen_key is the serial source, so getCertGenKey must have set it first; otherwise
        // nothing is generated and 0 comes back.
        if (certgen_key == -1) {
            return res;
        }
        try {

            // KeyType 0 to 3 give RSA keys of 512, 1024, 2048 and 4096 bits. Types 4 and 5 set
            // only a size and clear isRSA, and the check right after stops them.
            switch (cdata.KeyType) {
            case 0:
                keySize = 512;
                break;
            case 1:
                keySize = 1024;
                break;
            case 2:
                keySize = 2048;
                break;
            case 3:
                keySize = 4096;
                break;
            case 4:
                keySize = 512;
                isRSA = false;
                break;
            case 5:
                keySize = 1024;
                isRSA = false;
                break;
            }
            if (!isRSA) {
                return -1;
            }

            // HashType 0 to 4 map to the RSA signature names the content signer builder accepts;
            // getCipherName uses the same index for its lowercase digest names.
            switch (cdata.HashType) {
            case 0:
                sigName = "MD5withRSA";
                break;
            case 1:
                sigName = "SHA1withRSA";
                break;
            case 2:
                sigName = "SHA256withRSA";
                break;
            case 3:
                sigName = "SHA384withRSA";
                break;
            case 4:
                sigName = "SHA512withRSA";
                break;

            }

            String key_iri = null;
            if (cdata.idp != null) {
                if (cdata.idp.idp_type != 0) {
                    // Integer.toString is passed instead of the int because MessageFormat would
                    // format a number with locale grouping, turning 1234 into "1,234" inside the
                    // URL.
                    if (cdata.idp.idp_type == 1)
                        key_iri = MessageFormat.format("http://{0}/certgen/key/{1}",
                                Helpers.SignIn.getProxyHost(), Integer.toString(certgen_key));
                    else
                        key_iri = cdata.idp.pubkey.url + "#PublicKey";
                }
            }

            // Subject attributes are added in the fixed order C, ST, CN, O, EmailAddress, and null
            // or empty fields are skipped, so an all-empty cdata yields an empty subject name.
            X500NameBuilder subjBld = new X500NameBuilder(BCStyle.INSTANCE);
            if (cdata.Country != null && cdata.Country.length() > 0)
                subjBld.addRDN(BCStyle.C, cdata.Country);
            if (cdata.State != null && cdata.State.length() > 0)
                subjBld.addRDN(BCStyle.ST, cdata.State);
            if (cdata.Name != null && cdata.Name.length() > 0)
                subjBld.addRDN(BCStyle.CN, cdata.Name);
            if (cdata.Organization != null && cdata.Organization.length() > 0)
                subjBld.addRDN(BCStyle.O, cdata.Organization);
             if (cdata.Email != null && cdata.Email.length() > 0)
             subjBld.addRDN(BCStyle.EmailAddress, cdata.Email);
            X500Name subject = subjBld.build();
            // "SC" is the provider name used for key generation, signing and certificate
            // conversion throughout this class. A fresh SecureRandom seeds each key pair.
            KeyPairGenerator rsaGen = KeyPairGenerator.getInstance("RSA", "SC");
            rsaGen.initialize(keySize, new SecureRandom());
            KeyPair keyPair = rsaGen.generateKeyPair();
            X500Name issuer = null;
            // For Issued 0 and 2 the issuer equals the subject, which together with signing by the
            // subject's own key below makes the certificate self-signed. A request (1) has no
            // issuer.
            if (cdata.Issued == 0) {
                issuer = subject;
            } else if (cdata.Issued == 2) {
                issuer = subject;
            }
            // A request has no serial; certificates take certgen_key as serial, so certgen_key 42
            // gives serial 42.
            if (cdata.Issued != 1)
                serial = new BigInteger("" + certgen_key);
            // Issued == 1 builds a certification request, otherwise a certificate
            JcaX509v3CertificateBuilder certGen = null;
            // extUtils derives the subject key identifier from the public key; extGen only
            // collects extensions on the request path.
            JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
            ExtensionsGenerator extGen = new ExtensionsGenerator();
            // Request path: the certificate builder stays null here, so every later step must
            // write to extGen when Issued is 1.
            if (cdata.Issued == 1) {
                if (is_CA)
                    extGen.addExtension(Extension.basicConstraints, true,
                            new BasicConstraints(is_CA));
                extGen.addExtension(Extension.subjectKeyIdentifier, false,
                        extUtils.createSubjectKeyIdentifier(keyPair.getPublic()));
            } else if (cdata.Issued == 2) {
                certGen = new JcaX509v3CertificateBuilder(issuer, serial, dateBefore, dateAfter,
                        subject, keyPair.getPublic());
            } else {

                // Default certificate path: it adds the subject key identifier from the public key
                // and a basic constraints extension before the shared extensions below.
                certGen = new JcaX509v3CertificateBuilder(issuer, serial, dateBefore, dateAfter,
                        subject, keyPair.getPublic());
                certGen.addExtension(Extension.subjectKeyIdentifier, false,
                        extUtils.createSubjectKeyIdentifier(keyPair.getPublic()));

                if (is_CA)
                    certGen.addExtension(Extension.basicConstraints, true,
                            new BasicConstraints(is_CA));
                else
                    certGen.addExtension(Extension.basicConstraints, false,
                            new BasicConstraints(false));
            }

            // The subject alternative names from createSAN and a fixed Netscape comment string go
            // into both outputs.
            if (cdata.Issued == 1) {
                extGen.addExtension(Extension.subjectAlternativeName, false, createSAN());
                extGen.addExtension(MiscObjectIdentifiers.netscapeCertComment, false,
                        new DERIA5String("Certificate Generated by Example YouID."));
            } else {
                certGen.addExtension(Extension.subjectAlternativeName, false, createSAN());
                certGen.addExtension(MiscObjectIdentifiers.netscapeCertComment, false,
                        new DERIA5String("Certificate Generated by Example YouID."));
            }
            // The issuer alternative name is written only when ca_cert_url is non-null and
            // non-empty, as a single URI general name.
            if (ca_cert_url != null && ca_cert_url.length() > 0) {
                if (cdata.Issued == 1)
                    extGen.addExtension(Extension.issuerAlternativeName, false,
                            new GeneralName(GeneralName.uniformResourceIdentifier, ca_cert_url));
                else
                    certGen.addExtension(Extension.issuerAlternativeName, false,
                            new GeneralName(GeneralName.uniformResourceIdentifier, ca_cert_url));
            }
            // map the app's key usage flag bits to X.509 KeyUsage bits
            int key_usage = 0;
            // Each app bit turns on one KeyUsage bit. For example, KeyUsage 29 (type 1) sets bits
            // 1, 4, 8 and 0x10, giving digitalSignature | keyEncipherment | dataEncipherment |
            // keyAgreement.
            if ((cdata.KeyUsage & 1) != 0)
                key_usage |= KeyUsage.digitalSignature;
            if ((cdata.KeyUsage & 2) != 0)
                key_usage |= KeyUsage.nonRepudiation;
            if ((cdata.KeyUsage & 4) != 0)
                key_usage |= KeyUsage.keyEncipherment;
            if ((cdata.KeyUsage & 8) != 0)
                key_usage |= KeyUsage.dataEncipherment;
            if ((cdata.KeyUsage & 0x10) != 0)
                key_usage |= KeyUsage.keyAgreement;
            if ((cdata.KeyUsage & 0x20) != 0)
                key_usage |= KeyUsage.keyCertSign;
            if ((cdata.KeyUsage & 0x40) != 0)
                key_usage |= KeyUsage.cRLSign;
            if ((cdata.KeyUsage & 0x80) != 0)
                key_usage |= KeyUsage.encipherOnly;
            if ((cdata.KeyUsage & 0x100) != 0)
                key_usage |= KeyUsage.decipherOnly;
            // Key usage is marked critical on both paths.
            if (cdata.Issued == 1)
                extGen.addExtension(Extension.keyUsage, true,
                        new KeyUsage(key_usage));

            else
                certGen.addExtension(Extension.keyUsage, true,
                        new KeyUsage(key_usage));

            // Only bits 1, 2, 4, 8 and 0x40 are tested. ExtKeyUsage 10 (type 1) yields
            // [clientAuth, emailProtection], and 0 yields an empty list, which still produces a
            // critical extended key usage extension with no purposes.
            ArrayList<KeyPurposeId> extKeyUsage = new ArrayList<KeyPurposeId>();

            if ((cdata.ExtKeyUsage & 1) != 0)
                extKeyUsage.add(KeyPurposeId.id_kp_serverAuth);
            if ((cdata.ExtKeyUsage & 2) != 0)
                extKeyUsage.add(KeyPurposeId.id_kp_clientAuth);
            if ((cdata.ExtKeyUsage & 4) != 0)
                extKeyUsage.add(KeyPurposeId.id_kp_codeSigning);
            if ((cdata.ExtKeyUsage & 8) != 0)
                extKeyUsage.add(KeyPurposeId.id_kp_emailProtection);
            if ((cdata.ExtKeyUsage & 0x40) != 0)
                extKeyUsage.add(KeyPurposeId.id_kp_timeStamping);

            // The array is sized to the list so toArray fills it in place rather than allocating
            // another.
            KeyPurposeId[] extKeyUsage_lst = new KeyPurposeId[extKeyUsage.size()];
            if (cdata.Issued == 1)
                extGen.addExtension(Extension.extendedKeyUsage, true,
                        new ExtendedKeyUsage(extKeyUsage.toArray(extKeyUsage_lst)));
            else
                certGen.addExtension(Extension.extendedKeyUsage, true,
                        new ExtendedKeyUsage(extKeyUsage.toArray(extKeyUsage_lst)));

            // map the app's Netscape usage flag bits to NetscapeCertType bits
            int ns_usage = 0;
            // NsKeyUsage 104 (type 5) has bits 8, 0x20 and 0x40 set, so ns_usage becomes
            // objectSigning | smimeCA | objectSigningCA.
            if ((cdata.NsKeyUsage & 1) != 0)
                ns_usage |= NetscapeCertType.sslClient;
            if ((cdata.NsKeyUsage & 2) != 0)
                ns_usage |= NetscapeCertType.sslServer;
            if ((cdata.NsKeyUsage & 4) != 0)
                ns_usage |= NetscapeCertType.smime;
            if ((cdata.NsKeyUsage & 8) != 0)
                ns_usage |= NetscapeCertType.objectSigning;
            if ((cdata.NsKeyUsage & 0x10) != 0)
                ns_usage |= NetscapeCertType.sslCA;
            if ((cdata.NsKeyUsage & 0x20) != 0)
                ns_usage |= NetscapeCertType.smimeCA;
            if ((cdata.NsKeyUsage & 0x40) != 0)
                ns_usage |= NetscapeCertType.objectSigningCA;
            if (cdata.Issued == 1)
                extGen.addExtension(MiscObjectIdentifiers.netscapeCertType, true,
                        new NetscapeCertType(ns_usage));
            else
                certGen.addExtension(MiscObjectIdentifiers.netscapeCertType, true,
                        new NetscapeCertType(ns_usage));
            // The two custom extensions are non-critical IA5 strings and are added only when a
            // value exists; collectCertData and getCertText read them back by the same OIDs.
            if (key_iri != null) {
                if (cdata.Issued == 1)
                    extGen.addExtension(ASN1_KEY_IRI, false, new DERIA5String(key_iri));
                else
                    certGen.addExtension(ASN1_KEY_IRI, false, new DERIA5String(key_iri));
            }
            // The profile directory comes from idp.GetProfDir() and is skipped when idp is null or
            // that call returns null.
            String prof_dir = null;
            if (cdata.idp != null)
                prof_dir = cdata.idp.GetProfDir();
            if (prof_dir != null) {
                if (cdata.Issued == 1)
                    extGen.addExtension(ASN1_PROF_DIR, false, new DERIA5String(prof_dir));
                else
                    certGen.addExtension(ASN1_PROF_DIR, false, new DERIA5String(prof_dir));
            }
            // The new private key signs the output, so the certificate is self-signed and the
            // request carries proof that the requester holds the key. sigName comes from HashType
            // above.
            ContentSigner sigGen = new JcaContentSignerBuilder(sigName).setProvider("SC").build(
                    keyPair.getPrivate());

            // For a request, all collected extensions travel inside a single PKCS#9
            // extensionRequest attribute.
            if (cdata.Issued == 1) {
                PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(
                        subject, keyPair.getPublic());
                p10Builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                        extGen.generate());

                cdata.x509req = p10Builder.build(sigGen);
            } else {
                // The BC certificate holder is converted to a JCA X509Certificate so that the
                // static helpers and KeyStore can use it.
                X509CertificateHolder holder = certGen.build(sigGen);
                cdata.x509 = new JcaX509CertificateConverter().setProvider("SC")
                        .getCertificate(holder);
            }

            // The key pair is stored on both paths; saveCert2Data needs its private half for
            // PKCS#12 and encrypted PEM export.
            cdata.pkey = keyPair;

            return 1;
        } catch (Exception e) {
            // Any failure, including a null validity date or an unavailable algorithm, is logged
            // and yields 0, and cdata keeps whatever x509, x509req and pkey values it held before.
            Log.e(MainActivity.LOG_TAG, "genCertificate", e);
        }
        return res;
    }

    /**
     * Builds subject alternative names: one URI for each entry of cdata.Webid_lst, in list order,
     * followed by the account e-mail as an rfc822Name. Two WebIDs plus an e-mail give three names,
     * and an empty list with no e-mail gives an empty GeneralNames.
     */
    public GeneralNames createSAN() {
        ArrayList<GeneralName> san_lst = new ArrayList<GeneralName>();
        WebID ptr;
        for (int i = 0; i < cdata.Webid_lst.size(); i++) {
            ptr = cdata.Webid_lst.get(i);
            san_lst.add(new GeneralName(GeneralName.uniformResourceIdentifier, ptr.getWebID()));
        }
        // The e-mail is left out when cdata.cert_anonym is true, or when AccEmail is null or
        // empty.
        if (cdata.cert_anonym == false && cdata.AccEmail != null && cdata.AccEmail.length() > 0)
            san_lst.add(new GeneralName(GeneralName.rfc822Name, cdata.AccEmail));
        GeneralName[] san_vec = new GeneralName[san_lst.size()];

        return new GeneralNames(san_lst.toArray(san_vec));
    }

    /**
     * Returns the lowercase digest name for cdata.HashType (0 md5 through 4 sha512); any other
     * value gives "sha1".
     */
    public String getCipherName() {
        String cipher;
        switch (cdata.HashType) {
        case 0:
            cipher = "md5";
            break;
        case 1:
            cipher = "sha1";
            break;
        case 2:
            cipher = "sha256";
            break;
        case 3:
            cipher = "sha384";
            break;
        case 4:
            cipher = "sha512";
            break;
        default:
            cipher = "sha1";
        }
        return cipher;
    }

    /**
     * Returns certgen_key, obtaining it on the first call only. When idp is null or of type 1, the
     * key comes from Helpers.SignIn.get_certgen_key(). Otherwise it comes from a local counter in
     * preferences. Either way, an "ian" value, if present, is stored as "cert_ca_url". Later calls
     * return the cached value without touching preferences.
     */
    public int getCertGenKey(SharedPreferences pref) {
        if (certgen_key == -1) {
            // Remote path: if the returned map is null, certgen_key stays -1 and genCertificate
            // will refuse to run. A non-numeric or missing "certgen_key" falls back to 1.
            if (cdata.idp == null || cdata.idp.idp_type == 1) {
                Map<String, String> map = Helpers.SignIn.get_certgen_key();
                if (map != null) {
                    try {
                        certgen_key = Integer.parseInt(map.get("certgen_key"));
                    } catch (NumberFormatException e) {
                        certgen_key = 1;
                    }
                    String enc_ian = map.get("ian");
                    if (enc_ian != null) {
                        // The ian value is decoded and loses a leading "URI:" (four characters),
                        // so "URI:x" is stored as "x". commit() writes synchronously before the
                        // method returns.
                        enc_ian = Helpers.Utils.decodeStr(enc_ian);
                        if (enc_ian.startsWith("URI:"))
                            enc_ian = enc_ian.substring(4);
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putString("cert_ca_url", enc_ian);
                        edit.commit();
                    }
                }
            } else {
                // Local path: the stored counter (default 1) becomes the key, and the next value
                // is written back as a string. A stored "7" gives certgen_key 7 and leaves "8" for
                // the next certificate.
                certgen_key = Helpers.Utils.getPrefInt(pref, "cert_serial_num", 1);
                SharedPreferences.Editor edit = pref.edit();
                edit.putString("cert_serial_num", Integer.toString(certgen_key + 1));
                edit.commit();
                // The CA URL is fetched remotely only while no "cert_ca_url" has been saved yet,
                // so once it is stored later calls skip the request.
                String ca_url = pref.getString("cert_ca_url", null);
                if (ca_url == null) {
                    Map<String, String> map = Helpers.SignIn.get_certgen_key();
                    if (map != null) {
                        String enc_ian = map.get("ian");
                        if (enc_ian != null) {
                            enc_ian = Helpers.Utils.decodeStr(enc_ian);
                            if (enc_ian.startsWith("URI:"))
                                enc_ian = enc_ian.substring(4);
                            edit = pref.edit();
                            edit.putString("cert_ca_url", enc_ian);
                            edit.commit();
                        }

                    }
                }
            }
        }
        return certgen_key;
    }

    /**
     * Returns the URI entries of the certificate's subject alternative names, in certificate
     * order. It returns null for a null certificate, and an empty list when the certificate has no
     * SAN extension, because getSubjectAlternativeNames then returns null and the loop's exception
     * is swallowed.
     */
    public static ArrayList<String> collectCertWebID(X509Certificate x509) {
        ArrayList<String> vals = new ArrayList<String>();
        if (x509 == null)
            return null;
        try {
            Collection<List<?>> sub_alt;
            sub_alt = x509.getSubjectAlternativeNames();
            for (List<?> it : sub_alt) {
                // Each SAN entry from the JCA API is a list of an Integer type and a value. Only
                // two-element entries with a String value are kept, so binary-valued names such as
                // otherName are skipped.
                if (it.size() != 2)
                    continue;
                if (!(it.get(0) instanceof Integer) || !(it.get(1) instanceof String))
                    continue;
                int type = (Integer) it.get(0);
                // GeneralName.uniformResourceIdentifier is tag 6, the same tag the JCA API reports
                // for URI names.
                if (type == GeneralName.uniformResourceIdentifier)
                    vals.add((String) it.get(1));
            }

        } catch (Exception s) {
        }
        return vals;
    }

    /**
     * Extracts RSA key, subject, validity, SAN and custom extension values into a string map for
     * the templates. It returns null for a null certificate, and it shows an alert and returns
     * null for a non-RSA key. Missing subject attributes or extensions simply leave their keys out
     * of the map.
     */
    public static Map<String, String> collectCertData(Activity act, X509Certificate x509) {
        Map<String, String> vals = new HashMap<String, String>();
        if (x509 == null)
            return null;
        PublicKey key = x509.getPublicKey();
        if (key.getAlgorithm().equals("RSA") && key instanceof RSAPublicKey) {
            RSAPublicKey rsaPub = (RSAPublicKey) key;
            BigInteger pk = rsaPub.getPublicExponent();
            BigInteger mod = rsaPub.getModulus();

            // The modulus is lowercase hex without leading zeros (512 characters for a 2048-bit
            // key), and the exponent is decimal (65537 gives "65537").
            vals.put("modulus", mod.toString(16));
            vals.put("exponent", pk.toString(10));
            vals.put("issuer", x509.getIssuerDN().toString());
            // The subject is re-parsed from its DER encoding with BC's X509Name so the "subject"
            // string uses BC's name formatting, while "issuer" uses the JCA getIssuerDN() string.
            X509Name subjectDN = X509Name.getInstance(x509.getSubjectX500Principal().getEncoded());
            vals.put("subject", subjectDN.toString());
            // Converting to X500Name gives access to getRDNs; for each attribute type only the
            // first RDN and its first value are taken, so a subject with two CN values yields only
            // the first.
            X500Name subject = X500Name.getInstance(subjectDN.toASN1Primitive());
            RDN[] lst = subject.getRDNs(BCStyle.C);
            if (lst != null && lst.length > 0) {
                AttributeTypeAndValue tv = lst[0].getFirst();
                if (tv != null)
                    vals.put("subj_country", tv.getValue().toString());
            }
            lst = subject.getRDNs(BCStyle.ST);
            if (lst != null && lst.length > 0) {
                AttributeTypeAndValue tv = lst[0].getFirst();
                if (tv != null)
                    vals.put("subj_state", tv.getValue().toString());
            }
            lst = subject.getRDNs(BCStyle.CN);
            if (lst != null && lst.length > 0) {
                AttributeTypeAndValue tv = lst[0].getFirst();
                if (tv != null)
                    vals.put("subj_name", tv.getValue().toString());
            }
            lst = subject.getRDNs(BCStyle.O);
            if (lst != null && lst.length > 0) {
                AttributeTypeAndValue tv = lst[0].getFirst();
                if (tv != null)
                    vals.put("subj_org", tv.getValue().toString());
            }
            // One e-mail attribute fills three keys: the bare address, a "mailto:" URI and a
            // ready-made HTML anchor around the address.
            lst = subject.getRDNs(BCStyle.EmailAddress);
            if (lst != null && lst.length > 0) {
                AttributeTypeAndValue tv = lst[0].getFirst();
                if (tv != null) {
                    String email = tv.getValue().toString();
                    vals.put("subj_email", email);
                    vals.put("subj_email_mailto", "mailto:" + email);
                    vals.put("subj_email_mailto_href",
                            "<a href=\"mailto:" + email + "\">" + email + "</a>");
                }

            }

            // Both validity dates are rendered in UTC with a literal "Z", as year-month-day, "T",
            // then hours, minutes and seconds, independent of the device time zone.
            TimeZone timeZone = TimeZone.getTimeZone("UTC");

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

            sdf.setTimeZone(timeZone);
            vals.put("date_before", sdf.format(x509.getNotBefore()));
            vals.put("date_after", sdf.format(x509.getNotAfter()));

            // URI alternative names are numbered in order: the first goes to "webid", the next
            // ones to "webid1", "webid2" and so on, so three URIs fill webid, webid1 and webid2.
            // Certificates without SAN leave them out.
            try {
                Collection<List<?>> sub_alt;
                int idx = 0;
                sub_alt = x509.getSubjectAlternativeNames();
                for (List<?> it : sub_alt) {
                    if (it.size() != 2)
                        continue;
                    if (!(it.get(0) instanceof Integer) || !(it.get(1) instanceof String))
                        continue;
                    int type = (Integer) it.get(0);
                    if (type == GeneralName.uniformResourceIdentifier) {
                        if (idx == 0)
                            vals.put("webid", (String) it.get(1));
                        else
                            vals.put("webid" + idx, (String) it.get(1));
                        idx++;
                    }
                }

            } catch (Exception s) {
            }
            try {
                // getExtensionValue returns the extension value still wrapped in an OCTET STRING,
                // so it is unwrapped once before the inner IA5String is parsed. A malformed value
                // is ignored and its key left out.
                byte[] octs = x509.getExtensionValue(OBJ_KEY_IRI);
                if (octs != null) {

                    ASN1OctetString os = ASN1OctetString.getInstance(octs);
                    DERIA5String str = DERIA5String.getInstance(os.getOctets());
                    vals.put("cert_key_iri", str.getString());
                }
            } catch (Exception e) {
            }
            try {
                byte[] octs = x509.getExtensionValue(OBJ_PROF_DIR);
                if (octs != null) {

                    ASN1OctetString os = ASN1OctetString.getInstance(octs);
                    DERIA5String str = DERIA5String.getInstance(os.getOctets());
                    vals.put("cert_prof_dir", str.getString());
                }
            } catch (Exception e) {
            }
        } else {
            // Non-RSA certificates get an alert on the given activity and no map, which makes
            // every template method built on this return null.
            Helpers.Utils.showAlert(act, "Wrong Algorithm type", null);
            return null;
        }
        return vals;
    }

    /**
     * Adds idp-related links and fragments, fingerprints, serial, signature and base64 certificate
     * to the map from collectCertData, and returns null when that map is null. With a null idp,
     * only the certificate-derived keys are added.
     */
    public static Map<String, String> collectCommonData(Activity act, X509Certificate x509,
            IdP_Prov idp, boolean cert_anonym) {
        Map<String, String> vals = collectCertData(act, x509);
        if (vals == null) {
            return null;
        }
        if (idp != null) {
            // For idp_type 3, the logo, address book, lock, photo and QR entries use each
            // resource's fname instead of its url.
            boolean isSkyDrive = idp.idp_type == 3 ? true : false;
            // Anonymous certificates leave out all pdp_url entries: the raw URL, the HTML "Web
            // Page" row and the related link for the page head.
            if (cert_anonym == false) {
                if (idp.pdp_url != null && idp.pdp_url.length() > 0) {
                    vals.put("pdp_url", idp.pdp_url);
                    String pdp_web_page = MessageFormat
                            .format("                <p class=\"fieldName\">Web Page</p>\n                <p class=\"fieldContent\"><a href=\"{0}\">{1}</a></p>",
                                    idp.pdp_url, idp.pdp_url);
                    vals.put("pdp_url_row", pdp_web_page);
                    String pdp_head = MessageFormat
                            .format("<link rel=\"related\" href=\"{0}\" title=\"Related Document\"  type=\"text/html\" />",
                                    idp.pdp_url);
                    vals.put("pdp_url_head", pdp_head);
                }
            }
            // The issuer key row needs the CA certificate URL and data, and it uses the lock
            // image's url (or fname for type 3) as its icon.
            if (idp.ca_cert != null && idp.ca_cert.url != null && idp.ca_cert.data != null) {
                String iurl = isSkyDrive ? idp.lock_png.fname : idp.lock_png.url;
                String ca_key_row = MessageFormat
                        .format("        <div class=\"caKey\"> \n        <a class=\"aimg\" href=\"{0}\"><img src=\"{1}\" width=\"38\" height=\"38\" alt=\"Issuer Public Key\"/></a> \n        <a href=\"{2}\">Issuer Public Key</a> \n        </div> \n",
                                idp.ca_cert.url, iurl, idp.ca_cert.url);
                vals.put("ca_key_row", ca_key_row);
            }
            if (idp.photo != null && idp.photo.data != null)
                vals.put("photo_base64", idp.photo.data);
            if (idp.pem_cert != null && idp.pem_cert.url != null)
                vals.put("pubkey_pem_url", idp.pem_cert.url);
            // These four resources are read without null checks, so idp must carry non-null vcard,
            // prof, pubkey and cert objects whenever idp is passed.
            vals.put("vcard_url", idp.vcard.url);
            vals.put("prof_url", idp.prof.url);
            vals.put("pubkey_url", idp.pubkey.url);
            vals.put("cert_url", idp.cert.url);
            if (idp.card != null && idp.card.url != null)
                vals.put("card_url", idp.card.url);
            if (idp.jsonld != null && idp.jsonld.url != null)
                vals.put("jsonld_prof_url", idp.jsonld.url);
            if (idp.jsonld_cert != null && idp.jsonld_cert.url != null)
                vals.put("jsonld_cert_url", idp.jsonld_cert.url);
            if (idp.jsonld != null && idp.jsonld_pkey.url != null)
                vals.put("jsonld_pubkey_url", idp.jsonld_pkey.url);
            if (idp.rdfa != null && idp.rdfa.url != null)
                vals.put("rdfa_prof_url", idp.rdfa.url);
            if (idp.rdfa != null && idp.rdfa_cert.url != null)
                vals.put("rdfa_cert_url", idp.rdfa_cert.url);
            if (idp.rdfa != null && idp.rdfa_pkey.url != null)
                vals.put("rdfa_pubkey_url", idp.rdfa_pkey.url);
            if (idp.style != null && idp.style.url != null)
                vals.put("style_url", idp.style.url);
            if (idp.logo != null && idp.logo.url != null)
                vals.put("logo_url", isSkyDrive ? idp.logo.fname : idp.logo.url);
           if (idp.addrbook != null && idp.addrbook.url != null)
                vals.put("addrbook_url", isSkyDrive ? idp.addrbook.fname : idp.addrbook.url);
            if (idp.lock_png != null && idp.lock_png.url != null)
                vals.put("lock_url", isSkyDrive ? idp.lock_png.fname : idp.lock_png.url);
            if (idp.photo != null && idp.photo.url != null)
                vals.put("photo_url", isSkyDrive ? idp.photo.fname : idp.photo.url);
            if (idp.qr_card != null && idp.qr_card.url != null)
                vals.put("qr_card_url", isSkyDrive ? idp.qr_card.fname : idp.qr_card.url);
            if (idp.qr_rdfa != null && idp.qr_rdfa.url != null)
                vals.put("qr_rdfa_url", isSkyDrive ? idp.qr_rdfa.fname : idp.qr_rdfa.url);
        }

        // All three fingerprint forms are SHA-1 over the DER encoding and differ only in
        // separator, and "fingerprint-digest" names that algorithm for the templates.
        vals.put("fingerprint", getTextFingerprint(x509));
        vals.put("fingerprint_space", getTextFingerprint_Space(x509));
        vals.put("fingerprint_colon", getTextFingerprint_Colon(x509));
        vals.put("fingerprint-digest", "sha1");
        vals.put("serial", x509.getSerialNumber().toString(10));
        vals.put("signature", getSignatureTag(x509));
        vals.put("cert_base64", getTextBase64_Line(x509));
        String fingerprint_sha256 = getTextFingerprint_sha256_base64(x509);
        String prx_url = MessageFormat.format("http://{0}", Helpers.SignIn.getProxyHost());
        if (idp != null && idp.card.url != null && idp.card.url.startsWith(prx_url))
            vals.put("vcard_digest_uri", "di:sha-256:" + fingerprint_sha256 + "?http="
                    + Helpers.SignIn.getProxyHost());
        else
            vals.put("vcard_digest_uri", "di:sha-256:" + fingerprint_sha256);
        return vals;
    }

    /**
     * SHA-1 over the certificate's DER encoding (20 bytes), passed to Helpers.Utils.ToHexString
     * with '\0' as separator; returns null if encoding fails.
     */
    public static String getTextFingerprint(X509Certificate x509) {
        String sha1 = null;
        MessageDigest md;

        try {
            md = MessageDigest.getInstance("SHA-1");
            byte[] der = x509.getEncoded();
            md.update(der);
            byte[] digest = md.digest();
            sha1 = Helpers.Utils.ToHexString(digest, '\0');
        } catch (Exception e) {
        }
        return sha1;
    }

    /**
     * The same SHA-1 digest in URL-safe base64 with no padding or line breaks, so 20 bytes become
     * 27 characters; getTag embeds it.
     */
    public static String getTextFingerprint_base64(X509Certificate x509) {
        String sha1 = null;
        MessageDigest md;

        try {
            md = MessageDigest.getInstance("SHA-1");
            byte[] der = x509.getEncoded();
            md.update(der);
            byte[] digest = md.digest();
            sha1 = Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
        }
        return sha1;
    }

    /**
     * The same SHA-1 digest as collectCommonData's "fingerprint_space", with a space passed as the
     * hex separator.
     */
    public static String getTextFingerprint_Space(X509Certificate x509) {
        String sha1 = null;
        MessageDigest md;

        try {
            md = MessageDigest.getInstance("SHA-1");
            byte[] der = x509.getEncoded();
            md.update(der);
            byte[] digest = md.digest();
            sha1 = Helpers.Utils.ToHexString(digest, ' ');
        } catch (Exception e) {
        }
        return sha1;
    }

    /**
     * The same SHA-1 digest with ':' as the hex separator, as in openssl-style fingerprints.
     */
    public static String getTextFingerprint_Colon(X509Certificate x509) {
        String sha1 = null;
        MessageDigest md;

        try {
            md = MessageDigest.getInstance("SHA-1");
            byte[] der = x509.getEncoded();
            md.update(der);
            byte[] digest = md.digest();
            sha1 = Helpers.Utils.ToHexString(digest, ':');
        } catch (Exception e) {
        }
        return sha1;
    }

    /**
     * SHA-256 over the DER encoding in standard base64 with padding and no line breaks: 32 bytes
     * become 44 characters, ending in one '='. This feeds the "di:sha-256:" URI.
     */
    public static String getTextFingerprint_sha256_base64(X509Certificate x509) {
        String sha256 = null;
        MessageDigest md;

        try {
            md = MessageDigest.getInstance("SHA256");
            byte[] der = x509.getEncoded();
            md.update(der);
            byte[] digest = md.digest();
            sha256 = Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
        }
        return sha256;
    }

    /**
     * Builds "di:" + the signature algorithm name + ";" + the raw signature in URL-safe, unpadded
     * base64. A 2048-bit RSA signature (256 bytes) yields 342 base64 characters.
     */
    public static String getSignatureTag(X509Certificate x509) {
        String sig_alg = x509.getSigAlgName();
        byte[] data = x509.getSignature();
        String ret = "di:" + sig_alg + ";"
                + Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return ret;
    }

    /**
     * The full DER certificate as a single base64 line, suited to template attributes; returns
     * null when encoding fails.
     */
    public static String getTextBase64_Line(X509Certificate x509) {
        String reply = null;
        try {
            reply = Base64.encodeToString(x509.getEncoded(), Base64.NO_WRAP);
        } catch (Exception e) {
        }

        return reply;
    }

    /**
     * Android's DEFAULT flags insert a line break every 76 characters, unlike the single-line form
     * above.
     */
    public static String getTextBase64(X509Certificate x509) {
        String reply = null;
        try {
            reply = Base64.encodeToString(x509.getEncoded(), Base64.DEFAULT);
        } catch (Exception e) {
        }

        return reply;
    }

    /**
     * Builds "di:sha1;" + the URL-safe SHA-1 fingerprint + "?hashtag=webid&http=" +
     * getProxyHost(); the fingerprint part is "null" if hashing fails.
     */
    public static String getTag(X509Certificate x509) {
        String fp = getTextFingerprint_base64(x509);
        return "di:sha1;" + fp + "?hashtag=webid&http=" + Helpers.SignIn.getProxyHost();
    }

    /**
     * Fills "vcard.tpl" from collectCommonData's map; returns null for a null certificate or a
     * non-RSA key.
     */
    public static String get_vCard(Activity act, X509Certificate x509, String ca_cert_url,
            IdP_Prov idp, boolean cert_anonym) {

        if (x509 == null)
            return null;
        Map<String, String> vals = collectCommonData(act, x509, idp, cert_anonym);

        if (vals == null) {
            return null;
        }

        return Helpers.Utils.templFileSubstVals(act, "vcard.tpl", vals);
    }

    /**
     * Renders the person card page, which embeds microdata, Turtle and JSON-LD renderings of the
     * same profile. Each embedded rendering builds its own map through collectCommonData, so their
     * "ian" and "pdp_add" values do not leak into this page's map.
     */
    public static String getPersonCard(Activity act, X509Certificate x509, String ca_cert_url,
            IdP_Prov idp, boolean cert_anonym) {

        if (x509 == null)
            return null;
        Map<String, String> vals = collectCommonData(act, x509, idp, cert_anonym);
        if (vals == null) {
            return null;
        }

        String microdata = getProfileMicrodataIsland(act, x509, ca_cert_url, idp, cert_anonym);

        // A failing island is stored as null; how the template handles a null value depends on
        // Helpers.Utils.
        vals.put("microdata", microdata);
        String profile_ttl = getProfileTextN3(act, x509, ca_cert_url, idp, cert_anonym);
        vals.put("profile_ttl", profile_ttl);
        String json_ld = getProfileJSON_LDIsland(act, x509, ca_cert_url, idp, cert_anonym);
        vals.put("json_ld", json_ld);
         // idp is read without a null check here, so this page needs a non-null idp with a style
         // resource.
         vals.put("card_css", idp.style.data);

        return Helpers.Utils.templFileSubstVals(act, "card_index.html.tpl", vals);
    }

    /**
     * Renders the JSON-LD profile fragment from "prof_jsonld.tpl". ian and pdp_add are extra
     * placeholders that are empty when they do not apply.
     */
    public static String getProfileJSON_LDIsland(Activity act, X509Certificate x509,
            String ca_cert_url, IdP_Prov idp, boolean cert_anonym) {
        if (x509 == null)
            return null;
        Map<String, String> vals = collectCommonData(act, x509, idp, cert_anonym);
        if (vals == null) {
            return null;
        }

        // The fragment ends with a comma, so the template can follow it with further members; an
        // empty string removes the line entirely.
        String ian = "";
        if (ca_cert_url != null && ca_cert_url.length() > 0) {
            ian = MessageFormat.format("          \"oplcert:IAN\": \"{0}\",", ca_cert_url);
                   
        }
        vals.put("ian", ian);
        String pdp_add = "";
        // When not anonymous, a known pdp_mail gives mbox plus its SHA-1 mbox_sha1sum, and
        // otherwise pdp_url gives foaf:page. idp must be non-null on this branch.
        if (cert_anonym == false) {
            if (idp.pdp_mail != null) {
                pdp_add = MessageFormat
                        .format("\"foaf:mbox\": \"mailto:{0}\",\n      \"foaf:mbox_sha1sum\": \"{1}\",",
                                idp.pdp_mail, Helpers.Utils.sha1(idp.pdp_mail));
            } else
                pdp_add = MessageFormat.format("\"foaf:page\": \"{0}\",", idp.pdp_url);
        }
        vals.put("pdp_add", pdp_add);
        return Helpers.Utils.templFileSubstVals(act, "prof_jsonld.tpl", vals);

    }

    /**
     * Renders the microdata profile fragment from "prof_microdata.tpl", using the same ian and
     * pdp_add scheme as the JSON-LD island but with link and meta itemprop elements.
     */
    public static String getProfileMicrodataIsland(Activity act, X509Certificate x509,
            String ca_cert_url, IdP_Prov idp, boolean cert_anonym) {
        if (x509 == null)
            return null;

        Map<String, String> vals = collectCommonData(act, x509, idp, cert_anonym);
        if (vals == null) {
            return null;
        }
        String ian = "";
        if (ca_cert_url != null && ca_cert_url.length() > 0) {
            ian = MessageFormat
                    .format("\n        <link itemprop=\"http://schemas.example/schemas/cert#IAN\" href=\"{0}\" />",
                            ca_cert_url);
        }
        vals.put("ian", ian);
        String pdp_add = "";
        if (cert_anonym == false) {
            // Pattern arguments are numbered: {0} is the mailbox hash and {1} the address, the
            // reverse of the JSON-LD pattern. Keep these in step when editing.
            if (idp.pdp_mail != null) {
                pdp_add = MessageFormat
                        .format("      <meta itemprop=\"http://xmlns.com/foaf/0.1/mbox_sha1sum\" content=\"{0}\" />\n      <link itemprop=\"http://xmlns.com/foaf/0.1/mbox\" href=\"mailto:{1}\" />",
                                Helpers.Utils.sha1(idp.pdp_mail), idp.pdp_mail);
            } else
                pdp_add = MessageFormat
                        .format("      <link itemprop=\"http://xmlns.com/foaf/0.1/page\" href=\"{0}\" />",
                                idp.pdp_url);
        }
        vals.put("pdp_add", pdp_add);
        return Helpers.Utils.templFileSubstVals(act, "prof_microdata.tpl", vals);
    }

    /**
     * Renders the RDFa profile fragment from "prof_rdfa.tpl", using the same ian and pdp_add
     * scheme as the other islands but expressed as div elements with rel and property attributes.
     */
    public static String getProfileRDFaIsland(Activity act, X509Certificate x509,
            String ca_cert_url, IdP_Prov idp, boolean cert_anonym) {
        if (x509 == null)
            return null;

        Map<String, String> vals = collectCommonData(act, x509, idp, cert_anonym);
        if (vals == null) {
            return null;
        }

        String ian = "";
        if (ca_cert_url != null && ca_cert_url.length() > 0) {
            // MessageFormat treats a single quote as the start of quoted text, so any apostrophe
            // added to these patterns must be doubled or it will be dropped.
            ian = MessageFormat.format(
                    "\n    <div rel=\"oplcert:IAN\" resource=\"{0}\" ></div>", ca_cert_url);
        }
        vals.put("ian", ian);
        String pdp_add = "";
        if (cert_anonym == false) {
            if (idp.pdp_mail != null) {
                pdp_add = MessageFormat
                        .format("        <div property=\"foaf:mbox_sha1sum\" content=\"{0}\"></div>\n        <div rel=\"foaf:mbox\" resource=\"mailto:{1}\"></div>",
                                Helpers.Utils.sha1(idp.pdp_mail), idp.pdp_mail);
            } else
                pdp_add = MessageFormat.format(
                        "        <div rel=\"foaf:page\" resource=\"{0}\"></div>", idp.pdp_url);
        }
        vals.put("pdp_add", pdp_add);

        return Helpers.Utils.templFileSubstVals(act, "prof_rdfa.tpl", vals);
    }

    /**
     * Builds the full RDFa profile page around the RDFa island and embeds Turtle and JSON-LD
     * copies of the same profile, like getPersonCard. Unlike the islands, it has no separate null
     * check on the certificate. A non-RSA key still makes it return null, and idp must be non-null
     * for the style read.
     */
    public static String getProfileRDFa(Activity act, X509Certificate x509, String ca_cert_url,
            IdP_Prov idp, boolean cert_anonym) {
        Map<String, String> vals = collectCommonData(act, x509, idp, cert_anonym);
        if (vals == null) {
            return null;
        }

        String rdfa = getProfileRDFaIsland(act, x509, ca_cert_url, idp, cert_anonym);

        vals.put("rdfa", rdfa);
        String profile_ttl = getProfileTextN3(act, x509, ca_cert_url, idp, cert_anonym);
        vals.put("profile_ttl", profile_ttl);
        String json_ld = getProfileJSON_LDIsland(act, x509, ca_cert_url, idp, cert_anonym);
        vals.put("json_ld", json_ld);
         vals.put("card_css", idp.style.data);

        return Helpers.Utils.templFileSubstVals(act, "profile_rdfa.html.tpl", vals);
    }

    /**
     * Renders the Turtle profile from "profile.ttl.tpl". The IAN fragment ends in ";" so it
     * continues the current subject.
     */
    public static String getProfileTextN3(Activity act, X509Certificate x509, String ca_cert_url,
            IdP_Prov idp, boolean cert_anonym) {
        Map<String, String> vals = collectCommonData(act, x509, idp, cert_anonym);
        if (vals == null) {
            return null;
        }
        String ian = "";
        if (ca_cert_url != null && ca_cert_url.length() > 0) {
            ian = MessageFormat
                    .format("\n         oplcert:IAN <{0}> ;", ca_cert_url);
        }
        vals.put("ian", ian);
        // Every branch ends with " ." so pdp_add always closes the last Turtle statement:
        // anonymous profiles get only the period, and the others add an mbox or page predicate
        // first.
        String pdp_add;
        if (cert_anonym == false) {
            if (idp.pdp_mail != null) {
                pdp_add = MessageFormat
                        .format(";\n    foaf:mbox <mailto:{0}> ; \n    foaf:mbox_sha1sum \"{1}\" . \n",
                                idp.pdp_mail, Helpers.Utils.sha1(idp.pdp_mail));
            } else {
                pdp_add = MessageFormat.format(";\n    foaf:page <{0}> . \n", idp.pdp_url);
            }
        } else
            pdp_add = " . \n";
        vals.put("pdp_add", pdp_add);
        return Helpers.Utils.templFileSubstVals(act, "profile.ttl.tpl", vals);
    }

    /**
     * Renders a two-element array from one shared map: index 0 is the certificate Turtle and index
     * 1 the public key Turtle. It returns null when collectCommonData fails.
     */
    public static String[] getCertTextN3(Activity act, X509Certificate x509, String ca_cert_url,
            IdP_Prov idp, boolean cert_anonym) {
        Map<String, String> vals = collectCommonData(act, x509, idp, cert_anonym);
        if (vals == null) {
            return null;
        }
        String ian = "";
        if (ca_cert_url != null && ca_cert_url.length() > 0) {
            ian = MessageFormat
                    .format("\n         oplcert:IAN <{0}> ;", ca_cert_url);
        }
        vals.put("ian", ian);
        String ret_cert = Helpers.Utils.templFileSubstVals(act, "certificate.ttl.tpl", vals);
        String ret_pkey = Helpers.Utils.templFileSubstVals(act, "public_key.ttl.tpl", vals);
        String[] ret = { ret_cert, ret_pkey };
        return ret;
    }

    /**
     * Same pair as getCertTextN3 but in JSON-LD. This one uses String.format with %s, so the
     * MessageFormat quote rule does not apply to its pattern.
     */
    public static String[] getCertTextJSONLD(Activity act, X509Certificate x509,
            String ca_cert_url, IdP_Prov idp, boolean cert_anonym) {
        Map<String, String> vals = collectCommonData(act, x509, idp, cert_anonym);
        if (vals == null) {
            return null;
        }
        String ian = "";
        if (ca_cert_url != null && ca_cert_url.length() > 0) {
            ian = String
                    .format("\n      \"http://schemas.example/schemas/cert#IAN\": { \"@id\": \"%s\" },",
                            ca_cert_url);
        }
        vals.put("ian", ian);
        String ret_cert = Helpers.Utils.templFileSubstVals(act, "certificate.jsonld.tpl", vals);
        String ret_pkey = Helpers.Utils.templFileSubstVals(act, "public_key.jsonld.tpl", vals);
        String[] ret = { ret_cert, ret_pkey };
        return ret;
    }

    /**
     * Same pair as getCertTextN3 rendered as RDFa HTML, with the IAN given as a div with rel
     * oplcert:IAN.
     */
    public static String[] getCertTextRDFA(Activity act, X509Certificate x509, String ca_cert_url,
            IdP_Prov idp, boolean cert_anonym) {
        Map<String, String> vals = collectCommonData(act, x509, idp, cert_anonym);
        if (vals == null) {
            return null;
        }
        String ian = "";
        if (ca_cert_url != null && ca_cert_url.length() > 0) {
            ian = MessageFormat
                    .format("\n    <div rel=\"oplcert:IAN\" resource=\"{0}\" ></div>", ca_cert_url);
        }
        vals.put("ian", ian);
        String ret_cert = Helpers.Utils.templFileSubstVals(act, "certificate.rdfa.html.tpl", vals);
        String ret_pkey = Helpers.Utils.templFileSubstVals(act, "public_key.rdfa.html.tpl", vals);
        String[] ret = { ret_cert, ret_pkey };
        return ret;
    }

    /**
     * Writes the PKCS#10 request that genCertificate stored for Issued 1 as PEM text. It returns
     * null when no request exists or writing fails.
     */
    public String getReqTextPEM() {
        String reply = null;
        if (cdata.x509req == null)
            return null;

        try {
            StringWriter sw = new StringWriter(1024);
            PEMWriter w = new PEMWriter(sw);
            w.writeObject(cdata.x509req);
            w.flush();
            reply = sw.toString();

        } catch (Exception e) {
        }
        return reply;

    }

    /**
     * Serializes cdata.x509 by format: 0 is a password-protected PKCS#12 store with the private
     * key, 1 is PEM certificate plus AES-256-CBC-encrypted PEM private key, 2 is raw DER, and any
     * other value is a PEM certificate only. It returns null without a certificate or on any
     * exception, including a null password for formats 0 and 1.
     */
    public byte[] saveCert2Data(int fmt, String pkcs12_pwd) {
        byte[] reply = null;
        String alias;
        // The PKCS#12 alias depends only on whether ca_cert_data is set, so it labels either
        // issuer or user credentials.
        if (ca_cert_data != null)
            alias = "Certificate Issuer Identity Credentials";
        else
            alias = "User Identity Credentials";
        if (cdata.x509 == null)
            return null;

        try {
            // The private key is encrypted with the password and a random IV from the shared
            // generator, and the certificate stays unencrypted in the same PEM output.
            if (fmt == 1) {
                PEMEncryptor enc = new JcePEMEncryptorBuilder("AES-256-CBC").setSecureRandom(
                        random).build(pkcs12_pwd.toCharArray());
                ByteArrayOutputStream bf = new ByteArrayOutputStream(1024);
                PEMWriter w = new PEMWriter(new OutputStreamWriter(bf, "UTF-8"));
                w.writeObject(cdata.x509);
                w.writeObject(cdata.pkey.getPrivate(), enc);
                w.flush();
                reply = bf.toByteArray();
            } else if (fmt == 0) {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                // Loading from a null stream creates an empty PKCS#12 store, which then receives
                // one key entry holding the private key and a one-certificate chain.
                ks.load(null, pkcs12_pwd.toCharArray());

                ks.setKeyEntry(alias, cdata.pkey.getPrivate(), pkcs12_pwd.toCharArray(),
                        new java.security.cert.Certificate[] { cdata.x509 });

                ByteArrayOutputStream bf = new ByteArrayOutputStream(1024);
                // The same password protects both the key entry and the store's integrity.
                ks.store(bf, pkcs12_pwd.toCharArray());
                bf.flush();
                reply = bf.toByteArray();
            } else if (fmt == 2) {
                // DER output is the certificate only; the private key is not included.
                ByteArrayOutputStream bf = new ByteArrayOutputStream(1024);
                bf.write(cdata.x509.getEncoded());
                bf.flush();
                reply = bf.toByteArray();
            } else {
                ByteArrayOutputStream bf = new ByteArrayOutputStream(1024);
                PEMWriter w = new PEMWriter(new OutputStreamWriter(bf, "UTF-8"));
                w.writeObject(cdata.x509);
                w.flush();

                reply = bf.toByteArray();
            }
        } catch (Exception e) {
        }
        return reply;
    }

    /**
     * Writes raw bytes to the file fname inside a "YouID" folder on external storage, creating the
     * folder if needed and overwriting any existing file. It returns the absolute path, or null on
     * null data or failure, which also raises an alert.
     */
    public static String saveCertData(Activity act, byte[] fdata, String fname) {
        String filePathName = null;
        if (fdata != null) {
            try {
                File Storage = Environment.getExternalStorageDirectory();
                File Dir = new File(Storage, "YouID");
                if (!Dir.exists()) {
                    Dir.mkdirs();
                }
                File filePath = new File(Dir, fname);
                try (FileOutputStream fs = new FileOutputStream(filePath)) {
                    fs.write(fdata, 0, fdata.length);
                }
                filePathName = filePath.getAbsolutePath();
            } catch (Exception e) {
                Helpers.Utils.showAlertThr(act, "Error", "Could not write Identity Info Exchange File to "
                        + fname + ". " + e.toString());
            }
        }
        return filePathName;
    }

    /**
     * Text variant: FileWriter encodes the string with the platform default charset. Otherwise it
     * behaves like the byte version below, except that failure is reported through showAlert.
     */
    public static String saveCACert(Activity act, String fdata, String fname) {
        String filePathName = null;
        if (fdata != null) {
            try {
                File Storage = Environment.getExternalStorageDirectory();
                File Dir = new File(Storage, "YouID");
                if (!Dir.exists()) {
                    Dir.mkdirs();
                }
                File filePath = new File(Dir, fname);
                try (FileWriter fs = new FileWriter(filePath)) {
                    fs.write(fdata);
                }
                filePathName = filePath.getAbsolutePath();
            } catch (Exception e) {
                Helpers.Utils.showAlert(act, "Error", "Could not write Signer Certificate to " + fname
                        + ". " + e.toString());
            }
        }
        return filePathName;
    }

    /**
     * Byte variant of the CA certificate writer, with the same folder, overwrite and return rules
     * as saveCertData.
     */
    public static String saveCACert(Activity act, byte[] fdata, String fname) {
        String filePathName = null;
        if (fdata != null) {
            try {
                File Storage = Environment.getExternalStorageDirectory();
                File Dir = new File(Storage, "YouID");
                if (!Dir.exists()) {
                    Dir.mkdirs();
                }
                File filePath = new File(Dir, fname);
                try (FileOutputStream fo = new FileOutputStream(filePath)) {
                    fo.write(fdata);
                }
                filePathName = filePath.getAbsolutePath();
            } catch (Exception e) {
                Helpers.Utils.showAlertThr(act, "Error", "Could not write Signer Certificate to " + fname
                        + ". " + e.toString());
            }
        }
        return filePathName;
    }

    /**
     * Checks for fname in the "YouID" folder on external storage; returns false when the folder is
     * missing or the check throws.
     */
    public static boolean isCertFileExists(Activity act, String fname) {
        boolean res = false;
        try {
            File Storage = Environment.getExternalStorageDirectory();
            File Dir = new File(Storage, "YouID");
            if (Dir.exists()) {
                File filePath = new File(Dir, fname);
                res = filePath.exists();
            }

        } catch (Exception e) {

        }
        return res;
    }

    /**
     * Parses only the first PEM object in the string. If that object is not a certificate, the
     * cast fails and null is returned, as it is for null or malformed input.
     */
    public static X509Certificate loadPEMdata(String data) {
        X509Certificate cert = null;
        try {
            StringReader sr = new StringReader(data);
            PEMParser pp = new PEMParser(sr);
            X509CertificateHolder cert_holder = (X509CertificateHolder) pp.readObject();

            cert = new JcaX509CertificateConverter().setProvider("SC").getCertificate(cert_holder);
        } catch (Exception e) {
        }
        return cert;
    }

    /**
     * File variant of loadPEMdata: it reads the first PEM object of the named file, and the reader
     * is closed by try-with-resources.
     */
    public static X509Certificate loadPEMfile(String fname) {
        X509Certificate cert = null;
        try (FileReader rd = new FileReader(fname)) {
            PEMParser pp = new PEMParser(rd);
            X509CertificateHolder cert_holder = (X509CertificateHolder) pp.readObject();

            cert = new JcaX509CertificateConverter().setProvider("SC").getCertificate(cert_holder);
        } catch (Exception e) {
        }
        return cert;
    }

    /**
     * Reads one DER-encoded X.509 certificate with the JCA CertificateFactory; returns null on any
     * failure.
     */
    public static X509Certificate loadDERfile(String fname) {
        X509Certificate cert = null;
        try {
             InputStream in = new FileInputStream(fname);
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
             cert =  (X509Certificate)certFactory.generateCertificate(in);
            in.close();
        } catch (Exception e) {
        }
        return cert;
    }

    /**
     * Opens a PKCS#12 file with the password and returns the certificate of the first alias only;
     * returns null on a wrong password, an empty store or a read error.
     */
    public static X509Certificate loadP12file(String fname, String pwd) {
        X509Certificate cert = null;
        try (InputStream in = new FileInputStream(fname)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pwd.toCharArray());
            Enumeration<String> it = ks.aliases();
            if (it.hasMoreElements()) {
                String key = it.nextElement();
                cert = (X509Certificate) ks.getCertificate(key);
            }
        } catch (Exception e) {
        }
        return cert;
    }

    /**
     * Encodes any certificate as PEM text; returns null on failure.
     */
    public static String getTextPEM(X509Certificate x509) {
        String reply = null;
        try {
            StringWriter sw = new StringWriter(1024);
            PEMWriter w = new PEMWriter(sw);
            w.writeObject(x509);
            w.flush();
            reply = sw.toString();

        } catch (Exception e) {
        }
        return reply;
    }

    /**
     * Fills "html_rdfa.tpl" from collectCertData's map, with "webid" replaced by the given uri and
     * the modulus reflowed into indented lines.
     */
    public static String getHTML_RDFa(Activity ctx, X509Certificate x509, String uri) {
        Map<String, String> vals = collectCertData(ctx, x509);
        if (vals == null)
            return null;
        vals.put("webid", uri);
        String mod = vals.get("modulus");
        if (mod != null) {
            int llen = 40;
            StringBuilder sb = new StringBuilder(1024);
            // The hex modulus is cut into 40-character lines, each indented by four spaces. A
            // 512-character modulus from a 2048-bit key gives 12 full lines and a final line of
            // 32.
            for (int i = 0; i < mod.length(); i = i + llen) {
                int len = (i + llen < mod.length()) ? llen : mod.length() - i;
                sb.append("    ").append(mod.substring(i, i + len)).append("\n");
            }
            vals.put("modulus", sb.toString());
        }
        return Helpers.Utils.templOutFileSubstVals(ctx, "html_rdfa.tpl", vals);
    }

    /**
     * Same reflow and webid override as getHTML_RDFa, using the microdata template.
     */
    public static String getHTML_Microdata(Activity ctx, X509Certificate x509, String uri) {
        Map<String, String> vals = collectCertData(ctx, x509);
        if (vals == null)
            return null;
        vals.put("webid", uri);
        String mod = vals.get("modulus");
        if (mod != null) {
            int llen = 40;
            StringBuilder sb = new StringBuilder(1024);
            for (int i = 0; i < mod.length(); i = i + llen) {
                int len = (i + llen < mod.length()) ? llen : mod.length() - i;
                sb.append("    ").append(mod.substring(i, i + len)).append("\n");
            }
            vals.put("modulus", sb.toString());
        }
        return Helpers.Utils.templOutFileSubstVals(ctx, "html_microdata.tpl", vals);
    }

    /**
     * Fills the hCard template and adds the SHA-1 "di:" tag and the single-line base64 certificate
     * to the map.
     */
    public static String getHTML_hCard(Activity ctx, X509Certificate x509, String uri) {
        Map<String, String> vals = collectCertData(ctx, x509);
        if (vals == null)
            return null;
        vals.put("webid", uri);
        String tag = getTag(x509);
        vals.put("tag", tag);
        String enc = getTextBase64_Line(x509);
        vals.put("cert_base64", enc);
        return Helpers.Utils.templOutFileSubstVals(ctx, "html_hcard.tpl", vals);
    }

    /**
     * Fills "ld_json.tpl" with the certificate map, "webid" replaced by the given uri and the
     * modulus left in its single-line hex form.
     */
    public static String getLD_JSON(Activity ctx, X509Certificate x509, String uri) {
        Map<String, String> vals = collectCertData(ctx, x509);
        if (vals == null)
            return null;
        vals.put("webid", uri);
        return Helpers.Utils.templOutFileSubstVals(ctx, "ld_json.tpl", vals);
    }

    /**
     * Pretty prints the certificate in an openssl-like text form.
     */
    public static String getCertText(Activity ctx, X509Certificate x509) {
        // The text is built top to bottom in openssl's order: header fields, public key,
        // extensions, then signature.
        StringBuffer buf = new StringBuffer();

        // The platform line separator ends every line, so the result's newlines follow the device.
        String nl = System.getProperty("line.separator");

        buf.append("Certificate:").append(nl);
        buf.append("    Data:").append(nl);
        // getVersion is 1-based, so a v3 certificate prints 3.
        buf.append("        Version:").append(x509.getVersion()).append(nl);
        buf.append("        SerialNumber: ").append(x509.getSerialNumber()).append(nl);
        buf.append("    Signature Algorithm: ").append(x509.getSigAlgName()).append(nl);
        buf.append("        Issuer: ").append(x509.getIssuerDN()).append(nl);
        buf.append("        Validity").append(nl);
        buf.append("            Not Before: ").append(x509.getNotBefore()).append(nl);
        buf.append("            Not After: ").append(x509.getNotAfter()).append(nl);
        buf.append("        Subject: ").append(x509.getSubjectDN()).append(nl);
        buf.append("        Subject Public Key Info:").append(nl);

        // Only RSA keys get the modulus and exponent breakdown; other key types print the key
        // object's own toString.
        PublicKey key = x509.getPublicKey();
        if (key.getAlgorithm().equals("RSA") && key instanceof RSAPublicKey) {
            RSAPublicKey rsaPub = (RSAPublicKey) key;
            BigInteger pk = rsaPub.getPublicExponent();
            BigInteger mod = rsaPub.getModulus();

            buf.append("            Public Key Algorithm: ").append(key.getAlgorithm()).append(nl);
            buf.append("                Public-Key: ").append("(" + mod.bitLength() + " bit)")
                    .append(nl);
            buf.append("                Modulus:").append(nl);
            // toByteArray adds a leading zero byte when the top bit is set, so a 2048-bit modulus
            // prints as 257 bytes. That is 13 lines: the first 20 bytes, eleven more 20-byte lines
            // and a final 17 bytes.
            byte[] s_mod = mod.toByteArray();
            buf.append("                    ").append(new String(Hex.encode(s_mod, 0, 20)))
                    .append(nl);
            // Each pass prints a full 20-byte line unless fewer than 21 bytes remain, in which
            // case it prints the rest; starting at 20 skips the line already printed above.
            for (int i = 20; i < s_mod.length; i = i + 20) {
                if (i < s_mod.length - 20)
                    buf.append("                    ")
                            .append(new String(Hex.encode(s_mod, i, 20))).append(nl);
                else
                    buf.append("                    ")
                            .append(new String(Hex.encode(s_mod, i, s_mod.length - i))).append(nl);
            }
            buf.append("                Exponent: ").append(pk.toString(10)).append(nl);
        } else {
            buf.append("           Public Key: ").append(x509.getPublicKey()).append(nl);
        }
        buf.append("        X509v3 extensions:").append(nl);
        try {
            // The certificate is re-parsed with BC to enumerate its extensions in encoded order.
            // Any failure here ends the extension list silently, but the signature section below
            // is still printed.
            X509CertificateHolder cert_holder = new X509CertificateHolder(x509.getEncoded());
            Extensions exts = cert_holder.getExtensions();
            if (exts != null) {
                String space4 = "            ";

                for (Enumeration e = exts.oids(); e.hasMoreElements();) {
                    ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) e.nextElement();
                    Extension ext = exts.getExtension(oid);
                    if (ext.getExtnValue() != null) {

                        // Each extension value is the DER of the inner structure, so reading one
                        // object from these octets yields the BasicConstraints, KeyUsage or other
                        // value to decode.
                        byte[] octs = ext.getExtnValue().getOctets();
                        ASN1InputStream dIn = new ASN1InputStream(octs);
                        buf.append(space4);
                        // A decoding error in one extension prints its OID with "*****" and
                        // continues with the next extension rather than aborting the dump.
                        try {
                            if (oid.equals(Extension.basicConstraints)) {
                                buf.append("X509v3 Basic Constraints: ")
                                        .append(ext.isCritical() ? "critical" : "").append(nl);
                                BasicConstraints bc = BasicConstraints.getInstance(dIn
                                        .readObject());
                                buf.append(space4).append("    ")
                                        .append(bc.isCA() ? "CA:TRUE" : "CA:FALSE");

                                buf.append(nl);

                            } else if (oid.equals(Extension.keyUsage)) {
                                buf.append("X509v3 Key Usage: ")
                                        .append(ext.isCritical() ? "critical" : "").append(nl);
                                KeyUsage bc = KeyUsage.getInstance(dIn.readObject());
                                if (bc.hasUsages(KeyUsage.digitalSignature))
                                    buf.append(space4).append("    ").append("Digital Signature")
                                            .append(nl);
                                if (bc.hasUsages(KeyUsage.nonRepudiation))
                                    buf.append(space4).append("    ").append("Non Repudiation")
                                            .append(nl);
                                if (bc.hasUsages(KeyUsage.keyEncipherment))
                                    buf.append(space4).append("    ").append("Key Encipherment")
                                            .append(nl);
                                if (bc.hasUsages(KeyUsage.dataEncipherment))
                                    buf.append(space4).append("    ").append("Data Encipherment")
                                            .append(nl);
                                if (bc.hasUsages(KeyUsage.keyAgreement))
                                    buf.append(space4).append("    ").append("Key Agreement")
                                            .append(nl);
                                if (bc.hasUsages(KeyUsage.keyCertSign))
                                    buf.append(space4).append("    ").append("Certificate Sign")
                                            .append(nl);
                                if (bc.hasUsages(KeyUsage.cRLSign))
                                    buf.append(space4).append("    ").append("CRL Sign").append(nl);
                                if (bc.hasUsages(KeyUsage.encipherOnly))
                                    buf.append(space4).append("    ").append("Encipher Only")
                                            .append(nl);
                                if (bc.hasUsages(KeyUsage.decipherOnly))
                                    buf.append(space4).append("    ").append("Decipher Only")
                                            .append(nl);

                            } else if (oid.equals(MiscObjectIdentifiers.netscapeCertType)) {
                                buf.append("Netscape Cert Type: ")
                                        .append(ext.isCritical() ? "critical" : "").append(nl);
                                NetscapeCertType bc = new NetscapeCertType(
                                        (DERBitString) dIn.readObject());
                                // All NetscapeCertType flags fall within the first byte of the bit
                                // string, so testing data[0] covers every flag, including the
                                // reserved bit printed as "Unused".
                                byte[] data = bc.getBytes();
                                if ((data[0] & NetscapeCertType.sslClient) != 0)
                                    buf.append(space4).append("    ").append("SSL Client")
                                            .append(nl);
                                if ((data[0] & NetscapeCertType.sslServer) != 0)
                                    buf.append(space4).append("    ").append("SSL Server")
                                            .append(nl);
                                if ((data[0] & NetscapeCertType.smime) != 0)
                                    buf.append(space4).append("    ").append("S/MIME")
                                            .append(nl);

                                if ((data[0] & NetscapeCertType.objectSigning) != 0)
                                    buf.append(space4).append("    ").append("Object Signing")
                                            .append(nl);
                                if ((data[0] & NetscapeCertType.reserved) != 0)
                                    buf.append(space4).append("    ").append("Unused").append(nl);
                                if ((data[0] & NetscapeCertType.sslCA) != 0)
                                    buf.append(space4).append("    ").append("SSL CA").append(nl);
                                if ((data[0] & NetscapeCertType.smimeCA) != 0)
                                    buf.append(space4).append("    ").append("S/MIME CA")
                                            .append(nl);
                                if ((data[0] & NetscapeCertType.objectSigningCA) != 0)
                                    buf.append(space4).append("    ").append("Object Signing CA")
                                            .append(nl);

                            } else if (oid.equals(MiscObjectIdentifiers.netscapeRevocationURL)) {
                                // Revocation URL and Czag extensions print through their classes'
                                // toString, with no label of their own.
                                buf.append(new NetscapeRevocationURL((DERIA5String) dIn
                                        .readObject())).append(nl);

                            } else if (oid.equals(MiscObjectIdentifiers.verisignCzagExtension)) {
                                buf.append(new VerisignCzagExtension((DERIA5String) dIn
                                        .readObject())).append(nl);
                            } else if (oid.equals(ASN1_KEY_IRI)) {
                                // The two custom extensions written by genCertificate are shown
                                // under readable labels with their IA5 string values.
                                buf.append("Certificate Key IRI: ")
                                        .append(ext.isCritical() ? "critical" : "").append(nl);
                                DERIA5String str = DERIA5String.getInstance(dIn.readObject());
                                buf.append(space4).append("    ").append(str.getString());
                                buf.append(nl);

                            } else if (oid.equals(ASN1_PROF_DIR)) {

                                buf.append("Profile Directory: ")
                                        .append(ext.isCritical() ? "critical" : "").append(nl);
                                DERIA5String str = DERIA5String.getInstance(dIn.readObject());
                                buf.append(space4).append("    ").append(str.getString());
                                buf.append(nl);

                            } else if (oid.equals(MiscObjectIdentifiers.netscapeCertComment)) {
                                buf.append("Netscape Comment: ")
                                        .append(ext.isCritical() ? "critical" : "").append(nl);
                                DERIA5String str = DERIA5String.getInstance(dIn.readObject());
                                buf.append(space4).append("    ").append(str.getString());
                                buf.append(nl);

                            } else if (oid.equals(Extension.subjectAlternativeName)) {
                                buf.append("X509v3 Subject Alternative Name: ")
                                        .append(ext.isCritical() ? "critical" : "").append(nl);
                                // Each alternative name prints with an openssl-style prefix.
                                // String-valued types (email, DNS, URI) are unwrapped from
                                // IA5String, and the others print their ASN.1 toString.
                                GeneralNames names = GeneralNames.getInstance(dIn.readObject());
                                GeneralName[] ary = names.getNames();
                                for (GeneralName gn : ary) {
                                    buf.append(space4).append("    ");
                                    switch (gn.getTagNo()) {
                                    case GeneralName.otherName:
                                        buf.append("othername:");
                                        buf.append(gn.getName().toString()).append(nl);
                                        break;
                                    case GeneralName.rfc822Name:
                                        buf.append("email:");
                                        buf
                                                .append(DERIA5String.getInstance(gn.getName())
                                                        .getString()).append(nl);
                                        break;
                                    case GeneralName.dNSName:
                                        buf.append("DNS:");
                                        buf
                                                .append(DERIA5String.getInstance(gn.getName())
                                                        .getString()).append(nl);
                                        break;
                                    case GeneralName.x400Address:
                                        buf.append("X400Name:");
                                        buf.append(gn.getName().toString()).append(nl);
                                        break;
                                    case GeneralName.directoryName:
                                        buf.append("DirName:");
                                        buf.append(X500Name.getInstance(gn.getName()).toString())
                                                .append(nl);
                                        break;
                                    case GeneralName.ediPartyName:
                                        buf.append("EdiPartyName:");
                                        buf.append(gn.getName().toString()).append(nl);
                                        break;
                                    case GeneralName.uniformResourceIdentifier:
                                        buf.append("URI:");
                                        buf
                                                .append(DERIA5String.getInstance(gn.getName())
                                                        .getString()).append(nl);
                                        break;
                                    case GeneralName.iPAddress:
                                        buf.append("IP Address:");
                                        buf.append(gn.getName().toString()).append(nl);
                                        break;
                                    case GeneralName.registeredID:
                                        buf.append("Registred ID:");
                                        buf.append(gn.getName().toString()).append(nl);
                                        break;
                                    default:
                                        buf.append(gn.getTagNo()).append(": ");
                                        buf.append(gn.getName().toString()).append(nl);
                                    }
                                }

                            } else if (oid.equals(Extension.extendedKeyUsage)) {
                                // Each purpose found prints on its own line; purposes not in this
                                // list produce no line.
                                buf.append("X509v3 Extended Key Usage: ")
                                        .append(ext.isCritical() ? "critical" : "").append(nl);

                                ExtendedKeyUsage bc = ExtendedKeyUsage.getInstance(dIn
                                        .readObject());
                                if (bc.hasKeyPurposeId(KeyPurposeId.id_kp_serverAuth))
                                    buf.append(space4).append("    ")
                                            .append("TLS Web Server Authentication").append(nl);
                                if (bc.hasKeyPurposeId(KeyPurposeId.id_kp_clientAuth))
                                    buf.append(space4).append("    ")
                                            .append("TLS Web Client Authentication").append(nl);
                                if (bc.hasKeyPurposeId(KeyPurposeId.id_kp_codeSigning))
                                    buf.append(space4).append("    ").append("Code Signing")
                                            .append(nl);
                                if (bc.hasKeyPurposeId(KeyPurposeId.id_kp_emailProtection))
                                    buf.append(space4).append("    ").append("E-mail Protection")
                                            .append(nl);
                                if (bc.hasKeyPurposeId(KeyPurposeId.id_kp_timeStamping))
                                    buf.append(space4).append("    ").append("Time Stamping")
                                            .append(nl);
                                if (bc.hasKeyPurposeId(KeyPurposeId.id_kp_ipsecEndSystem))
                                    buf.append(space4).append("    ").append("IPSec End System")
                                            .append(nl);
                                if (bc.hasKeyPurposeId(KeyPurposeId.id_kp_ipsecTunnel))
                                    buf.append(space4).append("    ").append("IPSec Tunnel")
                                            .append(nl);
                                if (bc.hasKeyPurposeId(KeyPurposeId.id_kp_ipsecUser))
                                    buf.append(space4).append("    ").append("IPSec User")
                                            .append(nl);
                                if (bc.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning))
                                    buf.append(space4).append("    ").append("OCSP Signing")
                                            .append(nl);
                                if (bc.hasKeyPurposeId(KeyPurposeId.id_kp_dvcs))
                                    buf.append(space4).append("    ").append("dvcs").append(nl);
                                if (bc.hasKeyPurposeId(KeyPurposeId.id_kp_sbgpCertAAServerAuth))
                                    buf.append(space4).append("    ")
                                            .append("Cert AA Server Auth").append(nl);
                                if (bc.hasKeyPurposeId(KeyPurposeId.id_kp_scvp_responder))
                                    buf.append(space4).append("    ").append("SCVP Responder")
                                            .append(nl);
                                if (bc.hasKeyPurposeId(KeyPurposeId.id_kp_eapOverPPP))
                                    buf.append(space4).append("    ").append("Eap Over PPP")
                                            .append(nl);
                                if (bc.hasKeyPurposeId(KeyPurposeId.id_kp_eapOverLAN))
                                    buf.append(space4).append("    ").append("Eap Over LAN")
                                            .append(nl);
                                if (bc.hasKeyPurposeId(KeyPurposeId.id_kp_scvpServer))
                                    buf.append(space4).append("    ").append("SCVP Server")
                                            .append(nl);
                                if (bc.hasKeyPurposeId(KeyPurposeId.id_kp_scvpClient))
                                    buf.append(space4).append("    ").append("SCVP Client")
                                            .append(nl);
                                if (bc.hasKeyPurposeId(KeyPurposeId.id_kp_ipsecIKE))
                                    buf.append(space4).append("    ").append("IPSec IKE").append(nl);
                                if (bc.hasKeyPurposeId(KeyPurposeId.id_kp_capwapAC))
                                    buf.append(space4).append("    ").append("Cap Wap AC")
                                            .append(nl);
                                if (bc.hasKeyPurposeId(KeyPurposeId.id_kp_capwapWTP))
                                    buf.append(space4).append("    ").append("Cap Wap WTP")
                                            .append(nl);

                                if (bc.hasKeyPurposeId(KeyPurposeId.id_kp_smartcardlogon))
                                    buf.append(space4).append("    ").append("Smart Card Logon")
                                            .append(nl);

                                if (bc.hasKeyPurposeId(KeyPurposeId.anyExtendedKeyUsage))
                                    buf.append(space4).append("    ")
                                            .append("Any Extended Key Usage").append(nl);

                            } else if (oid.equals(Extension.subjectKeyIdentifier)) {
                                buf.append("X509v3 Subject Key Identifier: ")
                                        .append(ext.isCritical() ? "critical" : "").append(nl);
                                SubjectKeyIdentifier bc = SubjectKeyIdentifier.getInstance(dIn
                                        .readObject());
                                // The key identifier prints as hex bytes with ':' passed as the
                                // separator.
                                byte[] data = bc.getKeyIdentifier();
                                buf.append(space4).append("    ")
                                        .append(Helpers.Utils.ToHexString(data, ':')).append(nl);

                            } 
                            else {
                                // Any other extension prints its dotted OID followed by BC's ASN.1
                                // dump of the value.
                                buf.append(oid.getId());
                                buf.append(" value = ").append(
                                        ASN1Dump.dumpAsString(dIn.readObject())).append(nl);
                            }
                        } catch (Exception e1) {
                            buf.append(oid.getId());
                            buf.append(" value = ").append(
                                    "*****").append(nl);
                        }
                    } else {
                        // An extension without a value leaves just the indentation and a line
                        // break.
                        buf.append(nl);
                    }
                }
            }
        } catch (Exception e) {
        }

        buf.append("    Signature Algorithm: ").append(x509.getSigAlgName()).append(nl);
        byte[] sig = x509.getSignature();

        // The signature uses the same 20-bytes-per-line scheme as the modulus: a 256-byte RSA
        // signature gives 13 lines, the last holding 16 bytes.
        buf.append("        ").append(new String(Hex.encode(sig, 0, 20))).append(nl);
        for (int i = 20; i < sig.length; i = i + 20) {
            if (i < sig.length - 20)
                buf.append("        ").append(new String(Hex.encode(sig, i, 20))).append(nl);
            else
                buf.append("        ").append(new String(Hex.encode(sig, i, sig.length - i)))
                        .append(nl);
        }
        return buf.toString();
    }

}
