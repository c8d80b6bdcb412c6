// Stand-in for the camera hardware: a Robolectric shadow of Camera whose takePicture hands the JPEG
// callback a real JPEG of the picture size that was set, whose sensor keeps the orientation it
// is mounted at whatever the display orientation, and which refuses a preview size it does not list.
package de.dalvono.huvam.stubs;

import android.hardware.Camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
    @RealObject private Camera real;

    // Robolectric's camera writes the display orientation into the sensor's CameraInfo; a sensor's
    // mounting does not turn with the display.
    @Implementation
    protected void setDisplayOrientation(int degrees) {}

    @Override
    @Implementation
    protected void setParameters(Camera.Parameters p) {
        if (!p.getSupportedPreviewSizes().contains(p.getPreviewSize()))
            throw new RuntimeException("setParameters failed");
        super.setParameters(p);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        Camera.Size z = getParameters().getPictureSize();
        BufferedImage img = new BufferedImage(z.width, z.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(47, 111, 79));
        g.fillRect(0, 0, z.width / 2, z.height);
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", o);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (shutter != null) shutter.onShutter();
        if (jpeg != null) jpeg.onPictureTaken(o.toByteArray(), real);
    }
}
