/*
 * Robolectric tests for AlarmAudioSettings, which turns alarm settings (mode, tone, volume) into
 * normalized JSON with Spanish error messages and persists them in shared preferences. It also
 * stores one personal clip and up to fifty named clips from base64 data URLs, lists them after the
 * built-in voices, and resolves tone ids to playable files. The tests share the application
 * context's files directory, preferences and assets. Counts such as 12 and 60 assume each test
 * starts with no saved settings or clips.
 */
package com.cysatec.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmAudioSettingsTest {
    /**
     * Supplies the files directory, shared preferences and bundled assets that AlarmAudioSettings
     * reads and writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the data URL form the upload methods expect; for example, type audio/ogg with bytes
     * {1} gives "data:audio/ogg;base64,AQ==".
     */
    private static String url(String type, byte[] data) {
        return "data:" + type + ";base64," + Base64.getEncoder().encodeToString(data);
    }

    /**
     * Checks both the exception type and its exact message, so a rejection for the wrong reason
     * fails the test.
     */
    private static void assertRejects(String message, ThrowingRunnable call) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, call).getMessage());
    }

    @Test
    public void validatesSettings() throws Exception {
        // A null input normalizes to the defaults, and the comparison is on the serialized string,
        // so key order counts too.
        assertEquals("{\"mode\":\"both\",\"tone\":\"classic\",\"volume\":70}",
                AlarmAudioSettings.normalize(null).toString());
        // Volume 0 is accepted and the object comes back unchanged.
        JSONObject value = new JSONObject().put("mode", "voice").put("tone", "voice_m3").put("volume", 0);
        assertEquals(value.toString(), AlarmAudioSettings.normalize(value).toString());
        // The flag decides whether "default" counts as a valid tone; normalize refuses it, as the
        // second rejection below shows.
        assertTrue(AlarmAudioSettings.validTone("default", true));
        assertFalse(AlarmAudioSettings.validTone("default", false));
        assertTrue(AlarmAudioSettings.isVoiceClip("custom"));
        assertFalse(AlarmAudioSettings.isVoiceClip("bell"));
    }

    @Test
    public void rejectsBadSettingsInSpanish() {
        assertRejects("Forma de avisar no válida", () -> AlarmAudioSettings.normalize(
                new JSONObject().put("mode", "loud")));
        assertRejects("Sonido no válido", () -> AlarmAudioSettings.normalize(
                new JSONObject().put("tone", "default").put("volume", 50)));
        // 101 is refused here, and -1 later, while 0 passed above.
        assertRejects("Volumen no válido", () -> AlarmAudioSettings.normalize(
                new JSONObject().put("volume", 101)));
    }

    @Test
    public void savesAndReadsSettings() throws Exception {
        // With nothing stored yet, current returns the same defaults as normalize(null).
        assertEquals(AlarmAudioSettings.normalize(null).toString(),
                AlarmAudioSettings.current(context).toString());
        JSONObject value = new JSONObject().put("mode", "sound").put("tone", "bell").put("volume", 40);
        assertTrue(AlarmAudioSettings.save(context, value));
        // Saving an identical value a second time returns false, while the first save returned
        // true.
        assertFalse(AlarmAudioSettings.save(context, value));
        assertEquals(value.toString(), AlarmAudioSettings.current(context).toString());
        // put changes value itself to -1; the rejected save must leave the stored volume at 40.
        assertRejects("Volumen no válido", () -> AlarmAudioSettings.save(context, value.put("volume", -1)));
        assertEquals(40, AlarmAudioSettings.current(context).getInt("volume"));
        // Writes unparseable JSON straight into the preferences file and key that current reads,
        // and current falls back to the default volume 70.
        context.getSharedPreferences("cysatec_alarm_audio", Context.MODE_PRIVATE).edit()
                .putString("settings", "{broken").commit();
        assertEquals(70, AlarmAudioSettings.current(context).getInt("volume"));
    }

    @Test
    public void keepsPersonalClip() throws Exception {
        assertFalse(AlarmAudioSettings.hasCustom(context));
        byte[] clip = {'O', 'g', 'g', 'S', 1, 2, 3};
        AlarmAudioSettings.saveCustom(context, url("audio/ogg", clip));
        assertTrue(AlarmAudioSettings.hasCustom(context));
        assertArrayEquals(clip, Files.readAllBytes(AlarmAudioSettings.customFile(context).toPath()));
        // A second upload replaces the clip entirely; length 4 shows no bytes from the seven-byte
        // clip remain.
        AlarmAudioSettings.saveCustom(context, url("audio/x-wav", new byte[]{'R', 'I', 'F', 'F'}));
        assertEquals(4, AlarmAudioSettings.customFile(context).length());
    }

    @Test
    public void rejectedUploadKeepsOldClip() throws Exception {
        byte[] clip = {'I', 'D', '3', 4};
        AlarmAudioSettings.saveCustom(context, url("audio/mpeg", clip));
        // Each call below fails for a different reason: an unsupported type, a value without a
        // data URL, undecodable base64, an empty payload and 5,000,001 bytes.
        assertRejects("Elige MP3, WAV u OGG", () -> AlarmAudioSettings.saveCustom(context,
                url("audio/flac", clip)));
        assertRejects("Archivo de audio no válido", () -> AlarmAudioSettings.saveCustom(context, "audio"));
        assertRejects("Audio dañado", () -> AlarmAudioSettings.saveCustom(context,
                "data:audio/mp3;base64,A"));
        assertRejects("Audio mayor a 5 MB o vacío", () -> AlarmAudioSettings.saveCustom(context,
                "data:audio/mp3;base64,"));
        assertRejects("Audio mayor a 5 MB o vacío", () -> AlarmAudioSettings.saveCustom(context,
                url("audio/mp3", new byte[5000001])));
        // After every rejected upload the file still holds the first MP3 bytes.
        assertArrayEquals(clip, Files.readAllBytes(AlarmAudioSettings.customFile(context).toPath()));
    }

    @Test
    public void addsClipsByHeader() throws Exception {
        // The name is trimmed, and the types audio/mp3, application/ogg and audio/wave are stored
        // with the extensions mp3, ogg and wav.
        String mp3 = AlarmAudioSettings.addAudio(context, "  Gallo  ", url("audio/mp3", new byte[]{1}));
        String ogg = AlarmAudioSettings.addAudio(context, "Campana", url("application/ogg", new byte[]{2}));
        String wav = AlarmAudioSettings.addAudio(context, "Voz", url("audio/wave", new byte[]{3}));
        assertTrue(mp3.matches("user_[0-9a-f]{32}"));
        assertTrue(new File(context.getFilesDir(), "alarm_audio_" + mp3 + ".mp3").isFile());
        assertTrue(new File(context.getFilesDir(), "alarm_audio_" + ogg + ".ogg").isFile());
        assertTrue(new File(context.getFilesDir(), "alarm_audio_" + wav + ".wav").isFile());
        // Index 10 is the first added clip because the library starts with ten built-in voices.
        assertEquals("Gallo", AlarmAudioSettings.library(context).getJSONObject(10).getString("name"));
        assertRejects("Nombre de audio no válido", () -> AlarmAudioSettings.addAudio(context, "  ",
                url("audio/mp3", new byte[]{1})));
    }

    @Test
    public void refusesMoreThanFiftyClips() throws Exception {
        // Fifty additions succeed and the fifty-first is refused, leaving 10 + 50 = 60 entries.
        for (int i = 0; i < 50; i++) {
            AlarmAudioSettings.addAudio(context, "Audio " + i, url("audio/ogg", new byte[]{1}));
        }
        assertRejects("Máximo de 50 audios añadidos", () -> AlarmAudioSettings.addAudio(context, "Otro",
                url("audio/ogg", new byte[]{1})));
        assertEquals(60, AlarmAudioSettings.library(context).length());
    }

    @Test
    public void listsLibrary() throws Exception {
        String kept = AlarmAudioSettings.addAudio(context, "Gallo", url("audio/mp3", new byte[]{1}));
        String lost = AlarmAudioSettings.addAudio(context, "Perdido", url("audio/mp3", new byte[]{2}));
        // Deleting the stored file makes this clip drop out of the library.
        new File(context.getFilesDir(), "alarm_audio_" + lost + ".mp3").delete();
        AlarmAudioSettings.saveCustom(context, url("audio/wav", new byte[]{3}));
        JSONArray library = AlarmAudioSettings.library(context);
        // 12 = 10 built-in voices + the custom clip + the one surviving added clip; custom comes
        // before added clips.
        assertEquals(12, library.length());
        assertEquals("Femenino 1", library.getJSONObject(0).getString("name"));
        assertEquals("voice_m5", library.getJSONObject(9).getString("id"));
        assertTrue(library.getJSONObject(9).getBoolean("included"));
        assertEquals("custom", library.getJSONObject(10).getString("id"));
        assertEquals(kept, library.getJSONObject(11).getString("id"));
        assertTrue(AlarmAudioSettings.hasTone(context, kept));
        assertFalse(AlarmAudioSettings.hasTone(context, lost));
        // hasTone is false for a built-in name such as "classic", so it reports only added clips
        // whose file exists.
        assertFalse(AlarmAudioSettings.hasTone(context, "classic"));
    }

    @Test
    public void givesPlayableFiles() throws Exception {
        // A built-in voice is copied out of the bundled asset into a file.
        File voice = AlarmAudioSettings.toneFile(context, "voice_f2");
        byte[] asset;
        try (InputStream input = context.getAssets().open("voices/voice_f2.mp3")) {
            asset = input.readAllBytes();
        }
        assertTrue(asset.length > 0);
        assertArrayEquals(asset, Files.readAllBytes(voice.toPath()));
        // Once the copy is deleted, the next toneFile call writes it again with the full asset
        // length.
        assertTrue(voice.delete());
        assertEquals(asset.length, AlarmAudioSettings.toneFile(context, "voice_f2").length());
        JSONArray library = AlarmAudioSettings.library(context);
        // All ten built-in entries must resolve to non-empty files.
        for (int i = 0; i < 10; i++) {
            String tone = library.getJSONObject(i).getString("id");
            assertTrue(AlarmAudioSettings.toneFile(context, tone).length() > 0);
        }
        String id = AlarmAudioSettings.addAudio(context, "Gallo", url("audio/ogg", new byte[]{7}));
        assertEquals("alarm_audio_" + id + ".ogg", AlarmAudioSettings.toneFile(context, id).getName());
        // "custom" with no saved clip, the unknown "classic" and an unused user id all fail with
        // "Audio no disponible".
        for (String tone : new String[]{"custom", "classic", "user_" + "0".repeat(32)}) {
            assertEquals("Audio no disponible", assertThrows(IOException.class,
                    () -> AlarmAudioSettings.toneFile(context, tone)).getMessage());
        }
        // Once a personal clip exists, "custom" resolves to the same file as customFile.
        AlarmAudioSettings.saveCustom(context, url("audio/ogg", new byte[]{8}));
        assertEquals(AlarmAudioSettings.customFile(context), AlarmAudioSettings.toneFile(context, "custom"));
    }
}
