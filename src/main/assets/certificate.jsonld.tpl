{
  "@context": {
    "cert": "http://www.w3.org/ns/auth/cert#",
    "foaf": "http://xmlns.com/foaf/0.1/",
    "rdfs": "http://www.w3.org/2000/01/rdf-schema#",
    "xsd": "http://www.w3.org/2001/XMLSchema#",
    "oplcert": "http://schemas.example/schemas/cert#"
  },
  "@graph": [
    {
      "@id": "{{jsonld_cert_url}}",
      "foaf:primaryTopic": { "@id": "{{cert_url}}#cert" },
      "rdfs:seeAlso": [ { "@id": "{{cert_url}}" }, { "@id": "{{jsonld_prof_url}}" }, { "@id": "{{jsonld_pubkey_url}}" } ]
    },
    {
      "@id": "{{cert_url}}#cert",
      "@type": "oplcert:Certificate",{{ian}}
      "oplcert:subject": "{{subject}}",
      "oplcert:issuer": "{{issuer}}",
      "oplcert:notBefore": { "@value": "{{date_before}}", "@type": "xsd:dateTime" },
      "oplcert:notAfter": { "@value": "{{date_after}}", "@type": "xsd:dateTime" },
      "oplcert:serial": "{{serial}}",
      "oplcert:fingerprint": "{{fingerprint}}",
      "oplcert:fingerprint-digest": "{{fingerprint-digest}}",
      "oplcert:signature": "{{signature}}",
      "oplcert:base64": "{{cert_base64}}",
      "oplcert:hasPublicKey": { "@id": "{{pubkey_url}}#PublicKey" }
    },
    {
      "@id": "{{pubkey_url}}#PublicKey",
      "@type": "cert:RSAPublicKey",
      "cert:modulus": { "@value": "{{modulus}}", "@type": "xsd:hexBinary" },
      "cert:exponent": { "@value": "{{exponent}}", "@type": "xsd:integer" }
    },
    {
      "@id": "{{webid}}",
      "cert:key": { "@id": "{{pubkey_url}}#PublicKey" },
      "oplcert:hasCertificate": { "@id": "{{cert_url}}#cert" }
    }
  ]
}
