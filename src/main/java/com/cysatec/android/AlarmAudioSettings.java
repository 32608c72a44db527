/*
 * Stores and resolves alarm audio choices for an Android app: a normalized settings object (mode,
 * tone, volume), bundled voice clips copied from assets into the cache, one legacy custom file,
 * and user-added clips listed as JSON under the "added" preference key. Incoming audio arrives as
 * base64 data URLs, which decodeAudio checks before addAudio or saveCustom writes and syncs the
 * bytes in the files directory. Tone ids are checked by validTone or hasTone and turned into a
 * playable File by toneFile, which throws when nothing usable exists. Settings are read through
 * current, which falls back to defaults, and written by save only when they change.
 */
package com.cysatec.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Validation and offline custom audio used by alarms. */
public final class AlarmAudioSettings {
    private static final String STORE = "cysatec_alarm_audio";
    private static final String CUSTOM_FILE = "custom_alarm_audio";
    /**
     * Limit on decoded bytes and on stored file length; hasTone, hasCustom and toneFile treat any
     * file that is empty or larger than this as absent.
     */
    private static final int MAX_BYTES = 5000000;
    /**
     * Checked in addAudio before the name or payload is looked at, so a full list rejects even
     * valid input.
     */
    private static final int MAX_ADDED = 50;

    private AlarmAudioSettings() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    /**
     * A null object yields the defaults both/classic/70, and a missing mode or tone also falls
     * back to its default. Volume has no default for a non-null object, so the result holds only
     * the three keys and drops any others. Tone is checked with adaptive false, so "default" is
     * rejected here, and user_ ids pass on format alone.
     */
    public static JSONObject normalize(JSONObject value) throws JSONException {
        String mode = value == null ? "both" : value.optString("mode", "both");
        if (!"both".equals(mode) && !"sound".equals(mode) && !"voice".equals(mode)
                && !"silent".equals(mode)) {
            throw new IllegalArgumentException("Forma de avisar no válida");
        }
        String tone = value == null ? "classic" : value.optString("tone", "classic");
        if (!validTone(tone, false)) throw new IllegalArgumentException("Sonido no válido");
        // Example: {"mode":"sound"} reads volume as -1 and throws, while null gives 70.
        int volume = value == null ? 70 : value.optInt("volume", -1);
        if (volume < 0 || volume > 100) throw new IllegalArgumentException("Volumen no válido");
        return new JSONObject().put("mode", mode).put("tone", tone).put("volume", volume);
    }

    /**
     * Because && binds tighter than ||, "default" is accepted only when adaptive is true, and
     * every other id is accepted regardless of the flag. This checks format only; hasTone checks
     * that a file exists.
     */
    public static boolean validTone(String tone, boolean adaptive) {
        return adaptive && "default".equals(tone) || "classic".equals(tone) || "bell".equals(tone)
                || "soft".equals(tone) || "urgent".equals(tone) || "custom".equals(tone)
                || tone != null && (tone.matches("voice_[fm][1-5]") || tone.matches("user_[0-9a-f]{32}"));
    }

    /**
     * True for the ids backed by audio files (custom, voice_ and user_), false for the built-in
     * names classic, bell, soft and urgent.
     */
    public static boolean isVoiceClip(String tone) {
        return "custom".equals(tone) || tone != null
                && (tone.matches("voice_[fm][1-5]") || tone.matches("user_[0-9a-f]{32}"));
    }

    /**
     * Unparseable stored text gives an empty list, so library and hasTone then see no added clips
     * and a later addAudio starts from that empty list.
     */
    private static JSONArray added(Context context) {
        try {
            return new JSONArray(preferences(context).getString("added", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Order is fixed: ten bundled voices (f1 to f5, then m1 to m5) marked included, then the
     * legacy custom file if present, then added items whose file still passes hasTone. getString
     * throws if a stored entry lacks a name.
     */
    public static JSONArray library(Context context) throws JSONException {
        JSONArray result = new JSONArray();
        for (char gender : new char[]{'f', 'm'}) {
            for (int i = 1; i <= 5; i++) {
                String id = "voice_" + gender + i;
                result.put(new JSONObject().put("id", id)
                        .put("name", (gender == 'f' ? "Femenino " : "Masculino ") + i)
                        .put("included", true));
            }
        }
        if (hasCustom(context)) result.put(new JSONObject().put("id", "custom")
                .put("name", "Audio personal anterior").put("included", false));
        JSONArray itemsAdded = added(context);
        for (int index = 0; index < itemsAdded.length(); index++) {
            JSONObject item = itemsAdded.optJSONObject(index);
            if (item == null || !hasTone(context, item.optString("id"))) continue;
            result.put(new JSONObject()
                    .put("id", item.getString("id")).put("name", item.getString("name"))
                    .put("included", false));
        }
        return result;
    }

    /**
     * voice_ ids are trusted without opening the asset. For user_ ids only the first entry with
     * that id decides the answer.
     */
    public static boolean hasTone(Context context, String tone) {
        if ("custom".equals(tone)) return hasCustom(context);
        if (tone != null && tone.matches("voice_[fm][1-5]")) return true;
        if (tone == null || !tone.matches("user_[0-9a-f]{32}")) return false;
        JSONArray items = added(context);
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null || !tone.equals(item.optString("id"))) continue;
            File file = new File(context.getFilesDir(), item.optString("file"));
            return file.isFile() && file.length() > 0 && file.length() <= MAX_BYTES;
        }
        return false;
    }

    public static File toneFile(Context context, String tone) throws IOException {
        if ("custom".equals(tone) && hasCustom(context)) return customFile(context);
        if (tone != null && tone.matches("voice_[fm][1-5]")) {
            // The copy is cached per tone id, so later calls reuse the file without reading the
            // asset again.
            File output = new File(context.getCacheDir(), "cysatec-0514-" + tone + ".mp3");
            if (!output.isFile() || output.length() == 0) {
                try (InputStream input = context.getAssets().open("voices/" + tone + ".mp3");
                     FileOutputStream target = new FileOutputStream(output)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) target.write(buffer, 0, read);
                    target.getFD().sync();
                }
            }
            return output;
        }
        // Unlike hasTone, this keeps scanning past a matching entry whose file fails the size
        // check.
        if (tone != null && tone.matches("user_[0-9a-f]{32}")) {
            JSONArray items = added(context);
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                if (item != null && tone.equals(item.optString("id"))) {
                    File file = new File(context.getFilesDir(), item.optString("file"));
                    if (file.isFile() && file.length() > 0 && file.length() <= MAX_BYTES) {
                        return file;
                    }
                }
            }
        }
        // Reached for unknown ids, for "custom" with no stored file, and for the built-in names
        // such as classic.
        throw new IOException("Audio no disponible");
    }

    /**
     * Checks the limit, then the name, then decodes the payload before any file is written. The
     * name length is measured before trimming.
     */
    public static String addAudio(Context context, String name, String value)
            throws IOException, JSONException {
        JSONArray list = added(context);
        if (list.length() >= MAX_ADDED) throw new IllegalArgumentException("Máximo de 50 audios añadidos");
        if (name == null || name.trim().isEmpty() || name.length() > 100)
            throw new IllegalArgumentException("Nombre de audio no válido");
        byte[] data = decodeAudio(value);
        String id = "user_" + UUID.randomUUID().toString().replace("-", "");
        // decodeAudio has already confirmed a comma exists. Example: "data:audio/x-wav;base64"
        // becomes .wav and "data:application/ogg;base64" becomes .ogg.
        String header = value.substring(0, value.indexOf(',')).toLowerCase(Locale.ROOT);
        String extension = header.contains("mpeg") || header.contains("mp3") ? ".mp3"
                : header.contains("ogg") ? ".ogg" : ".wav";
        File output = new File(context.getFilesDir(), "alarm_audio_" + id + extension);
        try (FileOutputStream target = new FileOutputStream(output)) {
            target.write(data);
            target.getFD().sync();
        }
        list.put(new JSONObject().put("id", id).put("name", name.trim())
                .put("file", output.getName()));
        // commit writes synchronously. When it fails, the new file is removed so no unlisted audio
        // file remains.
        if (!preferences(context).edit().putString("added", list.toString()).commit()) {
            output.delete();
            throw new IOException("No se pudo guardar la lista de audios");
        }
        return id;
    }

    /**
     * Any parse or validation error falls back to the defaults. The initial "{}" lacks volume, so
     * normalize throws and the defaults are returned.
     */
    public static JSONObject current(Context context) {
        try {
            return normalize(new JSONObject(preferences(context).getString("settings", "{}")));
        } catch (Exception e) {
            try {
                return normalize(null);
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }

    /**
     * Compares the normalized JSON text with the stored text and skips the write when they match,
     * returning false. Invalid input throws from normalize before anything is stored.
     */
    public static boolean save(Context context, JSONObject value) throws JSONException {
        JSONObject next = normalize(value);
        String previous = preferences(context).getString("settings", "");
        if (next.toString().equals(previous)) return false;
        if (!preferences(context).edit().putString("settings", next.toString()).commit()) {
            throw new IllegalStateException("No se pudieron guardar los ajustes de sonido");
        }
        return true;
    }

    public static File customFile(Context context) {
        return new File(context.getFilesDir(), CUSTOM_FILE);
    }

    public static boolean hasCustom(Context context) {
        File file = customFile(context);
        return file.isFile() && file.length() > 0 && file.length() <= MAX_BYTES;
    }

    /**
     * Writes to a .tmp file first and renames it over the destination. If the first rename fails,
     * the old file is deleted and the rename is tried once more. If that also fails, the temporary
     * file is deleted and an IOException is thrown.
     */
    public static void saveCustom(Context context, String value) throws IOException {
        byte[] data = decodeAudio(value);
        File temporary = new File(context.getFilesDir(), CUSTOM_FILE + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(data);
            output.getFD().sync();
        }
        File destination = customFile(context);
        if (!temporary.renameTo(destination) && (!destination.delete()
                || !temporary.renameTo(destination))) {
            temporary.delete();
            throw new IOException("No se pudo guardar el audio en el teléfono");
        }
    }

    private static byte[] decodeAudio(String value) {
        // This limit on the whole string bounds the input before decoding: 5,000,000 bytes encode
        // to about 6,666,668 base64 characters plus the header.
        if (value == null || value.length() > 7000000) {
            throw new IllegalArgumentException("Audio mayor a 5 MB");
        }
        int comma = value.indexOf(',');
        if (comma < 0) throw new IllegalArgumentException("Archivo de audio no válido");
        // Headers are compared exactly after lowercasing, so upper-case headers pass but extra
        // parameters such as a codecs field are rejected.
        String header = value.substring(0, comma).toLowerCase(Locale.ROOT);
        if (!header.equals("data:audio/mpeg;base64") && !header.equals("data:audio/mp3;base64")
                && !header.equals("data:audio/wav;base64")
                && !header.equals("data:audio/x-wav;base64")
                && !header.equals("data:audio/wave;base64")
                && !header.equals("data:audio/x-pn-wav;base64")
                && !header.equals("data:audio/ogg;base64")
                && !header.equals("data:application/ogg;base64")) {
            throw new IllegalArgumentException("Elige MP3, WAV u OGG");
        }
        byte[] data;
        try {
            data = Base64.decode(value.substring(comma + 1), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Malformed base64 makes Base64.decode throw, and that error is rethrown with a
            // user-facing message.
            throw new IllegalArgumentException("Audio dañado", e);
        }
        // The size is checked after decoding too, since a string under the character limit can
        // still decode past MAX_BYTES, and an empty payload is rejected here.
        if (data.length == 0 || data.length > MAX_BYTES) {
            throw new IllegalArgumentException("Audio mayor a 5 MB o vacío");
        }
        return data;
    }
}
