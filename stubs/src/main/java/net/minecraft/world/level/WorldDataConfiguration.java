// Stand-in for Minecraft 1.20.1's WorldDataConfiguration: f_244096_ is its dataPacks.
package net.minecraft.world.level;

public record WorldDataConfiguration(DataPackConfig f_244096_) {
}
