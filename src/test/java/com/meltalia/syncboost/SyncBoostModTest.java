/*
 * Drives BatchedSyncManager and the mod's listeners through the event bus: slot updates are queued
 * per player, nothing is sent until a server tick's END phase, and then the latest queued stack
 * for each slot reaches the player's connection as a packet. Queued stacks keep the count they had
 * when queued. The tests also expect that a removed, unconnected or failing player does not stop
 * the others, that logout drops a player's queue, and that loading the mod writes two [SyncBoost]
 * lines to standard error.
 */
package com.meltalia.syncboost;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 1 to 3 and the rules of BatchedSyncManager, through the mod on the event bus. */
public class SyncBoostModTest {
    static final BatchedSyncManager MANAGER = BatchedSyncManager.getInstance();
    /**
     * Holds what the mod writes to System.err while it is built; once it is not empty, it also
     * marks that load has already run.
     */
    static final ByteArrayOutputStream LOAD_LOG = new ByteArrayOutputStream();

    @BeforeAll
    public static synchronized void load() {
        // MixinsTest calls load as well, so the mod is built only once per JVM; synchronized keeps
        // two callers from both getting past this check.
        if (LOAD_LOG.size() > 0) {
            return;
        }
        // System.err is redirected only around the constructor and then put back, so output from
        // the tests themselves stays out of LOAD_LOG.
        PrintStream err = System.err;
        System.setErr(new PrintStream(LOAD_LOG, true));
        new SyncBoostMod();
        System.setErr(err);
    }

    /**
     * The connection records each packet sent to it, which is what endTick reads back.
     */
    public static ServerPlayer player() {
        ServerPlayer player = new ServerPlayer();
        player.connection = new ServerGamePacketListenerImpl();
        return player;
    }

    /** Posts END; returns "containerId/stateId/slot:count" a packet the player got. */
    public static List<String> endTick(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        // Sorting makes the result independent of the order the packets went out in, and clearing
        // received makes the next call see only its own tick's packets.
        List<String> sent = player.connection.received.stream()
            .map(p -> p.containerId() + "/" + p.stateId() + "/" + p.slot() + ":" + p.item().getCount()).sorted().toList();
        player.connection.received.clear();
        return sent;
    }

    @Test
    void loadLogsTwoLines() {
        assertEquals(2, LOAD_LOG.toString().lines().filter(line -> line.contains("[SyncBoost]")).count());
    }

    @Test
    void latestCopyOfEachSlotGoesOutAtTickEnd() {
        ServerPlayer player = player();
        ItemStack stack = new ItemStack(Items.STONE, 5);
        // Slot 0 is queued twice, with state ids 1 and then 2; only the second (state 2, five
        // stone) is expected, so a later update replaces an earlier one for the same slot.
        MANAGER.queueSlotUpdate(player, 4, 1, 0, new ItemStack(Items.DIAMOND, 1));
        MANAGER.queueSlotUpdate(player, 4, 2, 0, stack);
        // A null stack is expected to go out as count 0, as in 4/3/1:0.
        MANAGER.queueSlotUpdate(player, 4, 3, 1, null);
        // This update has no player, so it can reach no connection; the assertions below show it
        // adds nothing.
        MANAGER.queueSlotUpdate(null, 4, 4, 2, stack);
        // Splitting 2 off leaves the stack with 3, yet 5 is expected below, so the queued update
        // must hold the count as it was when queued.
        stack.split(2);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        // A START tick sends nothing; only END flushes the queues.
        assertEquals(List.of(), player.connection.received);
        assertEquals(List.of("4/2/0:5", "4/3/1:0"), endTick(player));
        // The flush empties the queue, so a second END sends nothing.
        assertEquals(List.of(), endTick(player));
    }

    @Test
    void droppedPlayersAndFailedSendsLeaveTheRest() {
        ServerPlayer removed = player();
        ServerPlayer unconnected = new ServerPlayer();
        ServerPlayer failing = player();
        failing.connection = new ServerGamePacketListenerImpl() {
            @Override
            public void send(ClientboundContainerSetSlotPacket packet) {
                if (packet.slot() == 0) {
                    throw new IllegalStateException("connection lost");
                }
                super.send(packet);
            }
        };
        for (ServerPlayer player : List.of(removed, unconnected, failing)) {
            MANAGER.queueSlotUpdate(player, 1, 1, 0, new ItemStack(Items.STONE, 1));
            MANAGER.queueSlotUpdate(player, 1, 1, 1, new ItemStack(Items.STONE, 2));
        }
        // A removed player's queued updates are expected to be dropped, not sent.
        removed.discard();
        // Sending slot 0 throws for this player, yet slot 1 is still expected; the bus rethrows a
        // listener's exception, so the failure is handled before it leaves the tick.
        assertEquals(List.of("1/1/1:2"), endTick(failing));
        assertEquals(List.of(), endTick(removed));
        // This player had no connection at the END ticks posted above; giving it one now still
        // yields nothing, so its updates were dropped then rather than kept for later.
        unconnected.connection = new ServerGamePacketListenerImpl();
        assertEquals(List.of(), endTick(unconnected));
    }

    @Test
    void logoutDropsQueuedSlots() {
        ServerPlayer player = player();
        MANAGER.queueSlotUpdate(player, 4, 1, 0, new ItemStack(Items.STONE, 5));
        // Logout is expected to empty this player's queue before the next END.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        assertEquals(List.of(), endTick(player));
    }
}
