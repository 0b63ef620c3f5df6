/*
 * Caches up to 100 loaded images, M3G nodes and object arrays by resource id. Each entry carries a
 * flag byte from GameModel whose low three bits place it in group 1 to 7, or 0 for ungrouped.
 * getCached is the entry point: on a miss it evicts from a full group, picks a free slot, loads
 * the resource, then records id, flags and group count. getObject and getNodeFromTable return
 * duplicates, and releaseType drops whole groups before asking GameModel to collect garbage.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;

public final class ResourceCache implements ResourceIds, ImageIds, Constants, ResourceTable, ModelIds, SceneIds, ModelTable {
    /**
     * Parallel 100-slot arrays: cached object, flag byte and id, where an id of -1 marks a free
     * slot.
     */
    private Object[] objects;
    private byte[]   types;
    private short[]  ids;
    /**
     * Indexed by group minus one: current entry count, cap (100 by default), and the slot of the
     * group's latest insertion, where the next victim and free-slot searches begin.
     */
    private byte[]   counts;
    private byte[]   limits;
    private byte[]   lastSlot;

    public ResourceCache() {
        this.objects = new Object[100];
        this.types = new byte[100];
        this.ids = new short[100];
        this.counts = new byte[7];
        this.limits = new byte[7];
        this.lastSlot = new byte[7];
        GameModel.fill(this.ids, -1);
        GameModel.fill(this.counts, 0);
        GameModel.fill(this.limits, 100);
        GameModel.fill(this.lastSlot, 0);
    }

    /**
     * Any failure, including a missing file, gives null.
     */
    public static Image loadImage(final int id) {
        try {
            return Image.createImage(ResourceTable.PATHS[id]);
        }
        catch (Throwable t) {
            return null;
        }
    }

    public final InputStream openStream(final int id) {
        return this.getClass().getResourceAsStream(ResourceTable.PATHS[id]);
    }

    public final byte[] readBytes(final int id) {
        // The buffer size comes from ResourceTable.SIZES, so a shorter stream makes readFully
        // throw and null is returned.
        final byte[] array = new byte[ResourceTable.SIZES[id]];
        try {
            final DataInputStream dataInputStream = new DataInputStream(this.openStream(id));
            dataInputStream.readFully(array);
            dataInputStream.close();
            return array;
        }
        catch (Exception ex) {
            return null;
        }
    }

    private static Object3D[] loadObjects(final int id) {
        final String s = ResourceTable.PATHS[id];
        Object[] load = null;
        try {
            load = Loader.load(s);
            // A load error or a result that is not an Object3D array both end in null.
            return (Object3D[]) load;
        }
        catch (Throwable t) {
            return null;
        }
    }

    public final Node object(final int id) {
        final Object3D[] loaded;
        if ((loaded = loadObjects(id)) != null) {
            // Only the first root object of the file is returned.
            return (Node) loaded[0];
        }
        return null;
    }

    public final void setSlotLimit(final int group, final int limit) {
        // group is 1-based, and -1 restores the default cap of 100.
        this.limits[group - 1] = (byte) ((limit == -1) ? 100 : limit);
    }

    // kind 0 loads an Image2D, 1 a single Node, anything else the whole object array
    public final Object getCached(final int id, final int kind) {
        Object o = null;
        final int flags = GameModel.getInstance().getResourceFlags(id);
        final int index;
        // On a miss, eviction and slot choice happen before loading, so a failed load still leaves
        // the evicted entry gone.
        if ((index = GameModel.indexOf(id, this.ids)) == -1) {
            final int group = flags & 0x7;
            int groupIndex;
            int slot;
            if ((groupIndex = group - 1) != -1) {
                // group is full: evict the next entry of the same group
                if (this.counts[groupIndex] >= this.limits[groupIndex]) {
                    int victim;
                    // The search starts one past the group's last insertion and then retries from
                    // the start, so victims rotate through the group.
                    if ((victim = GameModel.indexOf(group, this.types, this.lastSlot[groupIndex] + 1)) == -1) {
                        victim = GameModel.indexOf(group, this.types);
                    }
                    // Entries kept through releaseType (0x10) are evicted only when the group
                    // holds no other.
                    if (victim == -1) {
                        victim = GameModel.indexOf(group | 0x10, this.types);
                    }
                    this.evict(victim);
                }
                // A free slot is sought from the group's last insertion onward first, keeping a
                // group's entries clustered.
                if ((slot = GameModel.indexOf(-1, this.ids, this.lastSlot[groupIndex])) == -1) {
                    slot = GameModel.indexOf(-1, this.ids);
                }
                this.lastSlot[groupIndex] = (byte) slot;
            }
            else {
                slot = GameModel.indexOf(-1, this.ids);
            }
            // Kind 0 keeps the first loaded object as an Image2D, kind 1 a single Node via object,
            // and any other kind the whole array.
            if (kind == 0) {
                Object3D[] loaded = loadObjects(id);
                if (loaded != null) {
                    o = (Image2D) loaded[0];
                }
            }
            else if (kind == 1) {
                o = this.object(id);
            }
            else {
                o = loadObjects(id);
            }
            if (o != null) {
                // The full flag byte is stored, so a 0x10 bit later shields this entry from
                // releaseType.
                this.types[slot] = (byte) flags;
                this.ids[slot] = (short) id;
                this.objects[slot] = o;
                // The group count rises only after a successful load, matching the decrement in
                // evict.
                if (group != 0) {
                    final byte[] counts = this.counts;
                    final int countIndex = groupIndex;
                    ++counts[countIndex];
                }
            }
        }
        else {
            // A hit returns the shared cached instance itself; only getObject and getNodeFromTable
            // copy it.
            o = this.objects[index];
        }
        return o;
    }

    public final Image2D getImage2D(final int id) {
        return (Image2D) this.getCached(id, 0);
    }

    public final Node getObject(final int id) {
        // Each caller gets its own duplicate; if loading fails, getCached returns null and
        // duplicate throws.
        return (Node) ((Object3D) this.getCached(id, 1)).duplicate();
    }

    public final Node getNodeFromTable(final int id) {
        if (id == -1) {
            return null;
        }
        // high byte selects the model file, the remaining bits the object inside it
        return (Node) ((Object3D[]) this.getCached(ModelTable.RESOURCE_IDS[id >> 8 & 0xFF], 2))[id & ~0xFF00].duplicate();
    }

    // Gives the first mesh below the node its own copy of appearance and texture
    public static void duplicateAppearance(Node object) {
        // Descends through the first child of each Group; the node reached must be a Mesh or the
        // cast fails.
        while (object instanceof Group) {
            object = ((Group) object).getChild(0);
        }
        final Appearance appearance;
        final Object3D texture;
        if ((texture = (appearance = (Appearance) ((Mesh) object).getAppearance(0).duplicate()).getTexture(0)) != null) {
            appearance.setTexture(0, (Texture2D) texture.duplicate());
        }
        ((Mesh) object).setAppearance(0, appearance);
    }

    public final void releaseType(final int group) {
        final byte[] types = this.types;
        for (int i = 0; i < 100; ++i) {
            final byte b;
            // entries flagged with 0x10 stay cached
            if (((b = types[i]) & 16) == 0 && (group == 0 || (b & 0x7) == group)) {
                this.evict(i);
            }
        }
        // Collection runs after the references are cleared so the released objects can be
        // reclaimed.
        GameModel.collectGarbage();
    }

    private void evict(final int slot) {
        final int group;
        // Ungrouped entries have no count to decrement.
        if ((group = (this.types[slot] & 0x7)) != 0) {
            final byte[] counts = this.counts;
            final int countIndex = group - 1;
            --counts[countIndex];
        }
        this.types[slot] = 0;
        this.ids[slot] = -1;
        this.objects[slot] = null;
    }
}
