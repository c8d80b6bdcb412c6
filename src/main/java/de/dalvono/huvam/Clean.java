package de.dalvono.huvam;

import java.util.Locale;
import java.util.regex.Pattern;

// Sanitizing of file names and MIME types received from outside.
final class Clean {
  private Clean() {}

  // type/subtype: lowercase tokens of bounded length
  private static final Pattern MIME =
    Pattern.compile("^[a-z0-9][a-z0-9!#$&^_.+-]{0,63}/[a-z0-9][a-z0-9!#$&^_.+-]{0,63}$");

  // Base name only: no path, no control, format, surrogate, private-use, unassigned
  // or separator characters, none of :*?"<>|, no leading dots, at most the last
  // 120 chars; "HuVam" if nothing is left.
  static String name(String raw) {
    String n = raw == null ? "" : raw;
    // Both separators are handled, so "a/b\\c.txt" becomes "c.txt".
    int slash = Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\'));
    n = n.substring(slash + 1);
    StringBuilder safe = new StringBuilder();
    for (int i = 0; i < n.length(); ) {
      // Walks by code point so surrogate pairs are kept or dropped as a whole.
      int c = n.codePointAt(i);
      i += Character.charCount(c);
      int t = Character.getType(c);
      // invisible or unusable characters are dropped
      if (t == Character.CONTROL
       || t == Character.FORMAT
       || t == Character.SURROGATE
       || t == Character.PRIVATE_USE
       || t == Character.UNASSIGNED
       || t == Character.LINE_SEPARATOR
       || t == Character.PARAGRAPH_SEPARATOR) continue;
      if (":*?\"<>|".indexOf(c) >= 0) continue;
      safe.appendCodePoint(c);
    }
    n = safe.toString().trim();
    if (n.length() > 120) {
      int cut = n.length() - 120;
      // If the cut lands inside a surrogate pair, the low half is skipped as well; the result then
      // has 119 chars.
      if (Character.isLowSurrogate(n.charAt(cut))) cut++;
      n = n.substring(cut).trim();
    }
    while (n.startsWith(".")) n = n.substring(1).trim();
    return n.length() == 0 ? "HuVam" : n;
  }

  // MIME type without parameters, or application/octet-stream if not well-formed.
  static String mime(String raw) {
    if (raw == null) return "application/octet-stream";
    String m = raw.trim().toLowerCase(Locale.ROOT);
    int semi = m.indexOf(';');
    // "Text/HTML; charset=UTF-8" becomes "text/html".
    if (semi >= 0) m = m.substring(0, semi).trim();
    // Each part is 1 to 64 chars and starts with a letter or digit.
    return MIME.matcher(m).matches() ? m : "application/octet-stream";
  }

  // True if uri lies strictly below root, compared as a directory prefix
  // ("/app" does not contain "/appX").
  static boolean under(String uri, String root) {
    if (uri == null || root == null || root.length() == 0) return false;
    String r = root.endsWith("/") ? root : root + "/";
    // Root "/app" becomes "/app/"; "/app/" itself is not strictly below, so it returns false.
    return uri.startsWith(r) && uri.length() > r.length();
  }
}
