/*
 * Stand-in for the app's certificate service on id.example (the client is Helpers.SignIn): hands out
 * rising serial numbers, signs PEM certification requests with a CA key of its own, registers
 * e-mail addresses as WebIDs, and serves its CA certificate.
 */
package com.cydalor.youid.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.pkcs.Attribute;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.Extensions;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.openssl.jcajce.JcaPEMWriter;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class CertService {
    static final String HOST = "id.example";
    static final String CA_URL = "http://" + HOST + "/ca/ca.crt";
    static final X500Name CA_NAME = new X500Name("CN=Stand-in CA");
    static final AtomicInteger serial = new AtomicInteger(0);
    static KeyPair caKey;
    static X509Certificate caCert;

    static void register() {
        StubServer.route(HOST, "/certgen/get_key", CertService::getKey);
        StubServer.route(HOST, "/certgen/sign", CertService::sign);
        StubServer.route(HOST, "/certgen/register", CertService::registerEmail);
        StubServer.route(HOST, "/ca/ca.crt", ex -> {
            try {
                StubServer.send(ex, 200, "application/x-x509-ca-cert", caCert().getEncoded());
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
    }

    /** the stand-in's CA certificate, made once per JVM */
    public static synchronized X509Certificate caCert() throws Exception {
        if (caCert == null) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
            gen.initialize(2048);
            KeyPair kp = gen.generateKeyPair();
            long now = System.currentTimeMillis();
            X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(CA_NAME, BigInteger.ONE,
                    new Date(now), new Date(now + 10L * 365 * 86400000L), CA_NAME, kp.getPublic());
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            caCert = issue(b, kp, "SHA256withRSA");
            caKey = kp;
        }
        return caCert;
    }

    static X509Certificate issue(X509v3CertificateBuilder b, KeyPair signer, String alg) throws Exception {
        return new JcaX509CertificateConverter().setProvider("SUN").getCertificate(
                b.build(new JcaContentSignerBuilder(alg).setProvider("SunRsaSign").build(signer.getPrivate())));
    }

    static String pem(Object o) throws IOException {
        StringWriter sw = new StringWriter();
        JcaPEMWriter w = new JcaPEMWriter(sw);
        w.writeObject(o);
        w.close();
        return sw.toString();
    }

    static void getKey(HttpExchange ex) throws IOException {
        StubServer.send(ex, 200, "application/x-www-form-urlencoded",
                "certgen_key=" + serial.incrementAndGet() + "&ian=" + StubServer.enc("URI:" + CA_URL));
    }

    static void sign(HttpExchange ex) throws IOException {
        Map<String, String> p = StubServer.form(ex);
        String csr = p.get("csr");
        BigInteger cid;
        PKCS10CertificationRequest req = null;
        try {
            cid = new BigInteger(p.get("cid"));
            Object o = new PEMParser(new StringReader(csr)).readObject();
            if (o instanceof PKCS10CertificationRequest)
                req = (PKCS10CertificationRequest) o;
        } catch (Exception e) {
            cid = null;
        }
        try {
            if (cid == null || req == null || !req.isSignatureValid(new JcaContentVerifierProviderBuilder()
                    .setProvider("SunRsaSign").build(req.getSubjectPublicKeyInfo()))) {
                StubServer.send(ex, 400, "text/plain", "bad request");
                return;
            }
            X509Certificate ca = caCert();
            long now = System.currentTimeMillis();
            X509v3CertificateBuilder b = new X509v3CertificateBuilder(CA_NAME, cid, new Date(now),
                    new Date(now + 365L * 86400000L), req.getSubject(), req.getSubjectPublicKeyInfo());
            for (Attribute a : req.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest))
                for (ASN1Encodable v : a.getAttrValues().toArray()) {
                    Extensions exts = Extensions.getInstance(v);
                    for (ASN1ObjectIdentifier oid : exts.getExtensionOIDs())
                        b.addExtension(exts.getExtension(oid));
                }
            // the hash the app names (md5, sha1, ... sha512), sha1 when it names none
            String cipher = p.getOrDefault("cipher", "sha1");
            X509Certificate cert = issue(b, caKey, cipher.toUpperCase(Locale.ROOT) + "withRSA");
            StubServer.send(ex, 200, "application/x-www-form-urlencoded",
                    "data=" + StubServer.enc(pem(cert)) + "&ca_data=" + StubServer.enc(pem(ca)));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    static void registerEmail(HttpExchange ex) throws IOException {
        String email = StubServer.form(ex).get("email");
        if (email == null || email.isEmpty()) {
            StubServer.send(ex, 400, "text/plain", "no email");
            return;
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1", "SUN").digest(email.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            StubServer.send(ex, 200, "text/plain", "http://" + HOST + "/people/" + hex + "#this");
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
