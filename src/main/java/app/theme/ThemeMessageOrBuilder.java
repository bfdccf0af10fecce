/*
 * Read-side interface for ThemeMessage and its builder, adding nothing to MessageLiteOrBuilder.
 */
package app.theme;

import com.google.protobuf.MessageLiteOrBuilder;

public interface ThemeMessageOrBuilder extends
    MessageLiteOrBuilder {
}
