/*
 * Runs Arranque.main end to end against a temporary root and checks the system properties it
 * leaves behind (lawl.launcher.origen, lawl.launcher.aviso, lawl.launcher.carpeta) and the files
 * under launcher/. Each test builds its own launcher.jar, launcher.jar.nuevo and manifiesto.json
 * from the helpers at the bottom. Those helpers make a jar holding Lanzador.class bytes, a JSON
 * list with a SHA-256, and an Ed25519-signed copy of that list. System properties are saved before
 * each test and restored after, because Arranque reports back only through them.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Arranque.main de punta a punta sobre una raíz temporal, con manifiestos
 * firmados con la llave de stubs/ y jars hechos con el Lanzador del proyecto.
 */
class ArranqueTest {

    @TempDir
    java.nio.file.Path raiz;

    Properties previas;

    @BeforeEach
    void guardar() {
        // The clone is a snapshot, so properties that Arranque sets in one test cannot leak into
        // the next.
        previas = (Properties) System.getProperties().clone();
        // Every test starts with the root pointing at the TempDir; the jpackage test clears this
        // to exercise the other way of finding the root.
        System.setProperty("lawl.launcher.carpeta", raiz.toString());
    }

    @AfterEach
    void restaurar() {
        System.setProperties(previas);
    }

    @Test
    void sinLauncherCorreElDelInstaladorEnEsaCarpeta() throws Throwable {
        var salida = new ByteArrayOutputStream();
        var consola = System.out;
        // Autoflush with UTF-8 lets the captured bytes be decoded with the same charset below, and
        // the finally block puts the real console back even if main throws.
        System.setOut(new PrintStream(salida, true, StandardCharsets.UTF_8));
        try {
            Arranque.main(new String[0]);
        } finally {
            System.setOut(consola);
        }
        assertEquals("instalador", System.getProperty("lawl.launcher.origen"));
        // The carpeta line is printed by Lanzador itself, so finding it proves the installer's
        // copy actually ran with the temporary root.
        assertTrue(salida.toString(StandardCharsets.UTF_8).contains("[lanzador] carpeta: " + raiz));
    }

    @Test
    void launcherQueCoincideCorreElDelJar() throws Throwable {
        instalar("Lanzador.class");
        Arranque.main(new String[0]);
        assertEquals(lanzador().toString(), System.getProperty("lawl.launcher.origen"));
    }

    @Test
    void nuevoQueCoincideSePoneYElQueNoSeRechaza() throws Throwable {
        byte[] jar = jar("Lanzador.class");
        // The stale launcher.jar has bytes that cannot match the manifest; only launcher.jar.nuevo
        // matches.
        poner("launcher.jar", "viejo".getBytes(StandardCharsets.UTF_8));
        poner("launcher.jar.nuevo", jar);
        publicar(jar);
        Arranque.main(new String[0]);
        // After the run the new jar has taken the old one's place and the .nuevo file is gone.
        assertArrayEquals(jar, java.nio.file.Files.readAllBytes(lanzador()));
        assertFalse(java.nio.file.Files.exists(raiz.resolve("launcher/launcher.jar.nuevo")));
        assertEquals(lanzador().toString(), System.getProperty("lawl.launcher.origen"));

        // A second, non-matching .nuevo must be refused with a warning, leaving the promoted jar
        // and its origin unchanged.
        poner("launcher.jar.nuevo", "otro".getBytes(StandardCharsets.UTF_8));
        Arranque.main(new String[0]);
        assertTrue(System.getProperty("lawl.launcher.aviso").contains("launcher.jar.nuevo no coincide"));
        assertArrayEquals(jar, java.nio.file.Files.readAllBytes(lanzador()));
        assertEquals(lanzador().toString(), System.getProperty("lawl.launcher.origen"));
    }

    @Test
    void launcherQueNoCoincideCaeAlDelInstalador() throws Throwable {
        poner("launcher.jar", jar("Lanzador.class"));
        // The manifest hash comes from a jar whose entry is named Otro.class, so the bytes on disk
        // differ from what it lists.
        publicar(jar("Otro.class"));
        Arranque.main(new String[0]);
        assertEquals("instalador", System.getProperty("lawl.launcher.origen"));
        assertTrue(System.getProperty("lawl.launcher.aviso").contains("launcher.jar no coincide"));
    }

    @Test
    void jarSinLanzadorCaeConAviso() throws Throwable {
        // The hash matches here, but the jar has no Lanzador.class entry, so it is expected to be
        // reported as unusable.
        instalar("Otro.class");
        Arranque.main(new String[0]);
        assertEquals("instalador", System.getProperty("lawl.launcher.origen"));
        assertTrue(System.getProperty("lawl.launcher.aviso").contains("launcher.jar no sirve"));
    }

    @Test
    void internoCorreElDelInstaladorAunqueCoincida() throws Throwable {
        instalar("Lanzador.class");
        System.setProperty("lawl.launcher.interno", "true");
        Arranque.main(new String[0]);
        assertEquals("instalador", System.getProperty("lawl.launcher.origen"));
    }

    @Test
    void manifiestosInvalidosSeRechazan() throws Throwable {
        byte[] jar = jar("Lanzador.class");
        poner("launcher.jar", jar);
        String lista = lista("launcher/launcher.jar", jar);
        // Four manifests expected to be rejected: edited after signing, CRLF line endings signed
        // as they stand, no signature line, and a valid signature that lists a different path.
        for (String texto : List.of(
                firmar(lista, "\n").replace("archivos", "archivoz"),
                firmar(lista.replace("\n", "\r\n"), "\r\n"),
                lista,
                firmar(lista("launcher/otro.jar", jar), "\n"))) {
            manifiesto(texto);
            Arranque.main(new String[0]);
            // The manifest text is passed as the failure message so a failing case identifies
            // itself.
            assertEquals("instalador", System.getProperty("lawl.launcher.origen"), texto);
        }
    }

    @Test
    void raizEsLaCarpetaDelAppPathDeJpackage() throws Throwable {
        System.clearProperty("lawl.launcher.carpeta");
        // jpackage.app-path names the executable; the expected root is its parent folder,
        // raiz/app.
        System.setProperty("jpackage.app-path", raiz.resolve("app").resolve("Programa").toString());
        Arranque.main(new String[0]);
        assertEquals(raiz.resolve("app").toString(), System.getProperty("lawl.launcher.carpeta"));
    }

    java.nio.file.Path lanzador() {
        return raiz.resolve("launcher").resolve("launcher.jar");
    }

    void poner(String nombre, byte[] contenido) throws Exception {
        var archivo = raiz.resolve("launcher").resolve(nombre);
        java.nio.file.Files.createDirectories(archivo.getParent());
        java.nio.file.Files.write(archivo, contenido);
    }

    void manifiesto(String texto) throws Exception {
        poner("manifiesto.json", texto.getBytes(StandardCharsets.UTF_8));
    }

    /** Un manifiesto firmado que da a launcher/launcher.jar el SHA-256 de {@code jar}. */
    void publicar(byte[] jar) throws Exception {
        manifiesto(firmar(lista("launcher/launcher.jar", jar), "\n"));
    }

    /** Pone como launcher.jar el jar con esa entrada, y un manifiesto firmado que lo lista. */
    void instalar(String entrada) throws Exception {
        byte[] jar = jar(entrada);
        poner("launcher.jar", jar);
        publicar(jar);
    }

    /** Un jar con los bytes de Lanzador.class bajo el nombre dado. */
    static byte[] jar(String entrada) throws Exception {
        // Entry names change the jar's bytes, so jar("Otro.class") hashes differently from
        // jar("Lanzador.class") even though both carry the same class bytes.
        var bytes = new ByteArrayOutputStream();
        try (var out = new java.util.jar.JarOutputStream(bytes);
             var clase = Lanzador.class.getResourceAsStream("/Lanzador.class")) {
            out.putNextEntry(new java.util.zip.ZipEntry(entrada));
            out.write(clase.readAllBytes());
        }
        return bytes.toByteArray();
    }

    /** Un manifiesto sin firma que da a {@code ruta} el SHA-256 de {@code jar}. */
    static String lista(String ruta, byte[] jar) throws Exception {
        // HexFormat.of() yields lowercase hex with no separators.
        String sha = java.util.HexFormat.of().formatHex(
                java.security.MessageDigest.getInstance("SHA-256").digest(jar));
        return "{\n  \"archivos\": [\n    {\"ruta\": \"" + ruta + "\", \"sha256\": \"" + sha + "\"}\n  ]\n}\n";
    }

    /** Firma el texto con la llave de stubs/ y mete la línea "firma", terminada en {@code fin}, como segunda. */
    static String firmar(String texto, String fin) throws Exception {
        // Read relative to the working directory; the regex strips the BEGIN/END lines, and the
        // MIME decoder skips the remaining line breaks.
        String pem = java.nio.file.Files.readString(java.nio.file.Path.of("stubs", "privada.pem"));
        var firma = java.security.Signature.getInstance("Ed25519");
        firma.initSign(java.security.KeyFactory.getInstance("Ed25519").generatePrivate(
                new java.security.spec.PKCS8EncodedKeySpec(
                        Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "")))));
        // The signature covers the text exactly as given, before the firma line is inserted.
        firma.update(texto.getBytes(StandardCharsets.UTF_8));
        // i is just past the first newline, so the firma line lands after the opening brace;
        // without a newline i would be 0 and the line would go at the very start.
        int i = texto.indexOf('\n') + 1;
        // The trailing comma keeps the JSON valid because the archivos key still follows.
        return texto.substring(0, i) + "  \"firma\": \"" + Base64.getEncoder().encodeToString(firma.sign())
                + "\"," + fin + texto.substring(i);
    }
}
