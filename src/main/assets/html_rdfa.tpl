<!DOCTYPE html>
<html xmlns="http://www.w3.org/1999/xhtml" lang="en" xml:lang="en" prefix="foaf: http://xmlns.com/foaf/0.1/ cert: http://www.w3.org/ns/auth/cert# xsd: http://www.w3.org/2001/XMLSchema#">
<head>
<meta charset="UTF-8" />
<title>{{subj_name}}</title>
</head>
<body>
<div about="{{webid}}" typeof="foaf:Person">
  <p>Name: <span property="foaf:name">{{subj_name}}</span></p>
  <p>WebID: <a href="{{webid}}">{{webid}}</a></p>
  <div rel="cert:key">
    <div typeof="cert:RSAPublicKey">
      <p>Modulus:</p>
      <pre property="cert:modulus" datatype="xsd:hexBinary">
{{modulus}}</pre>
      <p>Exponent: <span property="cert:exponent" datatype="xsd:integer">{{exponent}}</span></p>
    </div>
  </div>
</div>
</body>
</html>
