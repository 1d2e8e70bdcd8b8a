// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with what rights, and where replies go.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final ServerLevel level;
    private final Vec3 position;
    private final int permissionLevel;
    private final Consumer<Component> output;

    public CommandSourceStack(ServerLevel level, Vec3 position, int permissionLevel, Consumer<Component> output) {
        this.level = level;
        this.position = position;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * The broadcast flag is ignored here; in Minecraft, true also relays the message to the
     * server's other operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        output.accept(message.get());
    }
}
