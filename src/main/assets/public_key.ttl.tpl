@prefix foaf: <http://xmlns.com/foaf/0.1/> .
@prefix cert: <http://www.w3.org/ns/auth/cert#> .
@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .
@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .
@prefix oplcert: <http://schemas.example/schemas/cert#> .

<{{pubkey_url}}> foaf:primaryTopic <{{pubkey_url}}#PublicKey> ;
    rdfs:seeAlso <{{prof_url}}>, <{{cert_url}}>, <{{jsonld_pubkey_url}}>, <{{rdfa_pubkey_url}}> .

<{{pubkey_url}}#PublicKey> a cert:RSAPublicKey ;
    rdfs:label "RSA public key of {{subj_name}}" ;
    cert:modulus "{{modulus}}"^^xsd:hexBinary ;
    cert:exponent "{{exponent}}"^^xsd:integer ;
    oplcert:hasCertificate <{{cert_url}}#cert> .

<{{webid}}> cert:key <{{pubkey_url}}#PublicKey> .
