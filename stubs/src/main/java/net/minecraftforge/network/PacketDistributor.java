// Stand-in for Forge 47's PacketDistributor: which players a packet goes to.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(player -> List.of(player.get()));
    /**
     * Only PLAYER and ALL exist here, whereas Forge also offers targets such as a dimension or a
     * tracking entity.
     */
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(ignored -> ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_());

    private final Function<Supplier<T>, List<ServerPlayer>> players;

    private PacketDistributor(Function<Supplier<T>, List<ServerPlayer>> players) {
        this.players = players;
    }

    public PacketTarget with(Supplier<T> argument) {
        return new PacketTarget(() -> players.apply(argument));
    }

    public PacketTarget noArg() {
        return with(() -> null);
    }

    public record PacketTarget(Supplier<List<ServerPlayer>> players) {
    }
}
