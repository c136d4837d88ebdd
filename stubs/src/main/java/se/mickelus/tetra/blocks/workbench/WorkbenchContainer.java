// Stand-in for Tetra 6's workbench container: the open workbench screen's server side.
package se.mickelus.tetra.blocks.workbench;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class WorkbenchContainer extends AbstractContainerMenu {
    private final WorkbenchTile tile;

    public WorkbenchContainer(int containerId, WorkbenchTile tile, Player player) {
        super(containerId);
        this.tile = tile;
    }

    public WorkbenchTile getTileEntity() {
        return tile;
    }
}
