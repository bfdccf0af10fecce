package app.theme;

import c.a.g.d0;

/**
 * This is the read-side type shared by ThemeMessage and its Builder.
 */
public interface ThemeMessageOrBuilder extends
    d0 {
}
