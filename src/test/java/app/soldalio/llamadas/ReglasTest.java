package app.soldalio.llamadas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Las reglas sin Android: cómo se comparan los números y en qué orden se decide. */
public class ReglasTest {

    @Test
    public void coincide() {
        // 7 dígitos o más: los últimos 9, con o sin código de país.
        assertTrue(Reglas.coincide("+52 1 55 1234 5678", "55-1234-5678"));
        assertFalse(Reglas.coincide("5512345678", "5512345679"));
        // Menos de 7: iguales del todo.
        assertTrue(Reglas.coincide("12345", "12345"));
        assertFalse(Reglas.coincide("912345", "12345"));
        // Prefijos con *, y el 0 inicial que se cae tras el código de país.
        assertTrue(Reglas.coincide("800123456", "800* "));
        assertTrue(Reglas.coincide("34800123456", "0800*"));
        assertFalse(Reglas.coincide("3412800123", "0800*"));
        assertFalse(Reglas.coincide("5512345678", "0*"));
        assertFalse(Reglas.coincide("800123456", "*"));
    }

    @Test
    public void decideBlancaAntesQueNegraYListasAntesQueContactos() {
        List<String[]> ambas = new ArrayList<>();
        ambas.add(new String[] { "5512345678", "Jefe" });
        Reglas reglas = new Reglas(Reglas.BLOQUEAR, false, ambas, ambas);
        Reglas.Decision d = reglas.decidir("5512345678", true);
        assertEquals(Reglas.DEJAR, d.accion);
        assertEquals("Jefe", d.nota);

        reglas = new Reglas(Reglas.DEJAR, false, ambas, new ArrayList<>());
        assertEquals(Reglas.BLOQUEAR, reglas.decidir("5512345678", true).accion);
        assertEquals(Reglas.DEJAR, reglas.decidir("", false).accion);
        assertEquals(Reglas.DEJAR, reglas.decidir("5500000000", true).accion);
    }
}
