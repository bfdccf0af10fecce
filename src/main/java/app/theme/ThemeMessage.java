/*
 * Defines a protobuf-lite message with one string field, number 1, and the builder and parser
 * wiring the lite runtime needs. The runtime calls dynamicMethod with a MethodToInvoke to create
 * instances and builders, merge through a visitor, parse a stream and get the shared parser.
 * writeTo and getSerializedSize both skip the field while it is empty, so an empty message takes
 * zero bytes.
 */
package app.theme;

import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;

public final class ThemeMessage extends GeneratedMessageLite<ThemeMessage, ThemeMessage.Builder> implements ThemeMessageOrBuilder {
  private ThemeMessage() {}
  /**
   * An empty string counts as unset when writing, sizing and merging.
   */
  private String value_ = "";
  public String getValue() {
    return value_;

  }

  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
    if (!value_.isEmpty()) {
      output.writeString(1, getValue());
    }
  }

  @Override
  public int getSerializedSize() {
    // A value of -1 means the size is not yet computed; any other value is returned as cached.
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    size = 0;
    // This must test the same condition as writeTo so the size matches the bytes written; for
    // example "abc" costs 1 tag byte, 1 length byte and 3 data bytes, 5 in all.
    if (!value_.isEmpty()) {
      size += com.google.protobuf.CodedOutputStream
        .computeStringSize(1, getValue());
    }
    memoizedSerializedSize = size;
    return size;
  }

  public static final class Builder extends
      GeneratedMessageLite.Builder<ThemeMessage, Builder>
      implements ThemeMessageOrBuilder {
    private Builder() {
      super(DEFAULT_INSTANCE);
    }

  }

  @Override
  protected final Object dynamicMethod(
      MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new ThemeMessage();
      }
      case IS_INITIALIZED: {
        return DEFAULT_INSTANCE;
      }
      case MAKE_IMMUTABLE: {
        return null;
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case VISIT: {
        Visitor visitor =
            (Visitor) arg0;
        ThemeMessage other = (ThemeMessage) arg1;
        // Each side is passed with a flag saying whether it holds a non-empty value, so the
        // visitor can decide which string to keep.
        value_ = visitor.visitString(!value_.isEmpty(),
            value_, !other.value_.isEmpty(),
            other.value_);
        return this;
      }
      case MERGE_FROM_STREAM: {
        com.google.protobuf.CodedInputStream input =
            (com.google.protobuf.CodedInputStream) arg0;
        ExtensionRegistryLite extensionRegistry =
            (ExtensionRegistryLite) arg1;
        boolean done = false;
        while (!done) {
          try {
            // Tag 0 marks the end of input; tag 10 is field 1 with the length-delimited wire type,
            // (1 << 3) | 2.
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              default: {
                // Unknown fields are skipped; a false result from skipField (an end-group tag)
                // also ends the loop.
                if (!input.skipField(tag)) {
                  done = true;
                }
                break;
              }
              case 10: {
                String s = input.readStringRequireUtf8();

                value_ = s;
                break;
              }
            }
          } catch (InvalidProtocolBufferException e) {
            // The partly filled message is attached before wrapping, so a caller that unwraps the
            // cause can see what was read.
            e.setUnfinishedMessage(this);
            throw new RuntimeException(e);
          } catch (IOException e) {
            // Plain I/O failures become the protobuf exception type with the same message text, so
            // both failure paths throw the same shape.
            InvalidProtocolBufferException wrapped = new InvalidProtocolBufferException(e.getMessage());
            wrapped.setUnfinishedMessage(this);
            throw new RuntimeException(wrapped);
          }
        }
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        // Double-checked locking on the volatile field: read once without the lock, then again
        // under it, so only one parser is created.
        com.google.protobuf.Parser<ThemeMessage> parser = PARSER;
        if (parser == null) {
          synchronized (ThemeMessage.class) {
            parser = PARSER;
            if (parser == null) {
               PARSER = parser =
                  new DefaultInstanceBasedParser<ThemeMessage>(DEFAULT_INSTANCE);
            }
          }
        }
        return parser;
    }
      default:
        throw new UnsupportedOperationException();
      }
  }

  private static final ThemeMessage DEFAULT_INSTANCE = new ThemeMessage();
  static {
    DEFAULT_INSTANCE.makeImmutable();
  }

  private static volatile com.google.protobuf.Parser<ThemeMessage> PARSER;

  public static com.google.protobuf.Parser<ThemeMessage> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
