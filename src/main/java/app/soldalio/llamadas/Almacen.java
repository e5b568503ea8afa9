package app.soldalio.llamadas;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reglas y memoria del filtro. Las reglas las escribe la app (por el puente del
 * plugin) y las lee el filtro, que es quien de verdad atiende la llamada. El
 * historial también lo escribe el filtro — por eso todo pasa por aquí, en el
 * mismo cajón (preferencias de Android), para que el filtro viva sin la web.
 */
final class Almacen {

    private static final String REGLAS = "reglas";
    private static final String HISTORIAL = "historial";
    /**
     * Caps the history. anotar keeps the new call plus at most 299 older ones, so the list never
     * holds more than 300 entries.
     */
    private static final int MAXIMO = 300;

    private final SharedPreferences prefs;

    Almacen(Context contexto) {
        prefs = contexto.getSharedPreferences("llamadas", Context.MODE_PRIVATE);
    }

    void guardarReglas(String json) {
        prefs.edit().putString(REGLAS, json).apply();
    }

    /** Lee las reglas guardadas; si no se entienden, vuelve a las de por defecto. */
    Reglas reglas() {
        try {
            // With no saved rules this parses "{}", giving desconocidos "dejar", ocultos false and
            // two empty lists.
            JSONObject json = new JSONObject(prefs.getString(REGLAS, "{}"));
            return new Reglas(
                    json.optString("desconocidos", Reglas.DEJAR),
                    json.optBoolean("ocultos", false),
                    lista(json.optJSONArray("negra")),
                    lista(json.optJSONArray("blanca")));
        } catch (JSONException erroneo) {
            return new Reglas(Reglas.DEJAR, false, new ArrayList<>(), new ArrayList<>());
        }
    }

    private static List<String[]> lista(JSONArray arreglo) {
        List<String[]> lista = new ArrayList<>();
        if (arreglo == null) return lista;
        for (int i = 0; i < arreglo.length(); i++) {
            JSONObject entrada = arreglo.optJSONObject(i);
            if (entrada == null) continue;
            // A missing "numero" becomes "", which never matches a dialed number. "nota" defaults
            // to null, not "", so the filter shows no notice for that entry.
            lista.add(new String[] { entrada.optString("numero"), entrada.optString("nota", null) });
        }
        return lista;
    }

    /** Apunta la llamada nueva arriba del todo y recorta lo que pasa del máximo. */
    synchronized void anotar(String numero, Reglas.Decision decision) {
        try {
            JSONArray historial = historial();
            JSONArray lista = new JSONArray();
            lista.put(new JSONObject()
                    .put("numero", numero)
                    .put("t", System.currentTimeMillis())
                    .put("accion", decision.accion)
                    .put("motivo", decision.motivo)
                    .put("nota", decision.nota == null ? JSONObject.NULL : decision.nota));
            // The new call takes the first slot, so copying stops at 299 older entries and the
            // oldest fall off the end.
            for (int i = 0; i < historial.length() && i < MAXIMO - 1; i++) {
                lista.put(historial.get(i));
            }
            prefs.edit().putString(HISTORIAL, lista.toString()).apply();
        } catch (JSONException ignorado) {
            // Anotar no pinta nada: la decisión ya se tomó.
        }
    }

    synchronized JSONArray historial() {
        try {
            return new JSONArray(prefs.getString(HISTORIAL, "[]"));
        } catch (JSONException erroneo) {
            // Unreadable history counts as empty, and the next anotar overwrites it.
            return new JSONArray();
        }
    }

    synchronized void borrarHistorial() {
        prefs.edit().remove(HISTORIAL).apply();
    }
}
