/*
 * Models one box of an ISO base media file as a tree node that IsoChunker builds while parsing and
 * then walks twice for each output slice. computeSize recomputes sizes for the current byte range.
 * It asks the owning chunker to size the stco, stsc, stsz and mdat boxes, and it drops tracks that
 * have no chunk in range. writeBox then emits each header followed by its children or its
 * rewritten payload through the same chunker. Both walks move the chunker's shared track index
 * forward once per trak, so they must visit boxes in the same order. The caller resets that index
 * before each top-level box.
 */
package unnamed;

import java.util.Vector;

public final class BoxNode {
    /**
     * The four type bytes copied from the header; boxType holds the same type as a String and
     * drives every dispatch.
     */
    private byte[] type;
    public String boxType;
    /**
     * Starts as the size declared in the header; refreshSize and computeSize overwrite it. Zero
     * marks a dropped trak for writeBox and makes refreshSize return 0.
     */
    private int size;
    /**
     * The box body after the 8-byte header. It stays null for containers and for mdat, whose body
     * is never read into the tree.
     */
    public byte[] payload;
    /**
     * Created lazily by addChild. Null means a leaf, which is how both size walks and writeBox
     * tell leaves from containers.
     */
    private Vector children;
    private final IsoChunker owner;

    /**
     * Copies the first four type bytes, so the caller can reuse its header buffer for the next
     * box.
     */
    public BoxNode(IsoChunker o, byte[] ty, int sz) {
        this.owner = o;
        this.type = null;
        this.boxType = null;
        this.size = 0;
        this.payload = null;
        this.children = null;
        this.type = new byte[4];
        System.arraycopy(ty, 0, this.type, 0, 4);
        this.boxType = new String(ty);
        this.size = sz;
    }

    public final void addChild(BoxNode b) {
        if (this.children == null) {
            this.children = new Vector();
        }

        this.children.addElement(b);
    }

    /**
     * Recomputes the size from the children already attached: 8 for the header plus each child's
     * refreshed size, ignoring the current range. Leaves keep their stored size. During parsing
     * this lets the container loop compare the length covered so far with the declared one; for
     * example, a declared 100-byte stbl with children of 40 and 30 gives 78, so parsing continues.
     */
    public final int refreshSize() {
        if (this.size == 0) {
            return 0;
        } else {
            int size = 0;
            if (this.children != null) {
                int i = 0;

                size = 8;

                while (i < this.children.size()) {
                    BoxNode child = (BoxNode) this.children.elementAt(i);
                    size += child.refreshSize();
                    ++i;
                }
            } else {
                size = this.size;
            }

            this.size = size;
            return this.size;
        }
    }

    /**
     * Range-aware size walk. Containers add 8 to their children's sizes, the four table types ask
     * the chunker, and other leaves keep their size. For stco, stsc and stsz the chunker also adds
     * the bytes each box shrinks by to its offset adjustment. This must finish before anything
     * writes chunk offsets.
     */
    public final int computeSize() {
        int size = 0;
        if (this.children != null) {
            int i = 0;

            size = 8;

            while (i < this.children.size()) {
                BoxNode child = (BoxNode) this.children.elementAt(i);
                size += child.computeSize();
                ++i;
            }
        } else if (this.boxType.equals("stco")) {
            size = IsoChunker.stcoSizeOf(this.owner, this.payload);
        } else if (this.boxType.equals("stsc")) {
            size = IsoChunker.stscSizeOf(this.owner, this.payload);
        } else if (this.boxType.equals("stsz")) {
            size = IsoChunker.stszSizeOf(this.owner, this.payload);
        } else if (this.boxType.equals("mdat")) {
            size = IsoChunker.mdatSizeOf(this.owner, this.payload);
        } else {
            size = this.size;
        }

        if (this.boxType.equals("trak")) {
            // a track without chunks in the current range is dropped
            if (IsoChunker.stcoSizeOf(this.owner, null) == 16) {
                size = 0;
                // Only when mdat follows moov does removing this track move the media data
                // earlier, so the chunk offsets are lowered by the track's parsed size minus 16.
                if (IsoChunker.mdatOffsetOf(this.owner) > IsoChunker.moovOffsetOf(this.owner)) {
                    IsoChunker.addOffsetAdjust(this.owner, ((Integer) IsoChunker.trakBoxSizesOf(this.owner).elementAt(IsoChunker.trakIndexOf(this.owner))).intValue() - 16);
                }
            }

            // Moved forward only after the children are sized, so this trak's tables were read at
            // its own index.
            IsoChunker.advanceTrakIndex(this.owner, 1);
        }

        this.size = size;
        return this.size;
    }

    /**
     * Skips a trak that computeSize set to 0, so computeSize must run first for the same range.
     * The size field is refreshed from the children, which carry the sizes computeSize just set.
     */
    public final void writeBox() {
        if (!this.boxType.equals("trak") || this.size != 0) {
            byte[] sizeBytes = new byte[4];
            ByteCodec.writeInt(sizeBytes, this.refreshSize(), 0);
            IsoChunker.writeBytesOf(this.owner, sizeBytes, 0, 4);
            IsoChunker.writeBytesOf(this.owner, this.type, 0, 4);
            if (this.children != null) {
                for (int i = 0; i < this.children.size(); ++i) {
                    BoxNode child = (BoxNode) this.children.elementAt(i);
                    child.writeBox();
                }
            } else if (this.boxType.equals("stco")) {
                IsoChunker.rewriteStcoOf(this.owner, this.payload);
            } else if (this.boxType.equals("stts")) {
                IsoChunker.rewriteSttsOf(this.owner, this.payload);
            } else if (this.boxType.equals("stsz")) {
                IsoChunker.rewriteStszOf(this.owner, this.payload);
            } else if (this.boxType.equals("stsc")) {
                IsoChunker.rewriteStscOf(this.owner, this.payload);
            } else if (!this.boxType.equals("mdat")) {
                if (this.boxType.equals("mvhd")) {
                    IsoChunker.rewriteMvhdOf(this.owner, this.payload);
                } else if (this.boxType.equals("tkhd")) {
                    IsoChunker.rewriteTkhdOf(this.owner, this.payload);
                } else if (this.boxType.equals("mdhd")) {
                    IsoChunker.rewriteMdhdOf(this.owner, this.payload);
                } else {
                    IsoChunker.writeBytesOf(this.owner, this.payload, 0, this.payload.length);
                }
            }
        }

        // Also moved forward for dropped tracks, keeping the index in step with the per-track
        // tables.
        if (this.boxType.equals("trak")) {
            IsoChunker.advanceTrakIndex(this.owner, 1);
        }

    }
}
