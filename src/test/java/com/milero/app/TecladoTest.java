/*
 * Tests the on-screen keyboard bridge by editing the activity's invisible EditText as a keyboard
 * would, then reading the events queued by Teclado.tomar. Setup launches the activity with window
 * focus, finds the field, asks Teclado to show the keyboard and drains the main looper. The
 * assertions expect "t" plus the typed text, "b" plus a delete count, "e" for the done action, and
 * null once nothing is pending.
 */
package com.milero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.text.Editable;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** El teclado en pantalla a través del campo invisible de la actividad arrancada. */
@RunWith(RobolectricTestRunner.class)
public class TecladoTest {

    private Actividad actividad;
    private EditText campo;

    @Before
    public void arrancar() throws Exception {
        // El sistema le da el foco a la ventana que muestra.
        actividad = ActividadTest.lanzar().windowFocusChanged(true).get();
        ViewGroup contenido = actividad.findViewById(android.R.id.content);
        // If several children are EditText, the last one wins; with none, campo stays null and
        // every test fails.
        for (int i = 0; i < contenido.getChildCount(); i++) {
            if (contenido.getChildAt(i) instanceof EditText) {
                campo = (EditText) contenido.getChildAt(i);
            }
        }
        Teclado.mostrar(actividad, true);
        // Showing is posted to the main looper, so idling it is what makes the visibility checks
        // pass.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** El Editable del campo, como lo toca un teclado. */
    private Editable texto() {
        return campo.getText();
    }

    private boolean tecladoVisible() {
        return shadowOf((InputMethodManager) actividad.getSystemService(
                Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
    }

    @Test
    public void escribirBorrarYListo() {
        assertTrue(campo.hasFocus());
        assertTrue(tecladoVisible());

        texto().append("hola");
        assertEquals("thola", Teclado.tomar());
        // Removing the last 2 of "hola" gives "b2".
        texto().delete(texto().length() - 2, texto().length());
        assertEquals("b2", Teclado.tomar());
        campo.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("e", Teclado.tomar());
        assertNull(Teclado.tomar());
    }

    @Test
    public void emojiYAutocorreccion() {
        texto().append("\uD83D\uDE00");
        assertEquals("t\uD83D\uDE00", Teclado.tomar());
        // The emoji is two UTF-16 chars, yet the expected count is 1.
        texto().delete(texto().length() - 2, texto().length());
        assertEquals("b1", Teclado.tomar());

        texto().append("teh");
        // Discards the "tteh" event so only the correction is checked.
        Teclado.tomar();
        // "teh" to "the" keeps the shared "t", so the expected events are "b2" (drop "eh") then
        // "t" plus "he".
        texto().replace(texto().length() - 3, texto().length(), "the");
        assertEquals("b2", Teclado.tomar());
        assertEquals("the", Teclado.tomar());
    }

    @Test
    public void ocultarYReiniciarSueltanLoPendiente() {
        texto().append("x");
        Teclado.mostrar(actividad, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tecladoVisible());
        // Hiding drops the pending "x".
        assertNull(Teclado.tomar());

        Teclado.mostrar(actividad, true);
        shadowOf(Looper.getMainLooper()).idle();
        texto().append("abc");
        Teclado.reiniciar(actividad);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Teclado.tomar());
        // After reiniciar the field is expected to hold 48 spaces and nothing pending.
        assertEquals(" ".repeat(48), texto().toString());
        texto().append("z");
        assertEquals("tz", Teclado.tomar());
    }
}
