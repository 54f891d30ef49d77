/**
 * Lanzador que Arranque corre, del launcher.jar o del instalador. Muestra por
 * consola la raíz de la instalación, de dónde vino y los avisos que juntó
 * Arranque. Usa solo clases del JDK, porque el del jar carga sin el classpath
 * del instalador.
 */
public class Lanzador {

    public static void main(String[] args) {
        System.out.println("[lanzador] carpeta: " + System.getProperty("lawl.launcher.carpeta"));
        System.out.println("[lanzador] origen: " + System.getProperty("lawl.launcher.origen"));
        String aviso = System.getProperty("lawl.launcher.aviso");
        // Arranque sets the property only when it had something to say.
        if (aviso != null) {
            System.out.println("[lanzador] aviso: " + aviso);
        }
    }
}
