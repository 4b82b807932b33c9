@prefix foaf: <http://xmlns.com/foaf/0.1/> .
@prefix cert: <http://www.w3.org/ns/auth/cert#> .
@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .
@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .
@prefix oplcert: <http://schemas.example/schemas/cert#> .

<{{cert_url}}> foaf:primaryTopic <{{cert_url}}#cert> ;
    rdfs:seeAlso <{{prof_url}}>, <{{pubkey_url}}>, <{{jsonld_cert_url}}>, <{{rdfa_cert_url}}> .

<{{cert_url}}#cert> a oplcert:Certificate ;{{ian}}
    oplcert:subject "{{subject}}" ;
    oplcert:issuer "{{issuer}}" ;
    oplcert:notBefore "{{date_before}}"^^xsd:dateTime ;
    oplcert:notAfter "{{date_after}}"^^xsd:dateTime ;
    oplcert:serial "{{serial}}" ;
    oplcert:fingerprint "{{fingerprint}}" ;
    oplcert:fingerprint-digest "{{fingerprint-digest}}" ;
    oplcert:signature "{{signature}}" ;
    oplcert:base64 "{{cert_base64}}" ;
    oplcert:hasPublicKey <{{pubkey_url}}#PublicKey> .

<{{pubkey_url}}#PublicKey> a cert:RSAPublicKey ;
    cert:modulus "{{modulus}}"^^xsd:hexBinary ;
    cert:exponent "{{exponent}}"^^xsd:integer .

<{{webid}}> cert:key <{{pubkey_url}}#PublicKey> ;
    oplcert:hasCertificate <{{cert_url}}#cert> .
