#!/usr/bin/env bash
# Makes, at build time, what points the back-end stand-in's host names at this machine:
#   <dir>/hosts           the JVM's hosts file (-Djdk.net.hosts.file): the names -> 127.0.0.1
#   <dir>/server.p12      the stand-in's self-signed key and certificate (SAN: the names)
#   <dir>/truststore.jks  a copy of the JDK's cacerts plus that certificate
# usage: stub-cert.sh <dir>
set -euo pipefail
dir=${1:?dir}
names=(ml.service.example demo-upload-bucket.s3.amazonaws.com firmware.example)
mkdir -p "$dir"
printf '127.0.0.1 localhost\n' > "$dir/hosts"
for n in "${names[@]}"; do printf '127.0.0.1 %s\n' "$n" >> "$dir/hosts"; done
[ -f "$dir/truststore.jks" ] && [ -f "$dir/server.p12" ] && exit 0
rm -f "$dir/server.p12" "$dir/truststore.jks" "$dir/server.cer"
san=$(printf 'dns:%s,' "${names[@]}"); san=${san%,}
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
  -ext "san=$san" -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit -noprompt
keytool -exportcert -alias stub -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.cer"
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
cacerts=$java_home/lib/security/cacerts
keytool -importkeystore -srckeystore "$cacerts" -srcstorepass changeit -destkeystore "$dir/truststore.jks" \
  -deststoretype JKS -deststorepass changeit -noprompt >/dev/null 2>&1
keytool -importcert -alias stub -file "$dir/server.cer" -keystore "$dir/truststore.jks" -storepass changeit -noprompt
