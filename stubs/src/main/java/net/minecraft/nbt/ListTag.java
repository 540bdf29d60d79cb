// Stand-in for Minecraft's net.minecraft.nbt.ListTag: a list of tags.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override
    public Tag get(int i) {
        return list.get(i);
    }

    @Override
    public int size() {
        return list.size();
    }


    @Override
    public void add(int i, Tag tag) {
        list.add(i, tag);
    }


    /**
     * A negative index throws from get here, while vanilla's list accessors give the fallback for
     * any out-of-range index.
     */
    public CompoundTag getCompoundOrEmpty(int i) {
        return i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public String getStringOr(int i, String fallback) {
        return i < size() && get(i) instanceof StringTag s ? s.value() : fallback;
    }

    public int getIntOr(int i, int fallback) {
        return i < size() && get(i) instanceof NumericTag n ? n.box().intValue() : fallback;
    }

    @Override
    public byte getId() {
        return 9;
    }

    /** Vanilla layout: element type, count, payloads (type 0 when empty). */
    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? 0 : list.getFirst().getId());
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }
}
