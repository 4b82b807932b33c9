<div class="data" prefix="foaf: http://xmlns.com/foaf/0.1/ cert: http://www.w3.org/ns/auth/cert# xsd: http://www.w3.org/2001/XMLSchema# oplcert: http://schemas.example/schemas/cert#">
  <div about="{{webid}}" typeof="foaf:Person">
        <div property="foaf:name" content="{{subj_name}}"></div>
{{pdp_add}}
        <div rel="foaf:isPrimaryTopicOf" resource="{{rdfa_prof_url}}"></div>
        <div rel="cert:key" resource="{{pubkey_url}}#PublicKey"></div>
        <div rel="oplcert:hasCertificate" resource="{{cert_url}}#cert"></div>
  </div>
  <div about="{{pubkey_url}}#PublicKey" typeof="cert:RSAPublicKey">
    <div property="cert:modulus" datatype="xsd:hexBinary" content="{{modulus}}"></div>
    <div property="cert:exponent" datatype="xsd:integer" content="{{exponent}}"></div>
  </div>
  <div about="{{cert_url}}#cert" typeof="oplcert:Certificate">{{ian}}
    <div property="oplcert:subject" content="{{subject}}"></div>
    <div property="oplcert:issuer" content="{{issuer}}"></div>
    <div property="oplcert:notBefore" datatype="xsd:dateTime" content="{{date_before}}"></div>
    <div property="oplcert:notAfter" datatype="xsd:dateTime" content="{{date_after}}"></div>
    <div property="oplcert:serial" content="{{serial}}"></div>
    <div property="oplcert:fingerprint" content="{{fingerprint}}"></div>
    <div property="oplcert:fingerprint-digest" content="{{fingerprint-digest}}"></div>
    <div rel="oplcert:hasPublicKey" resource="{{pubkey_url}}#PublicKey"></div>
  </div>
</div>
