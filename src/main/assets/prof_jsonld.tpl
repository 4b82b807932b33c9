{
  "@context": {
    "foaf": "http://xmlns.com/foaf/0.1/",
    "cert": "http://www.w3.org/ns/auth/cert#",
    "rdfs": "http://www.w3.org/2000/01/rdf-schema#",
    "xsd": "http://www.w3.org/2001/XMLSchema#",
    "oplcert": "http://schemas.example/schemas/cert#",
    "foaf:mbox": { "@type": "@id" },
    "foaf:page": { "@type": "@id" },
    "oplcert:IAN": { "@type": "@id" }
  },
  "@graph": [
    {
      "@id": "{{jsonld_prof_url}}",
      "@type": "foaf:PersonalProfileDocument",
      "foaf:primaryTopic": { "@id": "{{webid}}" }
    },
    {
      "@id": "{{webid}}",
      "@type": "foaf:Person",
      "foaf:name": "{{subj_name}}",
      {{pdp_add}}
      "cert:key": { "@id": "{{pubkey_url}}#PublicKey" },
      "oplcert:hasCertificate": { "@id": "{{cert_url}}#cert" },
      "rdfs:seeAlso": [ { "@id": "{{prof_url}}" }, { "@id": "{{card_url}}" }, { "@id": "{{vcard_url}}" } ]
    },
    {
      "@id": "{{cert_url}}#cert",
      "@type": "oplcert:Certificate",
{{ian}}
      "oplcert:subject": "{{subject}}",
      "oplcert:issuer": "{{issuer}}",
      "oplcert:notBefore": { "@value": "{{date_before}}", "@type": "xsd:dateTime" },
      "oplcert:notAfter": { "@value": "{{date_after}}", "@type": "xsd:dateTime" },
      "oplcert:serial": "{{serial}}",
      "oplcert:fingerprint": "{{fingerprint}}",
      "oplcert:fingerprint-digest": "{{fingerprint-digest}}",
      "oplcert:hasPublicKey": { "@id": "{{pubkey_url}}#PublicKey" }
    },
    {
      "@id": "{{pubkey_url}}#PublicKey",
      "@type": "cert:RSAPublicKey",
      "cert:modulus": { "@value": "{{modulus}}", "@type": "xsd:hexBinary" },
      "cert:exponent": { "@value": "{{exponent}}", "@type": "xsd:integer" }
    }
  ]
}
