// Stand-in for Minecraft 1.20.1's FriendlyByteBuf: a growable byte buffer with Minecraft's VarInt and UTF-8 codecs.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FriendlyByteBuf {
    private byte[] bytes = new byte[64];
    private int writerIndex;
    private int readerIndex;

    /** A buffer to read what this one holds, from the start. */
    public FriendlyByteBuf copy() {
        FriendlyByteBuf copy = new FriendlyByteBuf();
        copy.bytes = Arrays.copyOf(bytes, Math.max(writerIndex, 1));
        copy.writerIndex = writerIndex;
        return copy;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    public FriendlyByteBuf writeByte(int value) {
        if (writerIndex == bytes.length) {
            bytes = Arrays.copyOf(bytes, bytes.length * 2);
        }
        bytes[writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        if (readerIndex >= writerIndex) {
            throw new IndexOutOfBoundsException("No byte left to read at " + readerIndex);
        }
        return bytes[readerIndex++];
    }

    /** writeVarInt(int): 7 bits a byte, low bits first. */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        return writeByte(value);
    }

    /** readVarInt() */
    public int m_130242_() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte next = readByte();
            value |= (next & 127) << shift;
            if ((next & 128) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt longer than 5 bytes");
    }

    /** writeUtf(String, maxLength): the UTF-8 byte length as a VarInt, then the bytes. */
    public FriendlyByteBuf m_130072_(String value, int maxLength) {
        // Vanilla's writeUtf and readUtf report these limits with Netty's EncoderException and
        // DecoderException; this stub throws IllegalArgumentException here and
        // IllegalStateException or IndexOutOfBoundsException when reading.
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("String of " + value.length() + " chars is over the limit of " + maxLength);
        }
        byte[] utf = value.getBytes(StandardCharsets.UTF_8);
        if (utf.length > maxLength * 3) {
            throw new IllegalArgumentException("String of " + utf.length + " UTF-8 bytes is over the limit of " + maxLength * 3);
        }
        m_130130_(utf.length);
        for (byte b : utf) {
            writeByte(b);
        }
        return this;
    }

    /** readUtf(maxLength) */
    public String m_130136_(int maxLength) {
        int length = m_130242_();
        if (length < 0 || length > maxLength * 3) {
            throw new IllegalStateException("String byte length " + length + " read is outside 0.." + maxLength * 3);
        }
        if (length > readableBytes()) {
            throw new IndexOutOfBoundsException("String of " + length + " bytes but only " + readableBytes() + " left");
        }
        String value = new String(bytes, readerIndex, length, StandardCharsets.UTF_8);
        readerIndex += length;
        if (value.length() > maxLength) {
            throw new IllegalStateException("String of " + value.length() + " chars read is over the limit of " + maxLength);
        }
        return value;
    }
}
