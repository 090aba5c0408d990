#!/usr/bin/env bash
# STAND-IN support: makes the TLS material of the stand-in servers (the NAS WebDAV server, the
# learning relay, the model server) under target/stub-tls, once: a self-signed certificate for
# localhost, 127.0.0.1 and the relay's fixed host, a PKCS#12 key store for the JVM servers, a trust
# store for the JVM that runs the app (tests, the start launcher), and a hosts file that points the
# relay's host at this machine (-Djdk.net.hosts.file).
set -euo pipefail
out=${1:-$(cd "$(dirname "$0")/.." && pwd)/target/stub-tls}
[ -f "$out/truststore.p12" ] && exit 0
mkdir -p "$out"
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=localhost" \
    -addext "subjectAltName=DNS:localhost,IP:127.0.0.1,DNS:relay.example" \
    -keyout "$out/key.pem" -out "$out/cert.pem" 2>/dev/null
openssl pkcs12 -export -inkey "$out/key.pem" -in "$out/cert.pem" -name stub -passout pass:changeit -out "$out/server.p12"
keytool -importcert -noprompt -alias stub -file "$out/cert.pem" -keystore "$out/truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null
printf '127.0.0.1 relay.example\n127.0.0.1 localhost\n' > "$out/hosts"
