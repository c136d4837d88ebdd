// Stand-in for Minecraft 1.20.1's TagParser: SNBT text to a CompoundTag.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagType;
import net.kyori.adventure.nbt.BinaryTagTypes;
import net.kyori.adventure.nbt.ByteArrayBinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.IntArrayBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.LongArrayBinaryTag;
import net.kyori.adventure.nbt.NumberBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;

public final class TagParser {
    private TagParser() {
    }

    /** parseTag(String) */
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        try {
            return (CompoundTag) convert(net.kyori.adventure.nbt.TagStringIO.get().asCompound(text));
        } catch (IOException exception) {
            // Error text comes from the Adventure SNBT parser, with its exception class prefix
            // removed, so it is worded differently from vanilla's parse errors.
            throw new CommandSyntaxException(exception.getMessage().replaceFirst("^[\\w.$]+Exception: ", ""));
        }
    }

    /**
     * Values become plain Java objects (boxed numbers, String, ArrayList, primitive arrays,
     * CompoundTag), not vanilla's Tag subclasses.
     */
    private static Object convert(BinaryTag tag) {
        if (tag instanceof CompoundBinaryTag compound) {
            CompoundTag result = new CompoundTag();
            compound.keySet().forEach(key -> result.put(key, convert(compound.get(key))));
            return result;
        }
        if (tag instanceof ListBinaryTag list) {
            List<Object> result = new ArrayList<>();
            list.forEach(element -> result.add(convert(element)));
            return result;
        }
        if (tag instanceof NumberBinaryTag number) {
            BinaryTagType<?> type = number.type();
            if (type == BinaryTagTypes.BYTE) {
                return number.byteValue();
            }
            if (type == BinaryTagTypes.SHORT) {
                return number.shortValue();
            }
            if (type == BinaryTagTypes.INT) {
                return number.intValue();
            }
            if (type == BinaryTagTypes.LONG) {
                return number.longValue();
            }
            return type == BinaryTagTypes.FLOAT ? (Object) number.floatValue() : (Object) number.doubleValue();
        }
        if (tag instanceof StringBinaryTag string) {
            return string.value();
        }
        if (tag instanceof ByteArrayBinaryTag bytes) {
            return bytes.value();
        }
        if (tag instanceof IntArrayBinaryTag ints) {
            return ints.value();
        }
        return ((LongArrayBinaryTag) tag).value();
    }
}
