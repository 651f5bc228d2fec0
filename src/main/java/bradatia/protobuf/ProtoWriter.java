/*
 * Serializes Java values into the protobuf wire format on an output stream, reading each field
 * number from the @Protobuf configuration attached to its FieldDescriptor. Callers use add, addInt
 * and addLong, which skip zero and empty values, or writeValue, which picks an encoding from the
 * runtime type. Types it does not know go to the registered object or value encoders, then to enum
 * handling, then to the fallback encoder. writeNested length-prefixes nested messages by encoding
 * them once into a counting stream and again into the real stream, temporarily swapping the shared
 * out field.
 */
package bradatia.protobuf;

import common.ProtoUtil;

import defaults.ValueSinkDefault;

import encoders.EncodingException;
import encoders.FieldDescriptor;
import encoders.ObjectEncoder;
import encoders.ProtoValueSink;
import encoders.ValueEncoder;
import encoders.ValueEncoderHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class ProtoWriter implements ProtoValueSink {
    /**
     * Not final because writeNested points it at a counting buffer during the measuring pass and
     * then restores it.
     */
    public OutputStream out;
    public final HashMap objectEncoders;
    public final HashMap valueEncoders;
    public final ValueSinkDefault fallbackEncoder;
    /**
     * One context shared by every value-encoder call; writeValue overwrites its nested, field and
     * skipDefault fields before each encode, so it only reflects the latest call.
     */
    public final FieldContext ctx = new FieldContext(this);

    public static final Charset UTF_8 = Charset.forName("UTF-8");

    public static final FieldDescriptor KEY_DESCRIPTOR;
    public static final FieldDescriptor VALUE_DESCRIPTOR;

    public static final ValueSinkDefault DEFAULT_CONTEXT;

    static {
        // The key and value descriptors carry field numbers 1 and 2, which is the layout of a
        // protobuf map entry message.
        HashMap keyAnnotations = ProtoUtil.annotationMap(
                Protobuf.class,
                new ProtobufConfigImpl(1)
        );

        KEY_DESCRIPTOR  = new FieldDescriptor("key", ProtoUtil.readOnly(keyAnnotations));

        HashMap valueAnnotations = ProtoUtil.annotationMap(
                Protobuf.class,
                new ProtobufConfigImpl(2)
        );

        VALUE_DESCRIPTOR = new FieldDescriptor("value", ProtoUtil.readOnly(valueAnnotations));

        // Passed to writeNested as the encoder for each Map.Entry in writeValue.
        DEFAULT_CONTEXT = new ValueSinkDefault(1);
    }

    public ProtoWriter(
            ByteArrayOutputStream out,
            HashMap objectEncoders,
            HashMap valueEncoders,
            ValueSinkDefault fallbackEncoder
    ) {
        this.out = out;
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    /**
     * A field without the annotation throws EncodingException as soon as a key must be written;
     * skipped default values return before reaching this check.
     */
    public static int getFieldNumber(FieldDescriptor field) {
        Protobuf protobuf = (Protobuf) field.annotations.get(Protobuf.class);
        if (protobuf == null) {
            throw new EncodingException("Field has no @Protobuf config");
        }
        return ((ProtobufConfigImpl) protobuf).tag;
    }

    /**
     * With tag 1 and value 150 the output is 0x08 0x96 0x01. Negative values go through
     * writeVarint32 and therefore take five bytes.
     */
    public void writeTaggedInt(FieldDescriptor field, int value, boolean skipDefault) throws IOException {
        if (skipDefault && value == 0) {
            return;
        }
        // wire type 0: varint
        writeVarint32(getFieldNumber(field) << 3);
        writeVarint32(value);
    }

    // ~~~ Raw primitives usable from Nested encoders ~~~

    public void writeVarint32(int value) throws IOException {
        // Emits 7 bits per byte, low bits first, with the high bit set on every byte but the last,
        // so 300 becomes 0xAC 0x02. The unsigned shift lets negative ints finish after five bytes.
        while ((value & ~0x7F) != 0L) {
            out.write(value & 0x7F | 0x80);
            value >>>= 7;
        }
        out.write(value & 0x7F);
    }

    public void writeVarint64(long value) throws IOException {
        // Same scheme for longs; a negative long has all 64 bits set and always takes ten bytes.
        while ((value & ~0x7FL) != 0L) {
            out.write((int) value & 0x7F | 0x80);
            value >>>= 7;
        }
        out.write((int) value & 0x7F);
    }

    /**
     * Order matters: Double and Float are tested before the generic Number branch, and built-in
     * types come before the encoder maps, so an encoder registered for String or Integer would
     * never be reached.
     */
    public void writeValue(FieldDescriptor field, Object o, boolean skipDefault) throws IOException {
        if (o == null) {
            return;
        }

        if (o instanceof CharSequence) {
            CharSequence seq = (CharSequence) o;

            if (skipDefault && seq.length() == 0) {
                return;
            }

            // wire type 2: length-delimited
            writeVarint32(getFieldNumber(field) << 3 | 2);

            // The length prefix is the UTF-8 byte count, not the char count; "é" is one char but
            // two bytes.
            byte[] bytes = seq.toString().getBytes(UTF_8);

            writeVarint32(bytes.length);

            out.write(bytes);

            return;
        }

        if (o instanceof Collection) {
            Collection col = (Collection) o;

            // Each element becomes its own field under the same tag, and skipDefault is forced off
            // so zeros inside a list are still written; an empty collection writes nothing.
            for (Object element : col) {
                writeValue(field, element, false);
            }

            return;
        }

        if (o instanceof Map) {
            Map map = (Map) o;

            // Each entry is written as a separate length-delimited nested message under the map's
            // tag.
            for (Object entryObj : map.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObj;

                writeNested(
                        DEFAULT_CONTEXT,
                        field,
                        entry,
                        false
                );
            }

            return;
        }

        if (o instanceof Double) {
            double d = (Double) o;

            if (skipDefault && d == 0.0d) {
                return;
            }

            // wire type 1: 64-bit
            writeVarint32(getFieldNumber(field) << 3 | 1);

            // The IEEE bits of the double go out as 8 little-endian bytes.
            out.write(
                    ByteBuffer.allocate(8)
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .putDouble(d)
                            .array()
            );

            return;
        }

        if (o instanceof Float) {
            float f = (Float) o;

            if (skipDefault && f == 0.0f) {
                return;
            }

            // wire type 5: 32-bit
            writeVarint32(getFieldNumber(field) << 3 | 5);

            out.write(
                    ByteBuffer.allocate(4)
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .putFloat(f)
                            .array()
            );

            return;
        }

        if (o instanceof Number) {
            // Covers every other Number through longValue, so fractional or oversized values are
            // truncated before the 64-bit varint is written.
            long n = ((Number) o).longValue();

            if (skipDefault && n == 0L) {
                return;
            }

            Protobuf protobuf = (Protobuf) field.annotations.get(Protobuf.class);

            if (protobuf == null) {
                throw new EncodingException("Field has no @Protobuf config");
            }

            writeVarint32(((ProtobufConfigImpl) protobuf).tag << 3);

            writeVarint64(n);

            return;
        }

        if (o instanceof Boolean) {
            boolean b = (Boolean) o;

            // Booleans go out as varint 1 or 0, so false is omitted when skipDefault is set.
            writeTaggedInt(field, b ? 1 : 0, skipDefault);

            return;
        }

        if (o instanceof byte[]) {
            byte[] bytes = (byte[]) o;

            if (skipDefault && bytes.length == 0) {
                return;
            }

            writeVarint32(getFieldNumber(field) << 3 | 2);

            writeVarint32(bytes.length);

            out.write(bytes);

            return;
        }

        // Lookups use the exact runtime class, so a subclass of a registered type falls through to
        // the later branches.
        Class valueEncoderClass = o.getClass();

        ObjectEncoder objectEncoder = (ObjectEncoder) objectEncoders.get(valueEncoderClass);

        if (objectEncoder != null) {
            writeNested(objectEncoder, field, o, skipDefault);
            return;
        }

        Class valueClass = o.getClass();

        ValueEncoder valueEncoder = (ValueEncoderHolder) valueEncoders.get(valueClass);

        if (valueEncoder != null) {
            ctx.nested = false;
            ctx.field = field;
            ctx.skipDefault = skipDefault;

            valueEncoder.encode(o, ctx);
            return;
        }

        if (o instanceof Encodable) {
            // Encodable numbers and enum ordinals always drop a zero value, even when the caller
            // passed skipDefault as false.
            writeTaggedInt(field, ((Encodable) o).getNumber(), true);
            return;
        }

        if (o instanceof Enum) {
            writeTaggedInt(field, ((Enum) o).ordinal(), true);
            return;
        }

        writeNested(fallbackEncoder, field, o, skipDefault);
    }

    @Override
    public ProtoValueSink add(FieldDescriptor field, Object o) throws IOException {
        writeValue(field, o, true);  // skips default values
        return this;
    }

    @Override
    public ProtoValueSink addLong(FieldDescriptor field, long value) throws IOException {
        // Zero is omitted, and negative longs take ten bytes as 64-bit varints.
        if (value != 0) {
            Protobuf protobuf = (Protobuf) field.annotations.get(Protobuf.class);
            if (protobuf == null) {
                throw new EncodingException("Field has no @Protobuf config");
            }
            writeVarint32(((ProtobufConfigImpl) protobuf).tag << 3);
            writeVarint64(value);
        }
        return this;
    }

    @Override
    public ProtoValueSink addInt(FieldDescriptor field, int value) throws IOException {
        writeTaggedInt(field, value, true);  // int32 uses varint wiretype — skip if default
        return this;
    }

    /**
     * The encoder must write the same bytes on both passes, or the length prefix will not match
     * the content. Each nesting level encodes its content twice, so a message nested d levels deep
     * is encoded 2^d times.
     */
    public void writeNested(
            ObjectEncoder objectEncoder,
            FieldDescriptor field,
            Object o,
            boolean skipDefault
    ) throws IOException {
        long length;

        // first pass only measures the encoded size
        try (BufferingOutputStream buffer = new BufferingOutputStream()) {
            buffer.count = 0L;

            OutputStream prevOut = this.out;
            this.out = buffer;

            try {
                objectEncoder.encode(o, this);
            } finally {
                // Restoring the real stream in finally keeps later writes out of the buffer even
                // when the encoder throws.
                this.out = prevOut;
            }

            length = buffer.count;
        }

        // An empty nested message is dropped when skipDefault is set; otherwise only the key and a
        // zero length are written.
        if (skipDefault && length == 0) {
            return;
        }

        writeVarint32(getFieldNumber(field) << 3 | 2);

        writeVarint64(length);

        objectEncoder.encode(o, this);
    }
}
