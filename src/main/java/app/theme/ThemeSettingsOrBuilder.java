package app.theme;

import c.a.g.d0;

/**
 * It only extends d0, and declares no members of its own.
 */
public interface ThemeSettingsOrBuilder extends
    d0 {
}
