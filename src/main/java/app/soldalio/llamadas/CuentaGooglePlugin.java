package app.soldalio.llamadas;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;

import java.util.Collections;

/**
 * Autorización de Google para la app: pide un token de Drive limitado a los
 * archivos creados por esta app. Si hace falta, Google muestra su propia pantalla.
 */
@CapacitorPlugin(name = "CuentaGoogle")
public class CuentaGooglePlugin extends Plugin {

    // Permiso limitado a los archivos que crea esta app.
    private static final String PERMISO_DRIVE =
            "https://www.googleapis.com/auth/drive.file";
    // Código para distinguir "hay que entrar" de un error duro.
    private static final String REQUIERE_LOGIN = "requiere_login";

    private ActivityResultLauncher<IntentSenderRequest> lanzador;
    // Llamada que espera a que vuelva la pantalla de Google.
    private PluginCall pendiente;

    @Override
    public void load() {
        // Registered in load, while the activity is being created. AndroidX only accepts
        // registrations made before the activity reaches STARTED.
        lanzador = getActivity().registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(), this::alVolver);
    }

    /** Devuelve el token de Drive; si hace falta y se permite, abre la pantalla de Google. */
    @PluginMethod
    public void autorizar(PluginCall call) {
        // A missing flag means interactive. Boolean.TRUE.equals turns an explicit null into false.
        boolean interactivo = Boolean.TRUE.equals(call.getBoolean("interactivo", true));
        AuthorizationRequest solicitud = AuthorizationRequest.builder()
                .setRequestedScopes(Collections.singletonList(new Scope(PERMISO_DRIVE)))
                .build();
        Identity.getAuthorizationClient(getActivity()).authorize(solicitud)
                .addOnSuccessListener(r -> {
                    // No resolution means access is already granted, so the token is returned
                    // without any screen.
                    if (!r.hasResolution()) { responder(call, r); return; }
                    // A non-interactive caller gets "requiere_login" instead of a Google screen,
                    // so the web can tell "needs sign-in" apart from a real error.
                    if (!interactivo) { call.reject(REQUIERE_LOGIN); return; }
                    // Only one waiting call is kept. The screen's result goes to whichever call
                    // was stored last.
                    pendiente = call;
                    lanzador.launch(new IntentSenderRequest
                            .Builder(r.getPendingIntent().getIntentSender()).build());
                })
                .addOnFailureListener(e -> call.reject(explicar(e), e));
    }

    private void alVolver(ActivityResult resultado) {
        // Cleared before answering so one result can never resolve the same call twice. A result
        // with no stored call is dropped.
        PluginCall call = pendiente;
        pendiente = null;
        if (call == null) return;
        // Any non-OK result, including the user backing out, rejects with "cancelado".
        if (resultado.getResultCode() != Activity.RESULT_OK) {
            call.reject("cancelado");
            return;
        }
        try {
            AuthorizationResult r = Identity.getAuthorizationClient(getActivity())
                    .getAuthorizationResultFromIntent(resultado.getData());
            responder(call, r);
        } catch (ApiException e) {
            call.reject(explicar(e), e);
        }
    }

    private static void responder(PluginCall call, AuthorizationResult r) {
        JSObject res = new JSObject();
        res.put("token", r.getAccessToken());
        call.resolve(res);
    }

    private static String explicar(Exception e) {
        // Código 10: Google aún no reconoce esta app.
        if (e instanceof ApiException
                && ((ApiException) e).getStatusCode() == CommonStatusCodes.DEVELOPER_ERROR) {
            return "Google aún no reconoce esta app (código 10). El registro puede "
                    + "tardar unas horas: inténtalo más tarde.";
        }
        // Falls back to fixed text when the exception carries no message.
        return e.getMessage() == null ? "No se pudo conectar con Google." : e.getMessage();
    }
}
