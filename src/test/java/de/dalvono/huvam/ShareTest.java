package de.dalvono.huvam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Sharing in from other apps and sharing photos out.
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    static File dir;
    Context app;

    // Another app's provider: serves the files of dir, typed by their ending.
    public static class Other extends ContentProvider {
        public boolean onCreate() { return true; }
        public String getType(Uri u) {
            String n = u.getLastPathSegment();
            return n.endsWith(".pdf") ? "application/pdf" : n.endsWith(".png") ? "image/png" : "image/jpeg";
        }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[] {"../shown:" + u.getLastPathSegment()});
            return c;
        }
        public ParcelFileDescriptor openFile(Uri u, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, u.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void up() throws Exception {
        App.reset();
        app = App.app();
        dir = Files.createTempDirectory("other").toFile();
        Robolectric.setupContentProvider(Other.class, "other.app.files");
    }

    Uri file(String name, long size) throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(new File(dir, name), "rw")) {
            f.setLength(size);
        }
        return Uri.parse("content://other.app.files/" + name);
    }

    // Shares in as another app does; the main window opens when it is done.
    JSONObject shareIn(Intent i) throws Exception {
        Activity a = Robolectric.buildActivity(Share.In.class, i).setup().get();
        App.until(a::isFinishing);
        assertEquals(WebActivity.class.getName(), shadowOf(App.app()).getNextStartedActivity().getComponent().getClassName());
        String s = Share.take(app);
        assertEquals("", Share.take(app));
        return new JSONObject(s);
    }

    @Test
    public void textAndImagesComeInOnce() throws Exception {
        JSONObject t = shareIn(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"));
        assertEquals("hi", t.getString("text"));
        assertEquals(0, t.getJSONArray("files").length());

        ArrayList<Uri> u = new ArrayList<>();
        u.add(file("a.jpg", 100));
        u.add(file("b.png", 50));
        u.add(file("doc.pdf", 10));
        u.add(Uri.parse("content://" + Share.AUTH + "/x.jpg/x.jpg"));
        u.add(file("big.jpg", Share.MAX_BYTES + 1));
        JSONObject m = shareIn(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, u));
        assertEquals(2, m.getJSONArray("files").length());
        assertEquals(3, m.getInt("skipped"));
        JSONObject first = m.getJSONArray("files").getJSONObject(0);
        assertEquals("image/jpeg", first.getString("mime"));
        assertEquals("showna.jpg", first.getString("name"));
        File copy = new File(first.getString("path"));
        assertEquals(100, copy.length());
        assertTrue(Clean.under(copy.getPath(), Share.inDir(app).getPath()));

        ArrayList<Uri> many = new ArrayList<>();
        for (int i = 0; i < 12; i++) many.add(file(i + ".jpg", 10));
        JSONObject n = shareIn(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, many));
        assertEquals(10, n.getJSONArray("files").length());
        assertEquals(2, n.getInt("skipped"));
        assertFalse(copy.exists());

        app.getSharedPreferences("huvam", 0).edit().putString("share_in", "{}")
                .putLong("share_at", System.currentTimeMillis() - 600_001).commit();
        assertEquals("", Share.take(app));
    }

    @Test
    public void photoGoesOutThroughTheProvider() throws Exception {
        File out = new File(Share.shareDir(app), "abc123.jpg");
        out.getParentFile().mkdirs();
        Files.write(out.toPath(), new byte[] {1, 2, 3});
        Share.send(app, new JSONObject().put("path", out.getPath()).put("mime", "image/jpeg")
                .put("name", "Photo 1.jpg").toString());
        Intent chooser = shadowOf(App.app()).getNextStartedActivity();
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri u = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://de.dalvono.huvam.share/abc123.jpg/Photo%201.jpg", u.toString());

        ContentResolver cr = app.getContentResolver();
        assertEquals("image/jpeg", cr.getType(u));
        try (Cursor c = cr.query(u, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("Photo 1.jpg", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals(3, cr.openInputStream(u).readAllBytes().length);
        try {
            cr.openOutputStream(u);
            fail();
        } catch (SecurityException expected) {
        }
        assertNull(cr.getType(Uri.parse("content://de.dalvono.huvam.share/ABC.jpg/x")));
        assertNull(cr.getType(Uri.parse("content://de.dalvono.huvam.share/nothere.jpg/x")));
        try {
            Share.send(app, new JSONObject().put("path", new File(app.getFilesDir(), "abc123.jpg").getPath()).toString());
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void cleanNamesTypesAndFolders() {
        assertEquals("c.txt", Clean.name("a/b\\c.txt"));
        assertEquals("bad.txt", Clean.name("..b\u0000a<d>.txt"));
        assertEquals("HuVam", Clean.name("..."));
        assertEquals(120, Clean.name("x".repeat(200)).length());
        assertEquals("text/html", Clean.mime(" Text/HTML; charset=UTF-8"));
        assertEquals("application/octet-stream", Clean.mime("text"));
        assertTrue(Clean.under("/app/x", "/app"));
        assertFalse(Clean.under("/appX/x", "/app"));
        assertFalse(Clean.under("/app/", "/app"));
    }
}
