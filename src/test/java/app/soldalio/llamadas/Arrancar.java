package app.soldalio.llamadas;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * El arranque de la app (ver README): Android, aquí Robolectric, abre MainActivity como en el
 * teléfono; la página pregunta el estado por el puente y se muestra lo que la app contesta.
 */
@RunWith(RobolectricTestRunner.class)
public class Arrancar {

    @Test
    public void abrir() throws Exception {
        MainActivity app = PuenteTest.abrir();
        System.out.println("MainActivity abierta en " + shadowOf(app.getBridge().getWebView()).getLastLoadedUrl()
                + " con los plugins " + app.getBridge().getPlugin("Llamadas").getId()
                + " y " + app.getBridge().getPlugin("CuentaGoogle").getId());
        System.out.println(PuenteTest.llamar(app, "Llamadas", "estado", "{}"));
    }
}
