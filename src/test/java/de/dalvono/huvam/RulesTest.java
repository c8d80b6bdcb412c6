/*
 * Pins down the rules the other tests build on: EXIF orientation values and rewriting, image
 * sample sizes, which addresses count as local, how file-pick intents are built and read back, and
 * how GoLib serves bundled web assets behind a JSON header line. Blank JPEGs come from the JVM's
 * ImageIO and are read back through ExifInterface.
 */
package de.dalvono.huvam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The rules in GoLib, LocalOnly, Files and Jpeg that the other parts rest on.
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    static byte[] jpeg(int w, int h) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // A blank RGB image of the given size, encoded by the JPEG writer that ships with the JVM.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", o);
        return o.toByteArray();
    }

    static int orientation(byte[] j) throws Exception {
        return new ExifInterface(new ByteArrayInputStream(j))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
    }

    @Test
    public void jpegExifTableAndSegment() throws Exception {
        // Rotations of 0, 90, 180 and 270 map to EXIF orientations 1, 6, 3 and 8, and their
        // mirrored forms to 2, 5, 4 and 7; for example, i = 1 is 90 degrees and gives 6 or 5.
        int[] plain = {1, 6, 3, 8}, mirrored = {2, 5, 4, 7};
        for (int i = 0; i < 4; i++) {
            assertEquals(plain[i], Jpeg.exif(i * 90, false));
            assertEquals(mirrored[i], Jpeg.exif(i * 90, true));
        }
        byte[] j = jpeg(40, 30);
        byte[] once = Jpeg.orient(j, 6);
        assertEquals(6, orientation(once));
        byte[] twice = Jpeg.orient(once, 3);
        assertEquals(3, orientation(twice));

        // Rewriting an already tagged image keeps its length, so the tag is replaced rather than a
        // second segment added.
        assertEquals(once.length, twice.length);
        try {
            Jpeg.orient("not a jpeg".getBytes(), 1);
            fail();
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void jpegSampleSizes() {
        // Sides up to 2048 keep a sample of 1; a longer side of 2049 gives 2, and 4097 gives 4.
        assertEquals(1, Jpeg.sendSample(2048, 1000));
        assertEquals(2, Jpeg.sendSample(1000, 2049));
        assertEquals(4, Jpeg.sendSample(4097, 100));
        // A 0 by 0 view gives 1; a 2000 by 1500 view, exactly half the image, allows 2, but one
        // more pixel of width drops it back to 1.
        assertEquals(1, Jpeg.sample(4000, 3000, 0, 0, 0));
        assertEquals(2, Jpeg.sample(4000, 3000, 0, 2000, 1500));
        assertEquals(1, Jpeg.sample(4000, 3000, 0, 2001, 1500));
        // Turned a quarter, the 3000 side faces the 1600 wide view.
        assertEquals(1, Jpeg.sample(4000, 3000, 90, 1600, 1000));
        assertEquals(2, Jpeg.sample(4000, 3000, 90, 1500, 1000));
    }

    @Test
    public void localIsAFilePathOrLoopbackHttp() {
        // Plain file paths and http or https to loopback hosts are local; null, other hosts, other
        // schemes, file: and javascript: are not.
        assertTrue(LocalOnly.local("/data/rec.m4a"));
        assertTrue(LocalOnly.local("http://127.0.0.1:8080/web/call/call.html?p=1"));
        assertTrue(LocalOnly.local("https://localhost/x"));
        assertTrue(LocalOnly.local("http://[::1]:9/x"));
        assertFalse(LocalOnly.local((String) null));
        assertFalse(LocalOnly.local("http://example.invalid/"));
        assertFalse(LocalOnly.local("ftp://127.0.0.1/x"));
        assertFalse(LocalOnly.local("file:///sdcard/x"));
        assertFalse(LocalOnly.local("javascript:alert(1)"));
    }

    @Test
    public void filesPickAndPicked() {
        // An entry without a slash, such as ".pdf", is left out, so the single remaining type
        // becomes the intent type and no type list is attached.
        Intent one = Files.pick(new String[] {"image/*", ".pdf"}, false);
        assertEquals(Intent.ACTION_GET_CONTENT, one.getAction());
        assertEquals("image/*", one.getType());
        assertNull(one.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Intent many = Files.pick(new String[] {"image/png", "application/pdf"}, true);
        assertEquals("*/*", many.getType());
        assertArrayEquals(new String[] {"image/png", "application/pdf"},
                many.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(many.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertEquals("*/*", Files.pick(new String[] {""}, false).getType());

        Uri a = Uri.parse("content://x/1"), b = Uri.parse("content://x/2");
        // A cancel or a missing data Intent yields null; otherwise the result is the data address,
        // or each clip item in order.
        assertNull(Files.picked(Activity.RESULT_CANCELED, new Intent().setData(a)));
        assertNull(Files.picked(Activity.RESULT_OK, null));
        assertArrayEquals(new Uri[] {a}, Files.picked(Activity.RESULT_OK, new Intent().setData(a)));
        Intent both = new Intent();
        ClipData cd = ClipData.newRawUri("", a);
        cd.addItem(new ClipData.Item(b));
        both.setClipData(cd);
        assertArrayEquals(new Uri[] {a, b}, Files.picked(Activity.RESULT_OK, both));
    }

    @Test
    public void assetTypesAndHeader() throws Exception {
        GoLib.init(App.app(), App.app().getFilesDir().getPath());
        // The first line of the served bytes is a JSON header holding status and type, with the
        // slash escaped as \/.
        String head = new String(GoLib.asset("/web/"), "UTF-8").split("\n", 2)[0];
        assertEquals("{\"s\":200,\"t\":\"text\\/html; charset=utf-8\"}", head);
        assertNull(GoLib.asset("/web/nothing.js"));
        // Types follow the extension regardless of case, and an unknown extension is served as
        // octet-stream.
        assertEquals("text/javascript; charset=utf-8", GoLib.type("web/a/b.js"));
        assertEquals("image/png", GoLib.type("web/i.PNG"));
        assertEquals("application/octet-stream", GoLib.type("web/x"));
    }
}
