package de.dalvono.huvam;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

// The page's file chooser: the system picker for the accepted types, and what it gave back.
final class Files {
    // Entries without "/" (".pdf") are left out; one type is set as is, several go as
    // EXTRA_MIME_TYPES under "*/*".
    static Intent pick(String[] accept, boolean multiple) {
        List<String> types = new ArrayList<>();
        if (accept != null) for (String a : accept) if (a != null && a.contains("/")) types.add(a.trim());
        Intent i = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(types.size() == 1 ? types.get(0) : "*/*");
        if (types.size() > 1) i.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
        return i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
    }

    // The picked Uris, or null on a cancel.
    static Uri[] picked(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        ClipData cd = data.getClipData();
        if (cd != null && cd.getItemCount() > 0) {
            Uri[] r = new Uri[cd.getItemCount()];
            for (int i = 0; i < r.length; i++) r[i] = cd.getItemAt(i).getUri();
            return r;
        }
        return data.getData() == null ? null : new Uri[] {data.getData()};
    }
}
