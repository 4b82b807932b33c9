<!DOCTYPE html>
<html xmlns="http://www.w3.org/1999/xhtml" lang="en" xml:lang="en" prefix="foaf: http://xmlns.com/foaf/0.1/ cert: http://www.w3.org/ns/auth/cert# xsd: http://www.w3.org/2001/XMLSchema# oplcert: http://schemas.example/schemas/cert#">
<head>
<meta charset="UTF-8" />
<title>Public Key of {{subj_name}}</title>
<link rel="alternate" type="text/turtle" href="{{pubkey_url}}" />
<link rel="alternate" type="application/ld+json" href="{{jsonld_pubkey_url}}" />
</head>
<body>
<div about="{{pubkey_url}}#PublicKey" typeof="cert:RSAPublicKey">
    <h1>RSA Public Key</h1>
    <p>Modulus: <span property="cert:modulus" datatype="xsd:hexBinary">{{modulus}}</span></p>
    <p>Exponent: <span property="cert:exponent" datatype="xsd:integer">{{exponent}}</span></p>
    <div rel="oplcert:hasCertificate" resource="{{cert_url}}#cert"></div>
</div>
<div about="{{webid}}">
    <p>Owner: <a href="{{webid}}">{{webid}}</a></p>
    <div rel="cert:key" resource="{{pubkey_url}}#PublicKey"></div>
</div>
<p><a href="{{rdfa_prof_url}}">Profile</a> | <a href="{{rdfa_cert_url}}">Certificate</a></p>
</body>
</html>
