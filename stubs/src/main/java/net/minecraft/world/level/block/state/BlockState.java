// Stand-in for Minecraft 1.20.1's BlockState: names the block it is a state of.
package net.minecraft.world.level.block.state;

public record BlockState(String block) {
}
