/*
 * Converts between Java values and AMF0 bytes in a Netty buffer. Encoding picks a one-byte type
 * marker from the value's Java class, writes the payload after it, and recurses into object
 * properties and array elements. Decoding reads the marker and dispatches the same way, returning
 * the mapped types described above rather than the original classes, so Integer 5 comes back as
 * Double 5.0. Objects and ECMA arrays share one property layout, closed by an empty name followed
 * by the end marker.
 */
package nett.server.st.rtmp.amf;

import io.netty.buffer.ByteBuf;
import io.netty.util.CharsetUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * AMF0 values as RTMP commands and data messages carry them. Numbers decode to Double, objects to
 * Amf0Object, ECMA arrays to a LinkedHashMap, strict arrays to Object[] and dates to Date; null
 * and undefined both decode to null.
 */
public class Amf0Value {

    private static final int NUMBER = 0x00;
    private static final int BOOLEAN = 0x01;
    private static final int STRING = 0x02;
    private static final int OBJECT = 0x03;
    private static final int NULL = 0x05;
    private static final int UNDEFINED = 0x06;
    private static final int ECMA_ARRAY = 0x08;
    private static final int OBJECT_END = 0x09;
    private static final int STRICT_ARRAY = 0x0A;
    private static final int DATE = 0x0B;
    private static final int LONG_STRING = 0x0C;

    /**
     * Each argument is written in turn with no separator. Passing an Object[] spreads it, so every
     * element becomes its own value.
     */
    public static void encode(ByteBuf out, Object... values) {
        for (Object value : values) {
            encodeValue(out, value);
        }
    }

    @SuppressWarnings("unchecked")
    private static void encodeValue(ByteBuf out, Object value) {
        if (value == null) {
            out.writeByte(NULL);
        } else if (value instanceof Number) {
            // Every Number, Integer included, is widened to an eight-byte double: 5 becomes marker
            // 0x00 followed by 5.0.
            out.writeByte(NUMBER);
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            out.writeByte(BOOLEAN);
            out.writeBoolean((Boolean) value);
        } else if (value instanceof String) {
            byte[] bytes = ((String) value).getBytes(CharsetUtil.UTF_8);
            // The limit counts UTF-8 bytes, not chars: 70000 bytes take the long form with a
            // four-byte length, while 65535 bytes still fit the two-byte form.
            if (bytes.length > 0xFFFF) {
                out.writeByte(LONG_STRING);
                out.writeInt(bytes.length);
            } else {
                out.writeByte(STRING);
                out.writeShort(bytes.length);
            }
            out.writeBytes(bytes);
        } else if (value instanceof Amf0Object) {
            // This branch must come before the Map branch, because an Amf0Object is itself a Map
            // and would otherwise be written as an ECMA array.
            out.writeByte(OBJECT);
            encodeProperties(out, (Map<String, Object>) value);
        } else if (value instanceof Map) {
            out.writeByte(ECMA_ARRAY);
            // The count is written before the properties, but the decoder ends the list at the end
            // marker instead.
            out.writeInt(((Map<String, Object>) value).size());
            encodeProperties(out, (Map<String, Object>) value);
        } else if (value instanceof Object[] || value instanceof List) {
            // A List is copied to an array so both shapes share one path, and each element goes
            // through the varargs encoder.
            Object[] array = value instanceof List ? ((List<Object>) value).toArray() : (Object[]) value;
            out.writeByte(STRICT_ARRAY);
            out.writeInt(array.length);
            encode(out, array);
        } else if (value instanceof Date) {
            out.writeByte(DATE);
            // The date is written as milliseconds since the epoch as a double, then a two-byte
            // zero for the time zone field.
            out.writeDouble(((Date) value).getTime());
            out.writeShort(0);
        } else {
            // Any other class stops the encoding, leaving the earlier values already written in
            // the buffer.
            throw new IllegalArgumentException("No AMF0 type for: " + value.getClass().getName());
        }
    }

    private static void encodeProperties(ByteBuf out, Map<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            writeName(out, entry.getKey());
            encodeValue(out, entry.getValue());
        }
        // An empty two-byte name followed by the end marker closes the list; decodeProperties
        // looks for exactly this pair.
        out.writeShort(0);
        out.writeByte(OBJECT_END);
    }

    private static void writeName(ByteBuf out, String name) {
        byte[] bytes = name.getBytes(CharsetUtil.UTF_8);
        out.writeShort(bytes.length);
        out.writeBytes(bytes);
    }

    private static String readString(ByteBuf in, int length) {
        return in.readCharSequence(length, CharsetUtil.UTF_8).toString();
    }

    /**
     * Decodes every value left in the buffer.
     */
    public static List<Object> decodeAll(ByteBuf in) {
        List<Object> values = new ArrayList<Object>();
        // The loop stops only when no byte is left, so a truncated value makes a Netty read throw
        // rather than end the list.
        while (in.isReadable()) {
            values.add(decode(in));
        }
        return values;
    }

    public static Object decode(ByteBuf in) {
        int marker = in.readUnsignedByte();
        switch (marker) {
            case NUMBER:
                return in.readDouble();
            case BOOLEAN:
                return in.readBoolean();
            case STRING:
                return readString(in, in.readUnsignedShort());
            case LONG_STRING:
                return readString(in, in.readInt());
            case OBJECT:
                return decodeProperties(in, new Amf0Object());
            case ECMA_ARRAY:
                in.readInt(); // count, the end marker closes the list anyway
                return decodeProperties(in, new LinkedHashMap<String, Object>());
            case STRICT_ARRAY:
                // The four-byte count sizes the array before each element is decoded recursively.
                Object[] array = new Object[in.readInt()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = decode(in);
                }
                return array;
            case DATE:
                // The double is truncated to whole milliseconds.
                Date date = new Date((long) in.readDouble());
                in.readShort(); // time zone, unused by the format
                return date;
            case NULL:
            case UNDEFINED:
                return null;
            default:
                throw new IllegalArgumentException("Unsupported AMF0 marker: " + marker);
        }
    }

    private static <M extends Map<String, Object>> M decodeProperties(ByteBuf in, M map) {
        while (true) {
            String name = readString(in, in.readUnsignedShort());
            // getUnsignedByte peeks without moving the reader index, so an empty name followed by
            // any other byte is kept as a property named by the empty string.
            if (name.isEmpty() && in.getUnsignedByte(in.readerIndex()) == OBJECT_END) {
                in.skipBytes(1);
                return map;
            }
            map.put(name, decode(in));
        }
    }
}
