package app.soldalio.llamadas;

import android.Manifest;
import android.app.role.RoleManager;
import android.os.Build;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONException;

/**
 * Las llamadas en Android: qué decidir en cada llamada entrante.
 *
 * El filtro que corre al llegar una llamada vive en el APK; el plugin se queda
 * como puente para que la web sepa si ya hay filtro, para guardarle la lista de
 * números y para llevarle la libreta de llamadas.
 */
@CapacitorPlugin(
        name = "Llamadas",
        permissions = {
                @Permission(alias = "contactos", strings = { Manifest.permission.READ_CONTACTS }),
                @Permission(alias = "avisos", strings = { Manifest.permission.POST_NOTIFICATIONS })
        })
public class LlamadasPlugin extends Plugin {

    // A new Almacen on each use is fine because all state lives in the shared preferences file.
    private Almacen almacen() {
        return new Almacen(getContext());
    }

    private RoleManager roles() {
        // RoleManager exists from API 29. null means the device cannot screen calls.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? getContext().getSystemService(RoleManager.class) : null;
    }

    /** Qué tiene listo el celular para filtrar llamadas. */
    @PluginMethod
    public void estado(PluginCall call) {
        RoleManager role = roles();
        boolean telefono = role != null && role.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING);
        JSObject res = new JSObject();
        res.put("telefono", telefono);
        // isRoleHeld only runs when telefono is true, so role is never null here.
        res.put("filtro", telefono && role.isRoleHeld(RoleManager.ROLE_CALL_SCREENING));
        res.put("contactos", getPermissionState("contactos") == PermissionState.GRANTED);
        // Before API 33 notifications need no runtime permission, so they are reported as granted.
        res.put("avisos", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || getPermissionState("avisos") == PermissionState.GRANTED);
        call.resolve(res);
    }

    /** Abre el cuadro del sistema para hacer a esta app el filtro. */
    @PluginMethod
    public void activarFiltro(PluginCall call) {
        RoleManager role = roles();
        if (role == null || !role.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)) {
            call.reject("Este equipo no permite filtrar llamadas.");
            return;
        }
        // "alActivar" must match the callback method's name exactly.
        startActivityForResult(call, role.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), "alActivar");
    }

    @ActivityCallback
    private void alActivar(PluginCall call, ActivityResult resultado) {
        // The result code is ignored. The role is re-read instead, so a refusal shows up as filtro
        // false.
        if (call != null) estado(call);
    }

    /** Pide contactos y, desde Android 13, permiso de avisos. */
    @PluginMethod
    public void pedirPermisos(PluginCall call) {
        // "avisos" is only requested on API 33 and above, where it is a runtime permission.
        requestPermissionForAliases(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? new String[] { "contactos", "avisos" } : new String[] { "contactos" },
                call, "alPermisos");
    }

    @PermissionCallback
    private void alPermisos(PluginCall call) {
        // Resolves with the full state whatever the user chose.
        estado(call);
    }

    @PluginMethod
    public void guardarReglas(PluginCall call) {
        JSObject reglas = call.getObject("reglas");
        if (reglas == null) {
            call.reject("Faltan las reglas.");
            return;
        }
        // Stored as sent. Almacen.reglas reads every field with a default, so missing keys fall
        // back.
        almacen().guardarReglas(reglas.toString());
        call.resolve();
    }

    /** La libreta: lo que el filtro ya contestó, de lo nuevo a lo viejo. */
    @PluginMethod
    public void historial(PluginCall call) {
        try {
            JSObject res = new JSObject();
            // Copied by re-parsing the stored text into a JSArray for the bridge.
            res.put("lista", new JSArray(almacen().historial().toString()));
            call.resolve(res);
        } catch (JSONException explotó) {
            call.reject("No se pudo leer el historial.", explotó);
        }
    }

    @PluginMethod
    public void borrarHistorial(PluginCall call) {
        almacen().borrarHistorial();
        call.resolve();
    }
}
