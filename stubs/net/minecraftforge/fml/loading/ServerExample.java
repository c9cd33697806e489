// The start: plays the server's part around SyncBoost for a few ticks and prints what happened.
package net.minecraftforge.fml.loading;

import com.meltalia.syncboost.SyncBoostMod;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Builds the mod, a hopper under a chest and a player whose connection prints each slot packet;
 * each tick sets game time, posts START, runs the hopper and reports it ran if its last update
 * time equals the tick, applies that tick's chest, click, close or logout steps, then posts END.
 */
public class ServerExample {
    public static void main(String[] args) {
        new SyncBoostMod();
        Level level = new Level(Level.OVERWORLD, false);
        BlockPos pos = new BlockPos(0, 64, 0);
        HopperBlockEntity hopper = new HopperBlockEntity(pos, null);
        ChestBlockEntity chest = new ChestBlockEntity(pos.above(), null);
        level.setBlockEntity(hopper);
        level.setBlockEntity(chest);
        ServerPlayer player = new ServerPlayer();
        player.connection = new ServerGamePacketListenerImpl() {
            @Override
            public void send(ClientboundContainerSetSlotPacket packet) {
                super.send(packet);
                System.out.println("  sent: container " + packet.containerId() + " slot " + packet.slot()
                    + " = " + packet.item().getCount());
            }
        };
        ChestMenu menu = new ChestMenu(1, chest);

        for (int tick = 1; tick <= 9; tick++) {
            level.setGameTime(tick);
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
            if (tick == 5) {
                System.out.println("3 diamonds and 16 stone put in the chest");
                chest.setItem(0, new ItemStack(Items.DIAMOND, 3));
                chest.setItem(1, new ItemStack(Items.STONE, 16));
            }
            HopperBlockEntity.pushItemsTick(level, pos, null, hopper);
            System.out.println("tick " + tick + ": hopper " + (hopper.getLastUpdateTime() == tick ? "ran" : "skipped")
                + ", holds " + hopper.getItem(0).getCount() + ", chest slot 0 holds " + chest.getItem(0).getCount());
            if (tick == 6) {
                System.out.println("the player picks up chest slot 1");
                menu.clicked(1, 0, ClickType.PICKUP, player);
            }
            if (tick >= 8) {
                System.out.println("the menu is closed, then an empty slot is clicked");
                menu.removed(player);
                menu.clicked(2, 0, ClickType.PICKUP, player);
            }
            if (tick == 9) {
                System.out.println("the player logs out");
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            }
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
