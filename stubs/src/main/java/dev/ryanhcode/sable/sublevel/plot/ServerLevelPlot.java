// Stand-in for Sable's ServerLevelPlot: the block box a vessel owns in its level.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

public record ServerLevelPlot(BoundingBox3i box) {
    public BoundingBox3ic getBoundingBox() {
        return box;
    }
}
