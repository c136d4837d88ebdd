// Stand-in for Minecraft 1.20.1's Language: the key-to-text lookup in use (the client language once loaded).
package net.minecraft.locale;

public abstract class Language {
    private static volatile Language instance = new Language() {
        @Override
        public boolean m_6722_(String key) {
            return false;
        }

        @Override
        public String m_118919_(String key, String defaultValue) {
            return defaultValue;
        }
    };

    /** getInstance() */
    public static Language m_128107_() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    /** has(key) */
    public abstract boolean m_6722_(String key);

    /** getOrDefault(key, default) */
    public abstract String m_118919_(String key, String defaultValue);

    /** getOrDefault(key): the key itself when missing. */
    public String m_6834_(String key) {
        return m_118919_(key, key);
    }
}
