// Stand-in for Create Big Cannons' CBCConfigs: the two server settings the mod reads.
package rbasamoyai.createbigcannons.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class CBCConfigs {
    private static final Server SERVER = new Server();

    private CBCConfigs() {
    }

    public static Server server() {
        return SERVER;
    }

    public static final class Server {
        public final Munitions munitions = new Munitions();
        public final Failure failure = new Failure();
    }

    public static final class Munitions {
        public final ModConfigSpec.BooleanValue projectilesCanChunkload =
                new ModConfigSpec.Builder().define("projectilesCanChunkload", true);
    }

    public static final class Failure {
        public final ModConfigSpec.BooleanValue disableAllFailure =
                new ModConfigSpec.Builder().define("disableAllFailure", false);
    }
}
