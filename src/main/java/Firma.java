/**
 * Verificación de la firma Ed25519 del manifiesto (campo "firma" en su segunda
 * línea). Sin firma es inválido; la llave pública viene como recurso
 * firma-publica.txt.
 */
final class Firma {

    /**
     * The line must match exactly: two spaces of indent, a trailing comma, and 40 to 200 base64
     * characters. Any other formatting makes the manifest invalid.
     */
    static final java.util.regex.Pattern LINEA =
            java.util.regex.Pattern.compile("  \"firma\": \"([A-Za-z0-9+/=]{40,200})\",");

    static java.security.PublicKey llave;

    /**
     * The key is decoded once and cached. synchronized keeps concurrent first calls from racing on
     * the field.
     */
    static synchronized java.security.PublicKey llave() throws Exception {
        if (llave == null) {
            try (var in = Firma.class.getResourceAsStream("/firma-publica.txt")) {
                if (in == null) {
                    throw new IllegalStateException("el launcher no trae firma-publica.txt");
                }
                byte[] der = java.util.Base64.getDecoder().decode(
                        new String(in.readAllBytes(), java.nio.charset.StandardCharsets.US_ASCII).strip());
                llave = java.security.KeyFactory.getInstance("Ed25519")
                        .generatePublic(new java.security.spec.X509EncodedKeySpec(der));
            }
        }
        return llave;
    }

    /**
     * ¿El manifiesto trae en su segunda línea un "firma" que valida sobre el
     * resto del archivo (sin esa línea)? Sin firma, con CRLF o alterado =>
     * inválido.
     */
    static boolean valida(byte[] datos) {
        try {
            // Both the first and second lines must end in \n, otherwise the manifest is invalid.
            int i = finDeLinea(datos, 0);
            if (i < 0) return false;
            int j = finDeLinea(datos, i + 1);
            if (j < 0) return false;
            String linea = new String(datos, i + 1, j - i - 1, java.nio.charset.StandardCharsets.US_ASCII);
            // With CRLF the \r stays before \n, so those manifests are rejected rather than
            // normalized.
            if (linea.endsWith("\r")) return false;
            var m = LINEA.matcher(linea);
            if (!m.matches()) {
                return false;
            }
            // This drops the signature line and its newline. With 100 bytes, i=1 and j=60,
            // firmado keeps bytes 0..1 and 61..99, 41 bytes in all.
            byte[] firmado = new byte[datos.length - (j - i)];
            System.arraycopy(datos, 0, firmado, 0, i + 1);
            System.arraycopy(datos, j + 1, firmado, i + 1, datos.length - j - 1);
            var verif = java.security.Signature.getInstance("Ed25519");
            verif.initVerify(llave());
            verif.update(firmado);
            return verif.verify(java.util.Base64.getDecoder().decode(m.group(1)));
        } catch (Exception e) {
            return false;
        }
    }

    static int finDeLinea(byte[] datos, int desde) {
        for (int k = desde; k < datos.length; k++) {
            if (datos[k] == '\n') return k;
        }
        return -1;
    }

    static String sha256(java.nio.file.Path archivo) throws Exception {
        var md = java.security.MessageDigest.getInstance("SHA-256");
        try (var in = java.nio.file.Files.newInputStream(archivo)) {
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) {
                md.update(b, 0, n);
            }
        }
        var sb = new StringBuilder();
        // Lowercase hex, as the manifest pattern [0-9a-f] expects.
        for (byte x : md.digest()) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /**
     * SHA-256 que el manifiesto da para launcher/launcher.jar, o null si el
     * manifiesto no se puede leer, no trae firma válida o no lo lista.
     */
    static String shaLauncher(java.nio.file.Path manifiesto) {
        try {
            byte[] raw = java.nio.file.Files.readAllBytes(manifiesto);
            // The signature is checked on the raw bytes before any decoding.
            if (!valida(raw)) return null;
            String texto = new String(raw, java.nio.charset.StandardCharsets.UTF_8);
            var m = java.util.regex.Pattern.compile(
                    "\"ruta\":\\s*\"launcher/launcher\\.jar\"[^}]*?\"sha256\":\\s*\"([0-9a-f]{64})\"")
                    .matcher(texto);
            return m.find() ? m.group(1) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
