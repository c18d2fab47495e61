/*
 * Android entry activity that wires startup, resume and activity results to the Teclado, Archivos,
 * Actualizar and Pantalla helpers, and keeps the latest link from onNewIntent in a static slot so
 * a caller can take it once through tomarEnlace.
 */
package com.milero.app;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicReference;

/* Punto de entrada Android: guarda el enlace recibido por onNewIntent
   para que se tome una sola vez. */
public final class Actividad extends NativeActivity {

    /**
     * Holds only the newest link, so a link not yet taken is replaced by the next one.
     */
    private static final AtomicReference<String> enlace = new AtomicReference<>();

    @Override
    protected void onCreate(Bundle guardado) {
        super.onCreate(guardado);
        Teclado.instalar(this);
        /* Limpieza de los archivos elegidos en sesiones anteriores. */
        Archivos.limpiar(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that first
        // started the activity.
        setIntent(intent);
        String dato = intent == null ? null : intent.getDataString();
        // An intent without a data string leaves any pending link untouched.
        if (dato != null) enlace.set(dato);
    }

    @Override
    protected void onResume() {
        super.onResume();
        /* Al volver a la app el aviso de actualización ya no hace falta. */
        Actualizar.quitarAviso(this);
    }

    @Override
    protected void onActivityResult(int pedido, int resultado, Intent datos) {
        super.onActivityResult(pedido, resultado, datos);
        if (pedido == Pantalla.PETICION)
            Pantalla.resultado(this, resultado, datos);
        /* Los selectores de archivo (elegir/guardar): el resultado
           vuelve a la cola de Archivos. */
        else if (pedido == Archivos.ELEGIR || pedido == Archivos.GUARDAR)
            Archivos.resultado(this, pedido, resultado, datos);
    }

    /** Entrega (una sola vez) el enlace recibido. */
    public static String tomarEnlace() {
        // getAndSet(null) hands the link out atomically, so two callers never both get it, and
        // later calls return null until a new link arrives.
        return enlace.getAndSet(null);
    }
}
