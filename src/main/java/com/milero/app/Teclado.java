/*
 * Turns soft-keyboard input into a queue of text commands by routing it through an invisible
 * EditText. instalar builds the field and hooks its watcher. Each edit reaches comparar, which
 * diffs the new text against previo and enqueues "b<count>" for removed code points and "t<text>"
 * for inserted text, while the editor action adds "e". The field is kept filled with spaces so
 * backspace always has something to remove, and rellenar restores them. View work runs on the UI
 * thread, and tomar drains the queue.
 */
package com.milero.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Captura el texto tecleado mediante un campo de texto invisible.
 *
 * <p>El campo (transparente, de 1x1) hace de sumidero: acumula el texto, se
 * compara contra lo anterior para sacar qué cambió, y el resultado pasa por
 * una cola de instrucciones que se leen con {@link #tomar()}.
 */
public final class Teclado {

    /** Cantidad de espacios del texto colchón, para poder borrar. */
    private static final int RELLENO = 48;

    /**
     * RELLENO spaces kept in the field; one backspace removes one space and is reported as "b1".
     */
    private static final String HUECO;

    static {
        StringBuilder espacios = new StringBuilder();
        for (int i = 0; i < RELLENO; i++) {
            espacios.append(' ');
        }
        HUECO = espacios.toString();
    }

    /**
     * Null until instalar runs; mostrar and reiniciar do nothing while it is null.
     */
    private static Campo campo;

    /** Último contenido del campo, para calcular el cambio. */
    private static String previo = HUECO;

    /** Evita el rebote: lo que rellenamos nosotros no es texto del usuario. */
    private static boolean cambiando;

    /**
     * Concurrent so tomar can poll it while UI-thread callbacks add to it.
     */
    private static final ConcurrentLinkedQueue<String> cola =
            new ConcurrentLinkedQueue<>();

    private Teclado() {
    }

    /** Agrega el control invisible a la ventana. */
    static void instalar(Activity actividad) {
        campo = new Campo(actividad);
        campo.setBackground(null);
        campo.setTextColor(Color.TRANSPARENT);
        campo.setCursorVisible(false);
        campo.setAlpha(0f);
        // Texto común, con autocorrección y mayúscula al inicio de oración.
        campo.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Enter con acción "listo", sin modo de pantalla completa ni
        // interfaz de extracción.
        campo.setImeOptions(EditorInfo.IME_ACTION_DONE
                | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        campo.setFocusable(true);
        campo.setFocusableInTouchMode(true);

        // Filled before the watcher is attached, so the initial padding is never reported as typed
        // text.
        rellenar();

        campo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int inicio, int quitado, int agregado) {
            }

            @Override
            public void onTextChanged(CharSequence s, int inicio, int quitado, int agregado) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // True only inside rellenar, so replacing the text with padding produces no
                // commands.
                if (cambiando) {
                    return;
                }
                comparar(editable.toString());
            }
        });

        // El Enter del teclado se encola como "e".
        campo.setOnEditorActionListener((tv, accion, evento) -> {
            cola.add("e");
            return true;
        });

        // Sized 1x1 over the activity's content so it can take focus and keyboard input without
        // being seen.
        actividad.addContentView(campo, new ViewGroup.LayoutParams(1, 1));
    }

    /**
     * Repone el colchón en el campo y deja el cursor al final, sin que el
     * cambio cuente como texto del usuario.
     */
    private static void rellenar() {
        cambiando = true;
        campo.setText(HUECO);
        campo.setSelection(HUECO.length());
        previo = HUECO;
        cambiando = false;
    }

    /** Traduce un cambio de texto en instrucciones de borrado ("b") y texto ("t"). */
    private static void comparar(String actual) {
        int comun = Math.min(previo.length(), actual.length());
        int inicio = 0;
        // Finds the first differing index. Example: previo is the padding plus "teh" and
        // autocorrect gives the padding plus "the"; inicio stops at 49, so "b2" and then "the" are
        // queued.
        while (inicio < comun && previo.charAt(inicio) == actual.charAt(inicio)) {
            inicio++;
        }
        // Si el corte cayó en medio de un par sustituto, se retrocede uno
        // para no partirlo.
        if (inicio > 0 && Character.isHighSurrogate(previo.charAt(inicio - 1))) {
            inicio--;
        }

        // Puntos de código borrados desde el corte (un emoji cuenta como uno).
        int borrar = previo.codePointCount(inicio, previo.length());
        String agregado = actual.substring(inicio);

        if (borrar > 0) {
            cola.add("b" + borrar);
        }
        if (!agregado.isEmpty()) {
            cola.add("t" + agregado);
        }
        previo = actual;

        // Si el texto quedó muy corto o muy largo, se repone el colchón.
        if (actual.length() < RELLENO / 2 || actual.length() > RELLENO * 8) {
            // With RELLENO at 48 the limits are 24 and 384 characters; the refill is posted, so it
            // runs after afterTextChanged rather than inside it, and it resets previo for the next
            // diff.
            campo.post(Teclado::rellenar);
        }
    }

    /**
     * Muestra u oculta el teclado. En Android 11+ usa el
     * {@code WindowInsetsController} si está disponible.
     */
    public static void mostrar(Activity actividad, boolean visible) {
        actividad.runOnUiThread(() -> {
            if (campo == null) {
                return;
            }
            InputMethodManager imm = (InputMethodManager)
                    actividad.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (visible) {
                // Refilling only when focus is gained gives the diff a known baseline without
                // discarding text mid-session.
                if (!campo.hasFocus()) {
                    rellenar();
                    campo.requestFocus();
                }
                // Posted so the keyboard is requested after the focus request; the insets
                // controller is used on API 30 and up when it is non-null, otherwise
                // InputMethodManager.
                campo.post(() -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            && campo.getWindowInsetsController() != null) {
                        campo.getWindowInsetsController()
                                .show(WindowInsets.Type.ime());
                    } else {
                        imm.showSoftInput(campo, 0);
                    }
                });
            } else {
                if (campo.hasFocus()) {
                    campo.clearFocus();
                }
                imm.hideSoftInputFromWindow(campo.getWindowToken(), 0);
                // Commands still pending when the keyboard hides are dropped.
                cola.clear();
            }
        });
    }

    /**
     * Repone el colchón, vacía la cola y reinicia la conexión con el teclado.
     */
    public static void reiniciar(Activity actividad) {
        actividad.runOnUiThread(() -> {
            if (campo == null) {
                return;
            }
            rellenar();
            cola.clear();
            InputMethodManager imm = (InputMethodManager)
                    actividad.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Starts a fresh keyboard session, so the keyboard works from the padding rellenar
            // just set.
            imm.restartInput(campo);
        });
    }

    /** Siguiente instrucción pendiente, o {@code null} si no hay. */
    public static String tomar() {
        return cola.poll();
    }

    /** El campo mantiene el cursor siempre al final del texto. */
    private static final class Campo extends EditText {

        Campo(Context contexto) {
            super(contexto);
        }

        @Override
        protected void onSelectionChanged(int inicio, int fin) {
            super.onSelectionChanged(inicio, fin);
            int largo = length();
            // Any cursor move or selection away from the end is undone, keeping comparar's prefix
            // diff accurate; the nested call sees both ends at largo and stops.
            if (inicio != largo || fin != largo) {
                setSelection(largo);
            }
        }
    }
}
