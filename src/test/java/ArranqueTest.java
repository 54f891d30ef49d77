import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Arranque.main de punta a punta sobre una raíz temporal. */
class ArranqueTest {

    @TempDir
    java.nio.file.Path raiz;

    Properties previas;

    @BeforeEach
    void guardar() {
        previas = (Properties) System.getProperties().clone();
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
        System.setOut(new PrintStream(salida, true, StandardCharsets.UTF_8));
        try {
            Arranque.main(new String[0]);
        } finally {
            System.setOut(consola);
        }
        assertEquals("instalador", System.getProperty("lawl.launcher.origen"));
        assertTrue(salida.toString(StandardCharsets.UTF_8).contains("[lanzador] carpeta: " + raiz));
    }
}
