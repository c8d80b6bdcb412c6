package de.dalvono.huvam;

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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.json.JSONArray;
import org.json.JSONObject;

// Обмен с другими приложениями: входящие текст и фото (In) и выдача своих фото наружу
// (Provider и send).
public class Share {

  /**
   * Authority of the Provider below. It starts with the package name, so foreign() never treats
   * our own outgoing Uris as incoming ones.
   */
  static final String AUTH = "de.dalvono.huvam.share";

  // Пределы входящей пачки: не больше десятка фото, не больше 25 МиБ на одно фото.
  static final int MAX_FILES = 10;
  /**
   * That is 26,214,400 bytes per photo.
   */
  static final long MAX_BYTES = 25L * 1024 * 1024;
  // Входящий текст обрезается до этой длины.
  static final int MAX_TEXT = 20000;

  // Имена файлов, которые провайдер соглашается отдавать: короткие, без пути.
  private static final java.util.regex.Pattern DISK =
    java.util.regex.Pattern.compile("^[a-z0-9]{1,32}\\.jpg$");

  // Каталог исходящих фото, которые раздает Provider.
  static File shareDir(Context c) {
    return new File(c.getFilesDir(), "fyne/hv-out/share");
  }

  // Каталог копий входящих фото.
  static File inDir(Context c) { return new File(c.getFilesDir(), "fyne/hv-in"); }

  // content-Uri чужого приложения (не наш провайдер).
  static boolean foreign(Uri u) {
    // Only content Uris with a non-empty authority outside our package count; file Uris and our
    // own provider are skipped in collect().
    if (u == null || !"content".equals(u.getScheme())) return false;
    String a = u.getAuthority();
    return a != null && a.length() > 0 && !a.startsWith("de.dalvono.huvam");
  }

  // Рекурсивное удаление; содержимое файлов перед удалением затирается нулями.
  static void wipe(File f) {
    // Children go first, because a directory deletes only once it is empty. listFiles() gives null
    // for a plain file or a missing path.
    File[] kids = f.listFiles();
    if (kids != null) for (File k : kids) wipe(k);
    if (f.isFile()) {
      try (RandomAccessFile o = new RandomAccessFile(f, "rw")) {
        byte[] z = new byte[65536];
        for (long left = f.length(); left > 0; left -= z.length)
          o.write(z, 0, (int) Math.min(z.length, left));
      } catch (Exception e) {}
    }
    // The result is ignored; a directory that still has entries stays.
    f.delete();
  }

  // Принимает ACTION_SEND / ACTION_SEND_MULTIPLE: складывает текст и копии фото в
  // настройку share_in и открывает WebActivity.
  public static class In extends android.app.Activity {
    @Override
    protected void onCreate(android.os.Bundle b) {
      super.onCreate(b);
      Intent in = getIntent();
      // Разбор только при первом создании, не при восстановлении.
      if (b != null || in == null) { finish(); return; }
      // The worker thread holds only the application context, which outlives this activity.
      final Context app = getApplicationContext();
      new Thread(() -> {
        try { collect(app, in); } catch (Exception e) { android.util.Log.w("huvam", "share in: "+e); }
        // Runs whether or not collect() failed, so the main window opens in every case.
        runOnUiThread(() -> {
          try { startActivity(Sys.openIntent(this)); } catch (Exception e) {}
          finish();
        });
      }).start();
    }

    private void collect(Context app, Intent in) throws Exception {
      String act = in.getAction();
      if (!Intent.ACTION_SEND.equals(act)
          && !Intent.ACTION_SEND_MULTIPLE.equals(act)) return;

      java.util.List<Uri> uris = new java.util.ArrayList<>();
      if (Intent.ACTION_SEND_MULTIPLE.equals(act)) {
        java.util.ArrayList<Uri> s = in.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (s != null) uris.addAll(s);
      } else {
        Uri s = in.getParcelableExtra(Intent.EXTRA_STREAM);
        if (s != null) uris.add(s);
      }
      // Ссылки приходят и в EXTRA_STREAM, и в ClipData: сливаем оба, без дублей.
      android.content.ClipData cd = in.getClipData();
      if (cd != null) for (int i = 0; i < cd.getItemCount(); i++) {
        Uri u = cd.getItemAt(i).getUri();
        // Uri equality removes the same link given by both sources.
        if (u != null && !uris.contains(u)) uris.add(u);
      }
      CharSequence t = in.getCharSequenceExtra(Intent.EXTRA_TEXT);
      String text = t == null ? "" : t.toString();
      if (text.length() > MAX_TEXT) text = text.substring(0, MAX_TEXT);

      // Прошлые пачки уничтожаются; каталог новой пачки создается только при первом фото.
      File dir = Share.inDir(app);
      // Every accepted share clears the previous batch, even one without photos, so at most one
      // batch exists on disk.
      Share.wipe(dir);
      // The batch directory is named by the current time in milliseconds, written in base 36.
      File batch = new File(dir, Long.toString(System.currentTimeMillis(), 36));

      JSONArray paths = new JSONArray();
      ContentResolver cr = app.getContentResolver();
      int skipped = 0;
      for (Uri u : uris) {
        String mime = null;
        try { if (foreign(u)) mime = cr.getType(u); } catch (Exception e) {}
        // When the source gives no type, the intent's own type is used for every item.
        if (mime == null && foreign(u)) mime = in.getType();
        // Non-foreign, non-image or over-limit items all count as skipped. Failed copies never
        // take a slot, because the limit checks paths.
        if (!foreign(u) || mime == null || !mime.toLowerCase(java.util.Locale.ROOT).startsWith("image/")
            || paths.length() >= MAX_FILES) { skipped++; continue; }
        if (!batch.isDirectory() && !batch.mkdirs()) throw new Exception("mkdir");
        // Files are named 0, 1, 2... by their index in paths. A failed copy is deleted, and the
        // next photo reuses its name.
        File dst = new File(batch, Integer.toString(paths.length()));
        if (copy(cr, u, dst)) {
          paths.put(new JSONObject()
            .put("path", dst.getPath())
            .put("mime", Clean.mime(mime))
            .put("name", shownName(cr, u)));
        } else { dst.delete(); skipped++; }
      }
      // Сохраняем, если есть что показать, в том числе одни пропущенные объекты.
      if (paths.length() != 0 || text.trim().length() != 0 || skipped != 0) {
        JSONObject out = new JSONObject().put("text", text).put("files", paths).put("skipped", skipped);
        // share_at starts the 10-minute window that take() enforces.
        app.getSharedPreferences("huvam", Context.MODE_PRIVATE)
          .edit().putString("share_in", out.toString())
          .putLong("share_at", System.currentTimeMillis()).apply();
      }

    }

    // Копирует источник в файл; пустой источник или больше MAX_BYTES - отказ.
    private static boolean copy(ContentResolver cr, Uri from, File to) {
      // The output file is created even when the source opens as null. On false the caller deletes
      // it.
      try (InputStream in = cr.openInputStream(from);
           OutputStream out = new FileOutputStream(to)) {
        if (in == null) return false;
        byte[] buf = new byte[65536];
        long tot = 0;
        for (int n; (n = in.read(buf)) > 0;) {
          tot += n;
          // Ровно MAX_BYTES еще принимается.
          if (tot > MAX_BYTES) { tot = 0; break; }
          out.write(buf, 0, n);
        }
        // An empty source also returns false.
        return tot > 0;
      } catch (Exception e) { return false; }
    }

    // Имя файла у источника (DISPLAY_NAME), очищенное; "" если его нет.
    private static String shownName(ContentResolver cr, Uri u) {
      try (Cursor c = cr.query(u, new String[]{OpenableColumns.DISPLAY_NAME},
        null, null, null)) {
        if (c != null && c.moveToFirst()) {
          String n = c.getString(0);
          if (n != null) return Clean.name(n);
        }
      } catch (Exception e) {}
      return "";
    }
  }

  // Провайдер исходящих фото: только файлы из shareDir и только на чтение.
  public static class Provider extends ContentProvider {

    // Первый сегмент пути - имя файла в shareDir.
    private File file(Uri u) {
      try {
        java.util.List<String> segs = u.getPathSegments();
        // Only the first segment is used, and it must match DISK. This rules out separators and
        // "..".
        if (segs == null || segs.size() < 1 || !DISK.matcher(segs.get(0)).matches()) return null;
        File f = new File(Share.shareDir(getContext()), segs.get(0));
        // Comparing canonical paths resolves symlinks before the containment check.
        return Clean.under(f.getCanonicalPath(), Share.shareDir(getContext()).getCanonicalPath())
          && f.isFile() ? f : null;
      } catch (Exception e) { return null; }
    }

    // Второй сегмент пути - показываемое имя.
    private static String shown(Uri u) {
      java.util.List<String> segs = u.getPathSegments();
      String n = segs != null && segs.size() > 1 ? Clean.name(segs.get(1)) : "";
      return n.length() > 0 ? n : "huvam.jpg";
    }

    @Override
    public String getType(Uri u) { return file(u) == null ? null : "image/jpeg"; }

    @Override
    public Cursor query(Uri u, String[] proj, String sel, String[] args, String sort) {
      File f = file(u);
      if (f == null) return null;
      // With no projection, both columns are returned. Unknown requested columns are dropped,
      // which can leave one row with no columns.
      String[] cols = proj != null ? proj : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
      java.util.List<String> names = new java.util.ArrayList<>();
      java.util.List<Object> vals = new java.util.ArrayList<>();
      for (String c : cols)
        if (OpenableColumns.DISPLAY_NAME.equals(c)) { names.add(c); vals.add(shown(u)); }
        else if (OpenableColumns.SIZE.equals(c)) { names.add(c); vals.add(f.length()); }
      MatrixCursor cur = new MatrixCursor(names.toArray(new String[0]), 1);
      cur.addRow(vals.toArray());
      return cur;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
      // Only the exact mode "r" is served; "w", "rw" and "rt" are refused.
      if (mode == null || !"r".equals(mode)) throw new SecurityException("read only");
      File f = file(u);
      if (f == null) throw new FileNotFoundException();
      return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public boolean onCreate() { return true; }
    /**
     * Inserts, deletes and updates are accepted and ignored.
     */
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }

  // Забирает входящую пачку один раз; пачка старше 10 минут отбрасывается.
  public static String take(Context c) {
    android.content.SharedPreferences p = c.getSharedPreferences("huvam", Context.MODE_PRIVATE);
    String s = p.getString("share_in", "");
    if (s.length() == 0) return "";
    // The entry is removed before the age check, so a stale batch is also consumed.
    p.edit().remove("share_in").apply();
    // 600000 ms is 10 minutes. A missing share_at reads as 0 and so counts as stale.
    return System.currentTimeMillis() - p.getLong("share_at", 0) > 600000 ? "" : s;
  }

  // Отправляет фото из shareDir через системный выбор приложений. Принимаются только
  // файлы внутри shareDir с именем по DISK.
  public static void send(Context c, String rqJson) throws Exception {
    JSONObject rq = new JSONObject(rqJson);
    String mime = Clean.mime(rq.optString("mime", ""));
    String name = Clean.name(rq.optString("name", ""));
    File f = new File(rq.optString("path", ""));
    // These are the same rules Provider.file() applies, so the Uri built below resolves there.
    if (!Clean.under(f.getCanonicalPath(), shareDir(c).getCanonicalPath())
        || !f.isFile() || !DISK.matcher(f.getName()).matches()) throw new Exception("path");
    if (name.length() == 0) name = f.getName();

    // content://AUTH/<файл>/<показываемое имя>
    Uri uri = new Uri.Builder().scheme("content").authority(AUTH)
      .appendPath(f.getName()).appendPath(name).build();
    Intent s = new Intent(Intent.ACTION_SEND).setType(mime)
      .putExtra(Intent.EXTRA_STREAM, uri);
    // Право на чтение передается вместе с ClipData.
    s.setClipData(android.content.ClipData.newRawUri(name, uri));
    s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    Intent pick = Intent.createChooser(s, null);
    // The grant flag is set on the chooser as well as on the inner intent.
    pick.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
      | Intent.FLAG_ACTIVITY_NEW_TASK);
    Life.external(c,"1");
    c.startActivity(pick);
  }
}
