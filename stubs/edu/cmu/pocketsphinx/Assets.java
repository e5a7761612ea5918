// Stand-in for pocketsphinx-android (edu.cmu.pocketsphinx): only its Java half is served, without the
// JNI library and the Spanish model es-es-ptm, so this stand-in decodes text (Microphone.say) instead of audio.
package edu.cmu.pocketsphinx;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Copies the app's assets to a folder on storage, where the recognizer reads them as files. */
public class Assets {
    /** Android's own asset folders, listed beside the app's. */
    private static final Set<String> SYSTEM_FOLDERS = new HashSet<>(Arrays.asList("images", "webkit", "geoid_map"));

    private final AssetManager assets;
    private final File syncDir;

    public Assets(Context context) throws IOException {
        File base = context.getExternalFilesDir(null);
        if (base == null) base = context.getFilesDir();
        assets = context.getAssets();
        syncDir = new File(base, "sync");
    }

    public File syncAssets() throws IOException {
        for (String name : assets.list("")) {
            if (!SYSTEM_FOLDERS.contains(name)) copy(name);
        }
        return syncDir;
    }

    private void copy(String path) throws IOException {
        String[] children = assets.list(path);
        if (children != null && children.length > 0) {
            for (String child : children) copy(path + "/" + child);
            return;
        }
        InputStream in;
        try {
            in = assets.open(path);
        } catch (FileNotFoundException e) {
            return; // an empty folder
        }
        File target = new File(syncDir, path);
        target.getParentFile().mkdirs();
        try (InputStream source = in; OutputStream out = new FileOutputStream(target)) {
            source.transferTo(out);
        }
    }
}
