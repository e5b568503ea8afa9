/*
 * Checks how Filtro answers incoming calls, using a Robolectric app with contacts and notification
 * permissions granted, a stub contacts provider and stored rules. Before each test, the rules are
 * saved: unknown callers are silenced, hidden numbers are rejected, one number is blacklisted and
 * the prefix 800* is whitelisted with a note. Each test passes a call through `llamada` and then
 * checks three things: the response flags, the newest history entry read back through `almacen`,
 * and the notifications that were posted.
 */
package app.soldalio.llamadas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.CallScreeningService.CallResponse;
import android.telecom.ParcelableCall;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Una llamada que entra, como la entrega Android a Filtro: la respuesta, el historial y el aviso. */
@RunWith(RobolectricTestRunner.class)
public class FiltroTest {

    /**
     * The Robolectric application, used to grant or deny permissions and to reach the
     * NotificationManager.
     */
    private Application app;
    /**
     * A fresh Almacen for each test, through which the assertions read the rules and the history
     * Filtro left behind.
     */
    private Almacen almacen;

    /** La agenda del teléfono: conoce el 5511112222. */
    public static class Agenda extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers every contacts lookup with the requested columns. There is a row only when the
         * last path segment is exactly 5511112222, so an empty cursor stands for a caller who is
         * not a contact.
         */
        @Override public Cursor query(Uri uri, String[] columnas, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(columnas);
            if ("5511112222".equals(uri.getLastPathSegment())) cursor.addRow(new Object[] { 1 });
            return cursor;
        }
        /**
         * A lookup only calls query, so type, insert, delete and update return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void preparar() {
        app = RuntimeEnvironment.getApplication();
        // Permissions start granted so the contact check and notifications work; one test later
        // revokes READ_CONTACTS.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS);
        // Registering under ContactsContract.AUTHORITY sends the app's contact queries to Agenda
        // instead of a real address book.
        Robolectric.setupContentProvider(Agenda.class, ContactsContract.AUTHORITY);
        almacen = new Almacen(app);
        almacen.guardarReglas("{\"desconocidos\":\"silenciar\",\"ocultos\":true,"
                + "\"negra\":[{\"numero\":\"5599998888\",\"nota\":\"Cobranza\"}],"
                + "\"blanca\":[{\"numero\":\"800*\",\"nota\":\"Banco\"}]}");
    }

    /** Entrega la llamada a Filtro como Android y devuelve lo que contestó. */
    static CallResponse llamada(String numero, int direccion) {
        // Android busca el filtro de la app por su acción y solo lo ata con BIND_SCREENING_SERVICE.
        ServiceInfo servicio = RuntimeEnvironment.getApplication().getPackageManager().resolveService(
                new Intent(CallScreeningService.SERVICE_INTERFACE).setPackage("app.soldalio.llamadas"), 0).serviceInfo;
        // Fails if the manifest stops resolving the screening action to Filtro or drops the
        // BIND_SCREENING_SERVICE guard, because Android would then never deliver calls.
        assertEquals(Filtro.class.getName(), servicio.name);
        assertEquals(Manifest.permission.BIND_SCREENING_SERVICE, servicio.permission);
        // setupService creates the service and runs onCreate, as the system would before
        // screening.
        Filtro filtro = Robolectric.setupService(Filtro.class);
        // A null number gives a call with no handle, which is how a hidden caller arrives.
        filtro.onScreenCall(Call.Details.createFromParcelableCall(new ParcelableCall.ParcelableCallBuilder()
                .setId("1")
                .setChildCallIds(List.of())
                .setConferenceableCallIds(List.of())
                .setHandle(numero == null ? null : Uri.parse("tel:" + numero))
                .setCallDirection(direccion)
                .createParcelableCall()));
        // Robolectric records the last respondToCall. Optional.get throws NoSuchElementException
        // if Filtro never answered, which fails the test.
        return shadowOf(filtro).getLastRespondToCallInput().get().getCallResponse();
    }

    private CallResponse entrante(String numero) {
        return llamada(numero, Call.Details.DIRECTION_INCOMING);
    }

    private JSONObject ultima() throws Exception {
        // Index 0 is the newest entry; the 300-entry test shows n304 at position 0.
        return almacen.historial().getJSONObject(0);
    }

    private NotificationManager avisos() {
        return app.getSystemService(NotificationManager.class);
    }

    @Test
    public void bloqueaLaListaNegraSinAviso() throws Exception {
        // Spaces and the +52 prefix still match the blacklisted 5599998888. The call is
        // disallowed, rejected and not notified, and no notification is posted.
        CallResponse r = entrante("+52 55 9999 8888");
        assertTrue(r.getDisallowCall() && r.getRejectCall() && r.getSkipNotification());
        assertEquals(Reglas.BLOQUEAR, ultima().getString("accion"));
        assertEquals("En tus bloqueados", ultima().getString("motivo"));
        assertEquals(0, shadowOf(avisos()).size());
    }

    @Test
    public void silenciaDesconocidosYSinPermisoLosDeja() throws Exception {
        // An unknown number is silenced but still allowed to ring through.
        CallResponse r = entrante("5533334444");
        assertTrue(r.getSilenceCall());
        assertFalse(r.getDisallowCall());
        assertEquals("No está en tus contactos", ultima().getString("motivo"));
        assertEquals(0, shadowOf(avisos()).size());

        // Without READ_CONTACTS the same number is let through, and the reason is recorded.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        r = entrante("5533334444");
        assertFalse(r.getSilenceCall() || r.getDisallowCall());
        assertEquals(Reglas.DEJAR, ultima().getString("accion"));
        assertEquals("Sin permiso para leer contactos", ultima().getString("motivo"));
    }

    @Test
    public void identificaConLaNotaDeLaListaBlanca() throws Exception {
        // 800* matches "800 123 4567". The notification title is the whitelist note and the text
        // is the number as dialed.
        CallResponse r = entrante("800 123 4567");
        assertFalse(r.getSilenceCall() || r.getDisallowCall());
        assertEquals("Banco", ultima().getString("nota"));
        Notification aviso = shadowOf(avisos()).getAllNotifications().get(0);
        assertEquals("Banco", aviso.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("800 123 4567", aviso.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void losContactosPasanSinApuntarse() {
        // Agenda knows this number, so the call passes and nothing is written to the history.
        CallResponse r = entrante("5511112222");
        assertFalse(r.getSilenceCall() || r.getDisallowCall());
        assertEquals(0, almacen.historial().length());
    }

    @Test
    public void salientesIntactasYOcultosSegunAjuste() throws Exception {
        // An outgoing call to a blacklisted number is left untouched and not recorded.
        CallResponse r = llamada("5599998888", Call.Details.DIRECTION_OUTGOING);
        assertFalse(r.getSilenceCall() || r.getDisallowCall() || r.getRejectCall());
        assertEquals(0, almacen.historial().length());

        // A null number is rejected because the rules have "ocultos": true.
        assertTrue(entrante(null).getRejectCall());
        assertEquals("Número oculto", ultima().getString("motivo"));
    }

    @Test
    public void almacenVuelveALasReglasPorDefectoYGuardaLasUltimas300() throws Exception {
        // Invalid JSON makes reglas() fall back to defaults, which let an unknown caller through.
        almacen.guardarReglas("{roto");
        assertEquals(Reglas.DEJAR, almacen.reglas().decidir("5533334444", false).accion);

        Reglas.Decision d = new Reglas.Decision(Reglas.DEJAR, "x", null);
        // 305 entries n0 to n304 are recorded; only the newest 300 remain, from n304 at 0 down to
        // n5 at 299, and n0 to n4 are dropped.
        for (int i = 0; i < 305; i++) almacen.anotar("n" + i, d);
        JSONArray lista = almacen.historial();
        assertEquals(300, lista.length());
        assertEquals("n304", lista.getJSONObject(0).getString("numero"));
        assertEquals("n5", lista.getJSONObject(299).getString("numero"));
        // A decision with a null note is stored as a JSON null.
        assertTrue(lista.getJSONObject(0).isNull("nota"));
    }
}
