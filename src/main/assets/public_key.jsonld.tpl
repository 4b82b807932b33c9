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
      "@id": "{{jsonld_pubkey_url}}",
      "foaf:primaryTopic": { "@id": "{{pubkey_url}}#PublicKey" },
      "rdfs:seeAlso": [ { "@id": "{{pubkey_url}}" }, { "@id": "{{jsonld_prof_url}}" }, { "@id": "{{jsonld_cert_url}}" } ]
    },
    {
      "@id": "{{pubkey_url}}#PublicKey",
      "@type": "cert:RSAPublicKey",
      "rdfs:label": "RSA public key of {{subj_name}}",
      "cert:modulus": { "@value": "{{modulus}}", "@type": "xsd:hexBinary" },
      "cert:exponent": { "@value": "{{exponent}}", "@type": "xsd:integer" },
      "oplcert:hasCertificate": { "@id": "{{cert_url}}#cert" }
    },
    {
      "@id": "{{webid}}",
      "cert:key": { "@id": "{{pubkey_url}}#PublicKey" }
    }
  ]
}
