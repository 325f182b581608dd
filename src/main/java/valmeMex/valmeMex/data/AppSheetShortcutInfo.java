package valmeMex.valmeMex.data;

/**
 * What the server tells about an app for its launcher shortcut; the field names are the JSON keys.
 */
public class AppSheetShortcutInfo {
    /**
     * Renaming either field stops it from being filled from that JSON key.
     */
    public String IconUrl;
    public String HomescreenAppName;
}
