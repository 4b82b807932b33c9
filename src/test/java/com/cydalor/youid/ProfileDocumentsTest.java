/*
 * Generates a real certificate, then renders the profile and certificate documents in Turtle and
 * JSON-LD. It parses each document with Jena and checks that the WebID's key carries the
 * certificate's RSA modulus and exponent. The run is repeated in anonymous mode, where the e-mail
 * must disappear while the key and the CA link stay.
 */
package com.cydalor.youid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.security.interfaces.RSAPublicKey;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(YouIDRunner.class)
public class ProfileDocumentsTest {
    static final String CERT = "http://www.w3.org/ns/auth/cert#";
    static final String BASE = "https://files.example/YouID/";
    /**
     * WEBID is the profile document's URL plus "#identity", matching the prof URL set below.
     */
    static final String WEBID = BASE + "p_profile.ttl#identity";

    @Test
    public void turtleAndJsonLdStateKeyAndWebID() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        for (boolean anonym : new boolean[] { false, true }) {
            IdP_Prov idp = new IdP_Prov();
            idp.idp_type = 2;
            idp.dir_name = "YouID";
            idp.pdp_mail = "alice@mail.example";
            for (String n : new String[] { "prof", "cert", "pubkey", "jsonld", "jsonld_cert", "jsonld_pkey", "rdfa",
                    "rdfa_cert", "rdfa_pkey", "card", "vcard", "style", "photo", "logo", "addrbook", "lock_png" }) {
                IdP_File f = new IdP_File("p_" + n, "text/plain");
                f.url = BASE + "p_" + n;
                IdP_Prov.class.getField(n).set(idp, f);
            }
            // prof gets a ".ttl" name so that WEBID falls inside the profile document.
            idp.prof.url = BASE + "p_profile.ttl";
            CertInfo ci = new CertInfo();
            ci.cdata = new CertData();
            ci.cdata.Name = "Alice Example";
            ci.cdata.Email = "alice@mail.example";
            ci.cdata.cert_anonym = anonym;
            ci.cdata.idp = idp;
            ci.cdata.Webid_lst.add(new WebID(WEBID, null, false, false));
            ci.cdata.KeyType = 1;
            ci.cdata.HashType = 2;
            ci.cdata.Issued = 0;
            ci.setCertType(1);
            ci.certgen_key = 7;
            assertEquals(1, ci.genCertificate());
            RSAPublicKey key = (RSAPublicKey) ci.cdata.x509.getPublicKey();
            String ca = "http://id.example/ca/ca.crt";

            Model prof = check(CertInfo.getProfileTextN3(act, ci.cdata.x509, ca, idp, anonym), Lang.TURTLE, key);
            // Every certificate document in Turtle, and every one in JSON-LD below, must state the
            // same key.
            for (String doc : CertInfo.getCertTextN3(act, ci.cdata.x509, ca, idp, anonym))
                check(doc, Lang.TURTLE, key);
            Model jprof = check(CertInfo.getProfileJSON_LDIsland(act, ci.cdata.x509, ca, idp, anonym), Lang.JSONLD, key);
            for (String doc : CertInfo.getCertTextJSONLD(act, ci.cdata.x509, ca, idp, anonym))
                check(doc, Lang.JSONLD, key);

            Property mbox = prof.createProperty("http://xmlns.com/foaf/0.1/mbox");
            Resource mailto = prof.createResource("mailto:alice@mail.example");
            // The foaf:mbox of the WebID is present only when not anonymous, in both the Turtle
            // and the JSON-LD profile.
            assertEquals(!anonym, prof.contains(prof.createResource(WEBID), mbox, mailto));
            assertEquals(!anonym, jprof.contains(jprof.createResource(WEBID), mbox, mailto));
            // In anonymous mode no subject has an mbox at all.
            assertEquals(!anonym, prof.contains(null, mbox));
            // The IAN property pointing at the CA URL is present in both modes.
            assertTrue(prof.contains(null, prof.createProperty("http://schemas.example/schemas/cert#IAN"),
                    prof.createResource(ca)));
        }
    }

    /** Parses the document and checks that the WebID's key has the certificate's modulus and exponent. */
    private static Model check(String doc, Lang lang, RSAPublicKey key) {
        Model m = ModelFactory.createDefaultModel();
        // Parsing against BASE resolves relative IRIs, so the WEBID resource matches the one the
        // documents name.
        RDFParser.create().fromString(doc).lang(lang).base(BASE).parse(m);
        // If the WebID has no cert:key, getProperty returns null and the test fails with an
        // exception.
        Resource k = m.getProperty(m.createResource(WEBID), m.createProperty(CERT, "key")).getResource();
        // BigInteger.toString(16) gives lowercase hex without leading zeros, and the document's
        // modulus literal must match that form exactly.
        assertEquals(key.getModulus().toString(16), k.getProperty(m.createProperty(CERT, "modulus")).getString());
        assertEquals(key.getPublicExponent().intValue(), k.getProperty(m.createProperty(CERT, "exponent")).getInt());
        return m;
    }
}
