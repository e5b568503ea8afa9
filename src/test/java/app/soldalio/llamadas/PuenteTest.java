/*
 * Drives the Capacitor bridge the way the web page does. `abrir` starts MainActivity with a fake
 * installed WebView. `enviar` posts a JSON message to the "androidBridge" JavaScript interface
 * under a new callbackId and runs the loopers. `respuesta` polls the last JavaScript the bridge
 * evaluated until it contains that id. The tests cover serving the page, the Llamadas methods
 * (status, role request, permissions, rules, history) and the CuentaGoogle authorization. For
 * authorization, the `Google` shadow replaces Identity so each test chooses the result. The static
 * counter and `Google.resultado` are shared across calls.
 */
package app.soldalio.llamadas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.telecom.Call;
import android.webkit.WebResourceRequest;

import com.getcapacitor.MessageHandler;
import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Las tareas del puente, llamadas como las llama la página. */
@RunWith(RobolectricTestRunner.class)
public class PuenteTest {

    /**
     * Static and pre-incremented, so the first message gets id "1" and later ones keep counting
     * across tests.
     */
    private static int llamadas;

    /** Arranca MainActivity como lo hace Android, con un WebView instalado. */
    static MainActivity abrir() {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "120.0.6099.0";
        // Tells Robolectric which WebView package to report as installed before the activity is
        // built.
        ShadowWebView.setCurrentWebViewPackage(webview);
        // setup() runs create, start and resume, as a launch from Android would.
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work that startup posted to the main thread before the activity is returned.
        ShadowLooper.idleMainLooper();
        return app;
    }

    /** Manda el mensaje que mandaría la página y corre los hilos del puente; devuelve su callbackId. */
    static String enviar(MainActivity app, String plugin, String metodo, String opciones) {
        // The id carries the key and both quotes, so `"callbackId":"1"` does not match inside
        // `"callbackId":"11"`, where the 1 is followed by another digit.
        String id = "\"callbackId\":\"" + ++llamadas + "\"";
        ((MessageHandler) shadowOf(app.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(
                "{" + id + ",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + metodo + "\",\"options\":"
                        + opciones + ",\"type\":\"message\"}");
        // Runs the loopers so the plugin starts handling the message before the caller continues.
        correr();
        return id;
    }

    /** Corre los hilos del puente y, al final, lo que estos dejaron en el hilo principal. */
    static void correr() {
        // Idles every looper, including the bridge's background ones, and then the main looper,
        // where their replies land.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        ShadowLooper.idleMainLooper();
    }

    /** Lo que el puente contesta a esa llamada (o null si en 5 s no contesta). */
    static String respuesta(MainActivity app, String id) throws Exception {
        // 50 tries with a 100 ms pause give about 5 seconds. The whole evaluated JavaScript string
        // is returned, so callers search it with contains.
        for (int i = 0; i < 50; i++) {
            correr();
            String js = shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascript();
            if (js != null && js.contains(id)) return js;
            Thread.sleep(100);
        }
        return null;
    }

    static String llamar(MainActivity app, String plugin, String metodo, String opciones) throws Exception {
        return respuesta(app, enviar(app, plugin, metodo, opciones));
    }

    @Test
    public void abreLaAppConSusPluginsYSuPagina() throws Exception {
        MainActivity app = abrir();
        assertNotNull(app.getBridge().getPlugin("Llamadas"));
        assertNotNull(app.getBridge().getPlugin("CuentaGoogle"));
        // Appending "/" requests the root of the app's local server, which serves the start page.
        String url = shadowOf(app.getBridge().getWebView()).getLastLoadedUrl() + "/";
        ByteArrayOutputStream pagina = new ByteArrayOutputStream();
        app.getBridge().getLocalServer().shouldInterceptRequest(pedido(url)).getData().transferTo(pagina);
        // La página de assets/public, con el puente de Capacitor inyectado.
        assertTrue(pagina.toString().contains("nativePromise"));
        assertTrue(pagina.toString().contains("guardarReglas"));
    }

    private static WebResourceRequest pedido(String url) {
        // The smallest request the local server needs: a main-frame GET with no headers, no
        // gesture and no redirect.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void estadoYActivarFiltro() throws Exception {
        MainActivity app = abrir();
        // On a fresh launch all four status flags are false. Without an available screening role,
        // activarFiltro fails with a message.
        assertTrue(llamar(app, "Llamadas", "estado", "{}").contains(
                "{\"telefono\":false,\"filtro\":false,\"contactos\":false,\"avisos\":false}"));
        assertTrue(llamar(app, "Llamadas", "activarFiltro", "{}").contains(
                "\"success\":false,\"error\":{\"message\":\"Este equipo no permite filtrar llamadas.\"}"));

        RoleManager roles = app.getSystemService(RoleManager.class);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_CALL_SCREENING);
        String id = enviar(app, "Llamadas", "activarFiltro", "{}");
        // Once the role is available, activarFiltro opens the ACTION_REQUEST_ROLE dialog for a
        // result.
        ShadowActivity.IntentForResult cuadro = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, cuadro.intent.getAction());
        // The role is marked as held before RESULT_OK is delivered, so the status sent back
        // reports the filter as active.
        shadowOf(roles).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        shadowOf(app).receiveResult(cuadro.intent, Activity.RESULT_OK, null);
        assertTrue(respuesta(app, id).contains("\"telefono\":true,\"filtro\":true"));
    }

    @Test
    public void pedirPermisosContestaConElEstado() throws Exception {
        MainActivity app = abrir();
        String id = enviar(app, "Llamadas", "pedirPermisos", "{}");
        ShadowActivity.PermissionsRequest pedido = shadowOf(app).getLastRequestedPermission();
        // Contacts and notification permissions are requested together, in this order.
        assertEquals(List.of(Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS),
                List.of(pedido.requestedPermissions));
        // The shadow grants match the result array given below: contacts granted, notifications
        // denied. The reply shows the same values.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        app.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
        assertTrue(respuesta(app, id).contains("\"contactos\":true,\"avisos\":false"));
    }

    @Test
    public void reglasHistorialYBorrado() throws Exception {
        MainActivity app = abrir();
        // Options wrap the rules under "reglas". With unknown callers set to "bloquear", the rules
        // saved through the bridge reach Filtro.
        assertTrue(llamar(app, "Llamadas", "guardarReglas",
                "{\"reglas\":{\"desconocidos\":\"bloquear\",\"negra\":[{\"numero\":\"5599998888\"}]}}")
                .contains("\"success\":true"));
        assertTrue(FiltroTest.llamada("5599998888", Call.Details.DIRECTION_INCOMING).getRejectCall());
        FiltroTest.llamada("5533334444", Call.Details.DIRECTION_INCOMING);
        String historial = llamar(app, "Llamadas", "historial", "{}");
        // The later call, 5533334444, comes first, because the history lists the newest entries
        // first.
        assertTrue(historial.indexOf("5533334444") < historial.indexOf("5599998888"));
        assertTrue(historial.contains("\"motivo\":\"En tus bloqueados\""));

        assertTrue(llamar(app, "Llamadas", "borrarHistorial", "{}").contains("\"success\":true"));
        assertTrue(llamar(app, "Llamadas", "historial", "{}").contains("\"data\":{\"lista\":[]}"));
        // guardarReglas with no "reglas" key fails with "Faltan las reglas.".
        assertTrue(llamar(app, "Llamadas", "guardarReglas", "{}").contains("\"message\":\"Faltan las reglas.\""));
    }

    @Test
    public void autorizarSinGooglePlayExplicaElFallo() throws Exception {
        // Without the shadow, Robolectric has no Google Play services, and the error text is
        // passed on to the page.
        String r = llamar(abrir(), "CuentaGoogle", "autorizar", "{\"interactivo\":false}");
        assertTrue(r.contains("\"success\":false") && r.contains("not available on this device"));
    }

    /** El servicio de Google del teléfono: contesta con el resultado o el error que pone la prueba. */
    @Implements(Identity.class)
    public static class Google {
        /**
         * Set by each test; an Exception makes the task fail, and any other value makes it succeed
         * with that value.
         */
        static Object resultado;

        @Implementation
        protected static AuthorizationClient getAuthorizationClient(Activity actividad) {
            // A proxy whose every method, whatever its name, returns a finished task built from
            // `resultado`.
            return (AuthorizationClient) Proxy.newProxyInstance(AuthorizationClient.class.getClassLoader(),
                    new Class<?>[] { AuthorizationClient.class },
                    (cliente, metodo, args) -> resultado instanceof Exception
                            ? Tasks.forException((Exception) resultado) : Tasks.forResult(resultado));
        }
    }

    @Test
    @Config(shadows = Google.class)
    public void autorizarDaElTokenPideEntrarOExplicaElError() throws Exception {
        MainActivity app = abrir();
        Google.resultado = new AuthorizationResult(null, "tok", null, List.of(), null, null);
        // A result with a token gives the page `{"token":"tok"}`.
        assertTrue(llamar(app, "CuentaGoogle", "autorizar", "{}").contains("\"data\":{\"token\":\"tok\"}"));

        PendingIntent pantalla = PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        // A result that carries a PendingIntent and no token means sign-in is needed. When the
        // call is non-interactive, the page gets "requiere_login".
        Google.resultado = new AuthorizationResult(null, null, null, List.of(), null, pantalla);
        assertTrue(llamar(app, "CuentaGoogle", "autorizar", "{\"interactivo\":false}")
                .contains("\"message\":\"requiere_login\""));

        String id = enviar(app, "CuentaGoogle", "autorizar", "{\"interactivo\":true}");
        // In interactive mode the PendingIntent is launched for a result. Dispatching
        // RESULT_CANCELED on that request code makes the page get "cancelado".
        int codigo = shadowOf(app).getLastIntentSenderRequest().requestCode;
        app.getActivityResultRegistry().dispatchResult(codigo, Activity.RESULT_CANCELED, null);
        assertTrue(respuesta(app, id).contains("\"message\":\"cancelado\""));

        // A failing task with status 10 gives an error message that includes "(código 10)".
        Google.resultado = new ApiException(new Status(10));
        assertTrue(llamar(app, "CuentaGoogle", "autorizar", "{}").contains("(código 10)"));
    }
}
