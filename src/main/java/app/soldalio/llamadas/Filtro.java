package app.soldalio.llamadas;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telecom.Call;
import android.telecom.CallScreeningService;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * El manijero de llamadas. Android lo despierta en cada llamada entrante para
 * decidir: dejarla, silenciarla o bloquearla. Vive aquí, sin pantalla y sin
 * ventana web.
 *
 * Reglas blancas y negras las escribe la app por Capacitor (Almacen); el filtro
 * las lee, decide y anota.
 */
public class Filtro extends CallScreeningService {

    static final String CANAL = "identificador";

    @Override
    public void onScreenCall(Call.Details detalles) {
        CallResponse.Builder respuesta = new CallResponse.Builder();

        // Las llamadas salientes no se cuelgan, ni se silencian, ni se apuntan.
        if (detalles.getCallDirection() != Call.Details.DIRECTION_INCOMING) {
            // An empty response lets the call through unchanged.
            respondToCall(detalles, respuesta.build());
            return;
        }

        Uri entrante = detalles.getHandle();
        // A hidden caller can have no handle. The empty string makes decidir treat it as "Número
        // oculto".
        String numero = entrante == null ? "" : entrante.getSchemeSpecificPart();

        // Three states: true (in contacts), false (not in contacts), null (unknown).
        Boolean contacto = esContacto(numero);
        Almacen almacen = new Almacen(this);
        Reglas.Decision decision = almacen.reglas().decidir(numero, contacto);

        if (Reglas.BLOQUEAR.equals(decision.accion)) {
            // Rechazada, sin timbre, y que no quede rastro en la bandeja.
            respuesta.setDisallowCall(true).setRejectCall(true).setSkipNotification(true);
        } else if (Reglas.SILENCIAR.equals(decision.accion)) {
            respuesta.setSilenceCall(true);
        }
        // Answered before the history write and the notification, so neither delays the system's
        // decision.
        respondToCall(detalles, respuesta.build());

        // Contacts are never logged. Unknown numbers, and calls where contacts could not be read
        // (null), are logged.
        if (!Boolean.TRUE.equals(contacto)) {
            almacen.anotar(numero, decision);
        }

        // Las bloqueadas no se identifican; el resto solo si la regla trae nota.
        if (!Reglas.BLOQUEAR.equals(decision.accion)
                && decision.nota != null && !decision.nota.isEmpty()) {
            identificar(numero, decision.nota);
        }
    }

    /**
     * Dice si el número está en la agenda. Sin el permiso de contactos, o si la
     * consulta falla, devuelve null: mejor callarse que inventar.
     */
    private Boolean esContacto(String numero) {
        // A number without digits cannot be looked up. Returning false skips the query.
        if (Reglas.digitos(numero).isEmpty()) return false;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            // null makes decidir let the call pass.
            return null;
        }
        Uri filtro = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(numero));
        try (Cursor cursor = getContentResolver().query(
                filtro, new String[] { ContactsContract.PhoneLookup._ID }, null, null, null)) {
            return cursor != null && cursor.moveToFirst();
        } catch (RuntimeException explotó) {
            // Si la consulta falla, no se sabe si es contacto.
            return null;
        }
    }

    /** Aviso corto en la bandeja con la nota y el número. Desaparece solo al minuto. */
    private void identificar(String numero, String nombre) {
        // POST_NOTIFICATIONS is only a runtime permission from API 33, so a missing grant blocks
        // the notice only there.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        NotificationManager manijero = getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists does not duplicate it, so this can run on
        // every call.
        manijero.createNotificationChannel(
                new NotificationChannel(CANAL, "Quién llama", NotificationManager.IMPORTANCE_HIGH));
        var aviso = new NotificationCompat.Builder(this, CANAL)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(nombre)
                .setContentText(numero)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setTimeoutAfter(60000)
                .setAutoCancel(true);
        // The id comes from the number, so a repeat call from the same number replaces its earlier
        // notice.
        NotificationManagerCompat.from(this).notify(numero.hashCode(), aviso.build());
    }
}
