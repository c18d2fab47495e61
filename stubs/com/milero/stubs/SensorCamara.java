/*
 * Stand-in for the camera sensor. Robolectric's camera2 opens devices and capture sessions but
 * sends no frames. This shadow of the capture session keeps the repeating request that the app
 * sets, and entregar posts a YUV_420_888 frame that the caller hands it into each target surface
 * of that request, through the frames piece (Cuadros), so it reaches the reader's real listener.
 * Closing the session ends the repeating request.
 */
package com.milero.stubs;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

/** Sombra de la sesión de captura: el sensor entrega cuadros al pedido repetido. */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class SensorCamara extends ShadowCameraCaptureSessionImpl {

    private static volatile CaptureRequest repetido;

    @Override
    @Implementation
    protected int setRepeatingRequest(CaptureRequest pedido,
            CameraCaptureSession.CaptureCallback avisos, Handler manejador)
            throws CameraAccessException {
        repetido = pedido;
        return super.setRepeatingRequest(pedido, avisos, manejador);
    }

    @Override
    @Implementation
    protected void close() {
        repetido = null;
        super.close();
    }

    /** Si hay un pedido repetido al que entregar cuadros. */
    public static boolean grabando() {
        return repetido != null;
    }

    /** Entrega un cuadro YUV_420_888 (planos Y, U y V) a los destinos del pedido repetido. */
    public static void entregar(Image.Plane y, Image.Plane u, Image.Plane v) {
        CaptureRequest pedido = repetido;
        if (pedido == null) return;
        for (Surface destino : pedido.getTargets()) {
            Cuadros.publicar(destino, y, u, v);
        }
    }

    @Resetter
    public static void reiniciar() {
        repetido = null;
    }
}
