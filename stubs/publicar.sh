#!/usr/bin/env bash
# Stand-in for the maker's release server: publishes a launcher jar under <root>/launcher, as
# launcher.jar or, with "nuevo", as launcher.jar.nuevo, and writes launcher/manifiesto.json listing
# its SHA-256, signed with the project's Ed25519 key in stubs/privada.pem.
# Use: bash stubs/publicar.sh <root> <jar> [nuevo]
set -euo pipefail
dir="$1/launcher"
mkdir -p "$dir"
cp "$2" "$dir/launcher.jar${3:+.$3}"
cuerpo=$(mktemp)
trap 'rm -f "$cuerpo"' EXIT
printf '{\n  "archivos": [\n    {"ruta": "launcher/launcher.jar", "sha256": "%s"}\n  ]\n}\n' \
    "$(sha256sum "$2" | cut -d' ' -f1)" > "$cuerpo"
# The signature covers every byte but line 2, which then carries it.
firma=$(openssl pkeyutl -sign -rawin -inkey "$(dirname "$0")/privada.pem" -in "$cuerpo" | base64 -w0)
{ head -n 1 "$cuerpo"; printf '  "firma": "%s",\n' "$firma"; tail -n +2 "$cuerpo"; } > "$dir/manifiesto.json"
