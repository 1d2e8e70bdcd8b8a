// Stand-in for Sable's ServerSubLevelContainer.
package dev.ryanhcode.sable.api.sublevel;

public class ServerSubLevelContainer extends SubLevelContainer {
}
