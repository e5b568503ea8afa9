package app.soldalio.llamadas;

import java.util.List;

/**
 * Las reglas y la decisión, sin Android de por medio para que se prueben solas
 * en la máquina. El filtro trae de la memoria la lista y los ajustes, cruza el
 * número entrante con ellos y devuelve qué hacer: dejarla, silenciarla o colgarla.
 */
final class Reglas {

    static final String DEJAR = "dejar";
    static final String SILENCIAR = "silenciar";
    static final String BLOQUEAR = "bloquear";

    /** Qué hacer con una llamada y por qué: el motivo es lo que guarda el historial. */
    static final class Decision {
        final String accion;
        final String motivo;
        final String nota;

        Decision(String accion, String motivo, String nota) {
            this.accion = accion;
            this.motivo = motivo;
            this.nota = nota;
        }
    }

    private final String desconocidos;
    private final boolean ocultos;
    private final List<String[]> negra;   // cada entrada: {patrón, nota}
    private final List<String[]> blanca;

    Reglas(String desconocidos, boolean ocultos, List<String[]> negra, List<String[]> blanca) {
        this.desconocidos = desconocidos;
        this.ocultos = ocultos;
        this.negra = negra;
        this.blanca = blanca;
    }

    Decision decidir(String numero, Boolean contacto) {
        if (digitos(numero).isEmpty()) {
            // Hidden numbers are decided only by ocultos, before any list is checked.
            return new Decision(ocultos ? BLOQUEAR : DEJAR, "Número oculto", null);
        }
        // The allow list is checked before the block list, so a number on both gets through.
        String[] enBlanca = buscar(blanca, numero);
        if (enBlanca != null) {
            return new Decision(DEJAR, "En tus conocidos", enBlanca[1]);
        }
        String[] enNegra = buscar(negra, numero);
        if (enNegra != null) {
            return new Decision(BLOQUEAR, "En tus bloqueados", enNegra[1]);
        }
        // Both lists win over the contacts check, so a listed contact still gets the list's
        // decision.
        if (Boolean.TRUE.equals(contacto)) {
            return new Decision(DEJAR, "En tus contactos", null);
        }
        if (contacto == null) {
            // Sin permiso de contactos no se sabe si está en la agenda: se deja pasar.
            return new Decision(DEJAR, "Sin permiso para leer contactos", null);
        }
        // desconocidos is applied as stored. Filtro treats any value other than silenciar or
        // bloquear as letting the call through.
        return new Decision(desconocidos, "No está en tus contactos", null);
    }

    private static String[] buscar(List<String[]> lista, String numero) {
        for (String[] entrada : lista) {
            // The first matching entry wins, and its note is the one used.
            if (coincide(numero, entrada[0])) return entrada;
        }
        return null;
    }

    static String digitos(String numero) {
        return numero == null ? "" : numero.replaceAll("[^0-9]", "");
    }

    /**
     * Una entrada acabada en * es un prefijo (ver coincidePrefijo). Si no, con 7
     * dígitos o más en ambos lados se comparan los últimos (hasta 9), para tolerar
     * códigos de país; con menos, tienen que ser iguales.
     */
    static boolean coincide(String numero, String numeroDeTabla) {
        String llamada = digitos(numero);
        // trim lets a trailing space after "*" still count as a prefix.
        if (numeroDeTabla.trim().endsWith("*")) {
            return coincidePrefijo(llamada, digitos(numeroDeTabla));
        }
        String tabla = digitos(numeroDeTabla);
        if (llamada.length() >= 7 && tabla.length() >= 7) {
            // For example, 5215512345678 against 5512345678: ultimos = 9, and both end in
            // 512345678, so they match.
            int ultimos = Math.min(9, Math.min(llamada.length(), tabla.length()));
            return llamada.substring(llamada.length() - ultimos).equals(tabla.substring(tabla.length() - ultimos));
        }
        // With fewer than 7 digits on either side, only an exact match counts.
        return llamada.equals(tabla);
    }

    static boolean coincidePrefijo(String llamada, String prefijo) {
        // A lone "*" has no digits and matches nothing.
        if (prefijo.isEmpty()) return false;
        if (llamada.startsWith(prefijo)) return true;
        // Un prefijo con 0 inicial también vale sin el 0, tras 1 a 3 dígitos de código de país.
        if (prefijo.length() > 1 && prefijo.startsWith("0") && !llamada.startsWith("0")) {
            String sinCero = prefijo.substring(1);
            for (int i = 1; i <= 3; i++) {
                // For example, the prefix "0800*" gives sinCero = "800", which matches 34800123
                // at i = 2.
                if (llamada.startsWith(sinCero, i)) return true;
            }
        }
        return false;
    }
}
