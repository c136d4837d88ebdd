// Stand-in for Minecraft 1.20.1's BlockEntity: data of a block at a position in a level.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockPos pos;
    private final BlockState state;
    private Level level;

    protected BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.state = state;
    }

    /** getLevel() */
    public Level m_58904_() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /** getBlockPos() */
    public BlockPos m_58899_() {
        return pos;
    }

    /** getBlockState() */
    public BlockState m_58900_() {
        return state;
    }
}
