BEGIN:VCARD
VERSION:3.0
N:{{subj_name}};;;;
FN:{{subj_name}}
ORG:{{subj_org}}
ADR:;;;;{{subj_state}};;{{subj_country}}
URL:{{webid}}
SOURCE:{{vcard_url}}
UID:{{vcard_digest_uri}}
KEY;ENCODING=b;TYPE=X509:{{cert_base64}}
NOTE:Certificate {{serial}} {{fingerprint-digest}} fingerprint {{fingerprint_colon}} valid from {{date_before}} to {{date_after}}
PHOTO;ENCODING=b;TYPE=JPEG:{{photo_base64}} 
END:VCARD
