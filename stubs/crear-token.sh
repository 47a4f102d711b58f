#!/usr/bin/env bash
# Stand-in for the hardware token (a device): makes a SoftHSM2 token labelled "signar" holding a
# generated RSA key and its self-signed certificate, so that the program finds it through
# SoftHSM2's PKCS#11 library. Usage: stubs/crear-token.sh [PIN]   (default PIN 1234)
# Needs softhsm2, opensc (pkcs11-tool) and openssl; the token goes to SoftHSM2's token folder.
set -eu
PIN="${1:-1234}"
LIB="${SIGNAR_PKCS11_LIB:-/usr/lib/softhsm/libsofthsm2.so}"
if softhsm2-util --show-slots | grep -q 'Label:.*signar'; then
	softhsm2-util --delete-token --token signar >/dev/null
fi
softhsm2-util --init-token --free --label signar --so-pin "$PIN$PIN" --pin "$PIN" >/dev/null
tmp=$(mktemp -d)
openssl req -x509 -newkey rsa:2048 -nodes -days 730 -subj "/CN=Firmante Token/O=Lorvetro Pruebas/C=AR" \
	-keyout "$tmp/key.pem" -out "$tmp/cert.pem" 2>/dev/null
openssl pkcs8 -topk8 -nocrypt -in "$tmp/key.pem" -outform DER -out "$tmp/key.der"
openssl x509 -in "$tmp/cert.pem" -outform DER -out "$tmp/cert.der"
pkcs11-tool --module "$LIB" --token-label signar --login --pin "$PIN" --write-object "$tmp/key.der" --type privkey --id 01 --label firma >/dev/null
pkcs11-tool --module "$LIB" --token-label signar --login --pin "$PIN" --write-object "$tmp/cert.der" --type cert --id 01 --label firma >/dev/null
rm -rf "$tmp"
echo "token signar listo, PIN $PIN"
