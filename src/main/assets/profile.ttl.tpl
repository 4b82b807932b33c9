@prefix foaf: <http://xmlns.com/foaf/0.1/> .
@prefix cert: <http://www.w3.org/ns/auth/cert#> .
@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .
@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .
@prefix oplcert: <http://schemas.example/schemas/cert#> .

<{{prof_url}}> a foaf:PersonalProfileDocument ;
    foaf:primaryTopic <{{webid}}> .

<{{cert_url}}#cert> a oplcert:Certificate ;{{ian}}
    oplcert:subject "{{subject}}" ;
    oplcert:issuer "{{issuer}}" ;
    oplcert:notBefore "{{date_before}}"^^xsd:dateTime ;
    oplcert:notAfter "{{date_after}}"^^xsd:dateTime ;
    oplcert:serial "{{serial}}" ;
    oplcert:fingerprint "{{fingerprint}}" ;
    oplcert:fingerprint-digest "{{fingerprint-digest}}" ;
    oplcert:hasPublicKey <{{pubkey_url}}#PublicKey> .

<{{pubkey_url}}#PublicKey> a cert:RSAPublicKey ;
    cert:modulus "{{modulus}}"^^xsd:hexBinary ;
    cert:exponent "{{exponent}}"^^xsd:integer .

<{{webid}}> a foaf:Person ;
    foaf:name "{{subj_name}}" ;
    cert:key <{{pubkey_url}}#PublicKey> ;
    oplcert:hasCertificate <{{cert_url}}#cert> ;
    foaf:isPrimaryTopicOf <{{prof_url}}> ;
    rdfs:seeAlso <{{card_url}}>, <{{vcard_url}}>, <{{jsonld_prof_url}}>, <{{rdfa_prof_url}}>{{pdp_add}}
