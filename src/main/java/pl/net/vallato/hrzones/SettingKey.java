/*
 * Lists the shared-preference keys. Each constant carries its exact key string, which toString
 * returns, and fromKey maps a stored string back to its constant through a map built once when the
 * enum class loads.
 */
package pl.net.vallato.hrzones;

import java.util.HashMap;
import java.util.Map;

/**
 * Enumerator ustawień
 */
public enum SettingKey {

    // ustawienia profilu
    MHR("mhr"),
    SCREEN_ALWAYS_ON("always_on"),
    WEIGHT("weight"),
    AGE("age"),
    GENDER("gender"),
    RHR("rhr"),
    ZONE_CALCULATION("zone_calculation"),

    // ustawienia powiadomień
    WARN_ABOVE("warn_above"),
    WARN_BELOW("warn_below"),
    WARN_INTERVAL("warn_interval"),
    RINGTONE("ringtone"),
    RINGTONE_BELOW("ringtone_below"),

    // globalne opcje aplikacji
    FILTERING_ENABLED("filtering_enabled"),
    LED_ENABLED("led_enabled"),


    // powiadomienia głosowe
    TTS_ENABLED("tts_enabled"),
    TTS_INTERVAL("tts_interval"),
    TTS_BPM("tts_bpm"),
    TTS_PERCENTAGE("tts_percentage"),
    TTS_ZONE("tts_zone"),

    // smartwatch
    SMARTWATCH_SCREEN_ALWAYS_ON("smartwatch_screen_always_on"),

    // HIIT
    HIIT_WORKOUT_TIME("HIIT_workout_time"),
    HIIT_REST_TIME("HIIT_rest_time"),
    HIIT_ROUNDS("HIIT_rounds"),

    // czas startu trybu treningowego
    TRAINING_START_TIME("training_start_time");

    /**
     * Declared before the static block, so it is already an empty HashMap when that block fills
     * it; the enum constants are created before both.
     */
    private static final Map<String, SettingKey> BY_KEY = new HashMap<>();
    private final String key;

    SettingKey(String key) {
        this.key = key;
    }

    /**
     * Exact, case-sensitive lookup; a string that no constant uses gives null.
     */
    public static SettingKey fromKey(String key) {
        return BY_KEY.get(key);
    }

    @Override
    public String toString() {
        return key;
    }

    static {
        for (SettingKey type : values()) {
            final String keyValue = type.toString();
            // If two constants shared a key string, class initialisation would throw here, so the
            // enum fails on first use instead of mapping one key to two settings.
            if (BY_KEY.containsKey(keyValue)) {
                throw new IllegalStateException(String.format("key value '%s' already defined", keyValue));
            }
            BY_KEY.put(keyValue, type);
        }
    }
}
