{
  "@context": {
    "cert": "http://www.w3.org/ns/auth/cert#",
    "foaf": "http://xmlns.com/foaf/0.1/",
    "xsd": "http://www.w3.org/2001/XMLSchema#",
    "oplcert": "http://schemas.example/schemas/cert#"
  },
  "@id": "{{webid}}",
  "@type": "foaf:Person",
  "foaf:name": "{{subj_name}}",
  "cert:key": {
    "@type": "cert:RSAPublicKey",
    "cert:modulus": { "@value": "{{modulus}}", "@type": "xsd:hexBinary" },
    "cert:exponent": { "@value": "{{exponent}}", "@type": "xsd:integer" }
  },
  "oplcert:hasCertificate": {
    "@type": "oplcert:Certificate",
    "oplcert:subject": "{{subject}}",
    "oplcert:issuer": "{{issuer}}",
    "oplcert:notBefore": { "@value": "{{date_before}}", "@type": "xsd:dateTime" },
    "oplcert:notAfter": { "@value": "{{date_after}}", "@type": "xsd:dateTime" }
  }
}
