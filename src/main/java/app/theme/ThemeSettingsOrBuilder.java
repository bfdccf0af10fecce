package app.theme;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * It only extends MessageLiteOrBuilder, and declares no members of its own.
 */
public interface ThemeSettingsOrBuilder extends
    MessageLiteOrBuilder {
}
