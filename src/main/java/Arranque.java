import java.nio.file.Path;

/**
 * Elige qué Lanzador correr: el de {@code launcher\launcher.jar} (poniendo antes
 * {@code launcher\launcher.jar.nuevo} en su lugar si coincide) o el que trae el
 * instalador. Los jar se cotejan contra el manifiesto firmado. Si el jar no
 * coincide o no sirve, se avisa y cae al del instalador.
 */
public class Arranque {

    public static void main(String[] args) throws Throwable {
        Path carpeta = raiz();
        // This is set first so both Lanzador variants see the same root, and a later raiz() call
        // returns it unchanged.
        System.setProperty("lawl.launcher.carpeta", carpeta.toString());
        java.nio.file.Path jar = carpeta.resolve("launcher").resolve("launcher.jar");
        java.nio.file.Path nuevo = carpeta.resolve("launcher").resolve("launcher.jar.nuevo");
        // Null when the manifest can't be read, its signature fails, or it doesn't list the jar.
        // Then neither launcher.jar.nuevo nor launcher.jar is accepted.
        String esperado = Firma.shaLauncher(carpeta.resolve("launcher").resolve("manifiesto.json"));
        if (java.nio.file.Files.isRegularFile(nuevo)) {
            // sha gives "?" on a read error. That never equals a 64-digit hex digest, so an
            // unreadable file is rejected.
            if (esperado != null && esperado.equals(sha(nuevo))) {
                try {
                    java.nio.file.Files.move(nuevo, jar, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    aviso("launcher nuevo puesto (launcher.jar.nuevo -> launcher.jar)");
                } catch (Exception x) {
                    aviso("no pude poner el launcher nuevo: " + x);
                }
            } else {
                aviso("launcher.jar.nuevo no coincide con el manifiesto firmado: no lo pongo");
            }
        }
        // This runs after the move, so a freshly placed launcher.jar is hashed again here.
        boolean ok = java.nio.file.Files.isRegularFile(jar)
                && esperado != null && esperado.equals(sha(jar));
        if (java.nio.file.Files.isRegularFile(jar) && !ok) {
            aviso("launcher\\launcher.jar no coincide con el manifiesto firmado: uso el del instalador");
        }
        // With lawl.launcher.interno set to true, a matching jar is still skipped and the
        // installer's Lanzador runs.
        if (ok && !Boolean.getBoolean("lawl.launcher.interno")) {
            java.net.URLClassLoader cargador = null;
            try {
                // The parent is the platform loader, not the application loader, so Lanzador loads
                // from the jar rather than the installer's own copy.
                cargador = new java.net.URLClassLoader(
                        new java.net.URL[]{jar.toUri().toURL()},
                        ClassLoader.getPlatformClassLoader());
                var clase = Class.forName("Lanzador", true, cargador);
                var jarMain = clase.getMethod("main", String[].class);
                // Set before invoking so the jar's main can read where it came from.
                System.setProperty("lawl.launcher.origen", jar.toString());
                jarMain.invoke(null, (Object) args);
                return;
            } catch (Throwable fallo) {
                aviso("launcher\\launcher.jar no sirve (" + fallo + "): uso el del instalador");
                // Closing releases launcher.jar, which would stay open (locked on Windows) otherwise.
                if (cargador != null) {
                    try {
                        cargador.close();
                    } catch (java.io.IOException e) {
                        // The installer's Lanzador runs all the same.
                    }
                }
            }
        }
        System.setProperty("lawl.launcher.origen", "instalador");
        var interno = Class.forName("Lanzador");
        interno.getMethod("main", String[].class).invoke(null, (Object) args);
    }

    /** SHA-256 del archivo, o "?" si no se pudo leer (para el aviso). */
    static String sha(java.nio.file.Path archivo) {
        try {
            return Firma.sha256(archivo);
        } catch (Exception e) {
            return "?";
        }
    }

    /** Avisa por consola y acumula el recado en la propiedad lawl.launcher.aviso. */
    static void aviso(String msg) {
        System.out.println("[arranque] " + msg);
        String previo = System.getProperty("lawl.launcher.aviso");
        System.setProperty("lawl.launcher.aviso", previo == null ? msg : previo + "; " + msg);
    }

    /**
     * Raíz de la instalación: la propiedad lawl.launcher.carpeta si viene, la
     * carpeta del appPath de jpackage si existe, y si no, la carpeta de esta
     * clase (subiendo una si se llama {@code app} o {@code launcher}). Si nada
     * de eso se puede, la carpeta actual.
     */
    static Path raiz() {
        String prop = System.getProperty("lawl.launcher.carpeta");
        if (prop != null && !prop.isBlank()) {
            return java.nio.file.Paths.get(prop).toAbsolutePath().normalize();
        }
        String app = System.getProperty("jpackage.app-path");
        if (app != null && !app.isBlank()) {
            return java.nio.file.Paths.get(app).toAbsolutePath().getParent();
        }
        try {
            var cod = Path.of(Arranque.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI()).toAbsolutePath();
            Path dir = java.nio.file.Files.isDirectory(cod) ? cod : cod.getParent();
            String nombre = dir.getFileName() == null
                    ? "" : dir.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
            // A class inside app or launcher means the root is one level up.
            return (nombre.equals("app") || nombre.equals("launcher")) ? dir.getParent() : dir;
        } catch (Exception e) {
            return java.nio.file.Paths.get("").toAbsolutePath();
        }
    }
}
