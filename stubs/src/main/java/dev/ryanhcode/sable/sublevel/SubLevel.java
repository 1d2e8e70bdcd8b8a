// Stand-in for Sable's SubLevel: a vessel on either side.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.SubLevelAccess;

public abstract class SubLevel implements SubLevelAccess {
}
