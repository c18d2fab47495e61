/*
 * Stand-in piece shared by the camera-sensor and screen stand-ins: the frames that a device posts
 * into an ImageReader's surface. Robolectric's ImageReader calls its listener when something is
 * drawn into the reader's surface, but its images have no planes (getPlanes throws a
 * NullPointerException). A device posts a frame here with publicar: the frame is kept for that
 * surface and drawn into it, and the image that the reader then sets up gets that frame's planes.
 */
package com.milero.stubs;

import android.graphics.Canvas;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Sombra de ImageReader.SurfaceImage: la imagen lleva los planos del cuadro publicado. */
@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class Cuadros extends ShadowImageReader.ShadowSurfaceImage {

    /** El último cuadro publicado en cada superficie. */
    private static final Map<Surface, Image.Plane[]> publicados = new ConcurrentHashMap<>();

    @RealObject
    private Image imagen;
    private Image.Plane[] planos;

    /** Publica un cuadro en la superficie de un lector, como lo hace un dispositivo. */
    public static void publicar(Surface superficie, Image.Plane... planos) {
        publicados.put(superficie, planos);
        Canvas lienzo = superficie.lockCanvas(null);
        superficie.unlockCanvasAndPost(lienzo);
    }

    /** Un plano sobre los bytes dados, con sus pasos de fila y de pixel. */
    public static Image.Plane plano(ByteBuffer datos, int avanceFila, int avancePixel) {
        return new Image.Plane() {
            @Override
            public int getRowStride() {
                return avanceFila;
            }

            @Override
            public int getPixelStride() {
                return avancePixel;
            }

            @Override
            public ByteBuffer getBuffer() {
                return datos;
            }
        };
    }

    /** El lector arma la imagen: desde aquí lleva el último cuadro de su superficie. */
    @Override
    public void setTimeStamp(long marca) {
        super.setTimeStamp(marca);
        ImageReader lector = ReflectionHelpers.callInstanceMethod(imagen, "getReader");
        Image.Plane[] cuadro = publicados.get(lector.getSurface());
        if (cuadro != null) {
            planos = new Image.Plane[cuadro.length];
            for (int i = 0; i < cuadro.length; i++) {
                planos[i] = plano(cuadro[i].getBuffer().duplicate(),
                        cuadro[i].getRowStride(), cuadro[i].getPixelStride());
            }
        }
    }

    @Implementation
    protected Image.Plane[] getPlanes() {
        return planos.clone();
    }

    @Resetter
    public static void reiniciar() {
        publicados.clear();
    }
}
