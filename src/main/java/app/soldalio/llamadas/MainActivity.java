package app.soldalio.llamadas;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Hosts the web app. Filtro screens calls without this activity running.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Los plugins se registran antes de que arranque el puente.
        registerPlugin(LlamadasPlugin.class);
        registerPlugin(CuentaGooglePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
