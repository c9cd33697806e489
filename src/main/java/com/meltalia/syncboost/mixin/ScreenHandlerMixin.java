/*
 * Mixin into AbstractContainerMenu that sends changed slots after a click on the server side.
 * After clicked returns, the menu's items are compared with DeltaSyncTracker's stored hashes.
 * Changed slots are queued in BatchedSyncManager with the menu's containerId and a freshly
 * incremented state ID, and the current hashes are then recorded. Each menu instance gets a
 * tracker ID on first use, and its tracked state is removed when the menu's removed method runs.
 */
package com.meltalia.syncboost.mixin;

import com.meltalia.syncboost.BatchedSyncManager;
import com.meltalia.syncboost.DeltaSyncTracker;
import com.meltalia.syncboost.SyncBoostMod;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 屏幕处理器 Mixin
 *
 * 容器关闭时清理增量同步跟踪状态
 *
 */
@Mixin(value = AbstractContainerMenu.class, priority = 900)
public abstract class ScreenHandlerMixin {

    /**
     * Passed to BatchedSyncManager as the sync ID, so the outgoing packets target this menu.
     */
    @Shadow @Final public int containerId;

    @Shadow public abstract NonNullList<ItemStack> getItems();

    /**
     * Called once per changed slot, so three changed slots in one click advance the menu's state
     * ID three times.
     */
    @Shadow public abstract int incrementStateId();

    /**
     * 追踪容器状态的 tracker ID 生成器
     * 使用 AtomicInteger 保证线程安全
     */
    @Unique
    private static final java.util.concurrent.atomic.AtomicInteger TRACKER_ID_GEN =
        new java.util.concurrent.atomic.AtomicInteger(0);

    /**
     * 该容器实例的 tracker ID
     */
    @Unique
    private int syncboost$trackerId = -1;

    /**
     * 惰性生成 tracker ID
     *
     * @return 当前的 tracker ID
     */
    @Unique
    private int syncboost$getTrackerId() {
        // The value -1 means no ID has been assigned yet. The counter starts at 0 and
        // incrementAndGet returns 1 first, so assigned IDs are always positive.
        if (syncboost$trackerId < 0) {
            syncboost$trackerId = TRACKER_ID_GEN.incrementAndGet();
        }
        return syncboost$trackerId;
    }

    /**
     * 当容器关闭时清理跟踪数据
     *
     * 当玩家关闭容器时，从增量同步跟踪中移除其状态
     */
    @Inject(method = "removed", at = @At("HEAD"))
    private void syncboost$onClosed(Player player, CallbackInfo ci) {
        // 添加异常捕获，防止清理失败阻断容器关闭
        try {
            // If the menu was never clicked, this assigns a new ID just to remove a tracker entry
            // that does not exist, which is harmless.
            DeltaSyncTracker.getInstance().removeContainer(syncboost$getTrackerId());
        } catch (Exception e) {
            SyncBoostMod.LOGGER.debug("[SyncBoost] Error cleaning up container tracking state", e);
        }
    }

    /**
     * 玩家点击容器后排队发送改变的槽位
     *
     * 与上次记录的状态比较，改变的槽位交给批量同步管理器在 tick 结束时发送，然后记录当前状态
     */
    @Inject(method = "clicked", at = @At("TAIL"))
    private void syncboost$onClicked(int slotId, int button, ClickType clickType, Player player, CallbackInfo ci) {
        // 添加异常捕获，防止同步失败阻断容器点击
        try {
            // Only server-side players are handled. Client-side calls and other Player types skip
            // the whole block.
            if (player instanceof ServerPlayer serverPlayer) {
                NonNullList<ItemStack> items = getItems();
                int trackerId = syncboost$getTrackerId();
                // Changes must be read before updateState below. If the order were reversed, the
                // stored hashes would already match and no slot would be queued.
                for (int slot : DeltaSyncTracker.getInstance().getChangedSlots(trackerId, items)) {
                    BatchedSyncManager.getInstance().queueSlotUpdate(
                        serverPlayer, containerId, incrementStateId(), slot, items.get(slot));
                }
                // Records the hashes after queueing, so the next click only reports slots that
                // changed since this one.
                DeltaSyncTracker.getInstance().updateState(trackerId, items);
            }
        } catch (Exception e) {
            // Logged at debug level and swallowed so the click itself still completes.
            SyncBoostMod.LOGGER.debug("[SyncBoost] Error queueing changed container slots", e);
        }
    }

}
