// Stand-in for Minecraft's PlayerTeam: a team is allied to itself.
package net.minecraft.world.scores;

public class PlayerTeam {
    public boolean isAlliedTo(PlayerTeam other) {
        return other == this;
    }
}
