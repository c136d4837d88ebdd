// Stand-in for Minecraft 1.20.1's LanguageManager: the language chosen in options.txt.
package net.minecraft.client.resources.language;

public class LanguageManager {
    private final String selected;

    public LanguageManager(String selected) {
        this.selected = selected;
    }

    /** getSelected() */
    public String m_264236_() {
        return selected;
    }
}
