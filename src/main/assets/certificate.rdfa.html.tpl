<!DOCTYPE html>
<html xmlns="http://www.w3.org/1999/xhtml" lang="en" xml:lang="en" prefix="foaf: http://xmlns.com/foaf/0.1/ cert: http://www.w3.org/ns/auth/cert# xsd: http://www.w3.org/2001/XMLSchema# oplcert: http://schemas.example/schemas/cert#">
<head>
<meta charset="UTF-8" />
<title>Certificate of {{subj_name}}</title>
<link rel="alternate" type="text/turtle" href="{{cert_url}}" />
<link rel="alternate" type="application/ld+json" href="{{jsonld_cert_url}}" />
</head>
<body>
<div about="{{cert_url}}#cert" typeof="oplcert:Certificate">{{ian}}
    <h1>X.509 Certificate</h1>
    <p>Subject: <span property="oplcert:subject">{{subject}}</span></p>
    <p>Issuer: <span property="oplcert:issuer">{{issuer}}</span></p>
    <p>Valid from <span property="oplcert:notBefore" datatype="xsd:dateTime">{{date_before}}</span>
       to <span property="oplcert:notAfter" datatype="xsd:dateTime">{{date_after}}</span></p>
    <p>Serial: <span property="oplcert:serial">{{serial}}</span></p>
    <p>Fingerprint (<span property="oplcert:fingerprint-digest">{{fingerprint-digest}}</span>):
       <span property="oplcert:fingerprint" content="{{fingerprint}}">{{fingerprint_colon}}</span></p>
    <p>Signature: <span property="oplcert:signature">{{signature}}</span></p>
    <div rel="oplcert:hasPublicKey">
      <div about="{{pubkey_url}}#PublicKey" typeof="cert:RSAPublicKey">
        <p>Modulus: <span property="cert:modulus" datatype="xsd:hexBinary">{{modulus}}</span></p>
        <p>Exponent: <span property="cert:exponent" datatype="xsd:integer">{{exponent}}</span></p>
      </div>
    </div>
</div>
<div about="{{webid}}">
    <p>Owner: <a href="{{webid}}">{{webid}}</a></p>
    <div rel="cert:key" resource="{{pubkey_url}}#PublicKey"></div>
    <div rel="oplcert:hasCertificate" resource="{{cert_url}}#cert"></div>
</div>
<p><a href="{{rdfa_prof_url}}">Profile</a> | <a href="{{rdfa_pubkey_url}}">Public Key</a></p>
</body>
</html>
