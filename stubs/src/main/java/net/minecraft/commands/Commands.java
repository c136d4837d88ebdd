// Stand-in for Minecraft 1.20.1's Commands: the server's command dispatcher with the vanilla commands.
package net.minecraft.commands;

import com.google.gson.JsonParseException;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.commands.ReloadCommand;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.LoggerFactory;

import se.mickelus.tetra.blocks.workbench.WorkbenchContainer;
import se.mickelus.tetra.blocks.workbench.WorkbenchTile;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Vanilla's constructor takes a command selection and build context and registers the whole
     * vanilla command set; this stub registers only /reload, /tellraw, /stop and /open_workbench,
     * and vanilla has no /open_workbench.
     */
    public Commands() {
        ReloadCommand.register(dispatcher);
        dispatcher.register(m_82127_("tellraw").requires(source -> source.m_6761_(2))
                .then(RequiredArgumentBuilder.<CommandSourceStack>argument("targets", StringArgumentType.word())
                        .then(RequiredArgumentBuilder.<CommandSourceStack>argument("message", StringArgumentType.greedyString())
                                .executes(context -> tellraw(context.getSource(), StringArgumentType.getString(context, "targets"),
                                        StringArgumentType.getString(context, "message"))))));
        dispatcher.register(m_82127_("stop").requires(source -> source.m_6761_(4)).executes(context -> {
            context.getSource().m_288197_(() -> Component.m_237115_("commands.stop.stopping"), true);
            context.getSource().m_81377_().halt();
            return 1;
        }));
        // Stand-in for the player opening a Tetra workbench that holds the given item.
        dispatcher.register(m_82127_("open_workbench").requires(source -> source.getPlayer() != null)
                .then(RequiredArgumentBuilder.<CommandSourceStack>argument("item", StringArgumentType.greedyString())
                        .executes(context -> openWorkbench(context.getSource(), StringArgumentType.getString(context, "item")))));
    }

    /** literal(String) */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a line ("/" optional); syntax and command errors go back to the source; 0 then. */
    public int performPrefixedCommand(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException exception) {
            source.m_81352_(Component.literal(exception.getMessage()));
        } catch (RuntimeException exception) {
            LoggerFactory.getLogger("Commands").error("Command /{} failed", command, exception);
            source.m_81352_(Component.literal("Command failed: " + exception));
        }
        return 0;
    }

    private static int tellraw(CommandSourceStack source, String targets, String json) throws CommandSyntaxException {
        Component message;
        try {
            message = Component.fromJson(json);
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException exception) {
            throw new CommandSyntaxException("Not a text component: " + exception.getMessage());
        }
        // Vanilla's /tellraw resolves full entity selectors (@p, @r, @e and selector arguments);
        // here only "@a", "@s" or an exact player name match, and an unmatched target fails with
        // this stub's own message.
        List<ServerPlayer> players = switch (targets) {
            case "@a" -> source.m_81377_().m_6846_().m_11314_();
            case "@s" -> source.getPlayer() == null ? List.of() : List.of(source.getPlayer());
            default -> source.m_81377_().m_6846_().m_11314_().stream().filter(player -> player.m_6302_().equals(targets)).toList();
        };
        if (players.isEmpty()) {
            throw new CommandSyntaxException("No player matches " + targets);
        }
        players.forEach(player -> player.sendSystemMessage(message));
        return players.size();
    }

    private static int openWorkbench(CommandSourceStack source, String argument) throws CommandSyntaxException {
        int brace = argument.indexOf('{');
        String itemId = (brace < 0 ? argument : argument.substring(0, brace)).strip();
        ResourceLocation id = ResourceLocation.m_135820_(itemId);
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null) {
            source.m_81352_(Component.literal("Unknown item '" + itemId + "'"));
            return 0;
        }
        ItemStack stack = new ItemStack(item);
        if (brace >= 0) {
            stack.setTag(TagParser.m_129359_(argument.substring(brace)));
        }
        WorkbenchTile tile = new WorkbenchTile(new BlockPos(0, 64, 0), new BlockState("tetra:basic_workbench"));
        tile.setLevel(source.m_81377_().overworld());
        tile.setTargetItemStack(stack);
        ServerPlayer player = source.getPlayer();
        WorkbenchContainer container = new WorkbenchContainer(player.nextContainerCounter(), tile, player);
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(player, container));
        source.m_288197_(() -> Component.literal("Opened workbench with " + argument.strip()), false);
        return 1;
    }
}
