/*
 * Mod entry point that registers itself on the Forge event bus and hooks two server events into
 * BatchedSyncManager. At the end of each server tick it flushes all queued slot updates. When a
 * server player logs out it discards that player's pending updates. Exceptions from either call
 * are logged so the tick or logout continues.
 */
package com.meltalia.syncboost;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SyncBoost 主模块入口
 *
 * Syncboost 是一个服务器端优化模组
 * - Batched Slot Update: 批量槽位更新管理
 * - Fast Slot Check: 快速库存哈希计算
 * - Mixin Integration: 通过 Mixin 实现轻量级拦截
 *
 */
@Mod(SyncBoostMod.MOD_ID)
public class SyncBoostMod {
    public static final String MOD_ID = "syncboost";
    /**
     * Shared logger that the other classes use for their error and debug messages.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("SyncBoost");

    public SyncBoostMod() {
        // 注册到事件总线
        MinecraftForge.EVENT_BUS.register(this);

        LOGGER.info("[SyncBoost] Loading syncboost mod...");
        LOGGER.info("[SyncBoost] syncboost mod initialized successfully.");
    }

    /**
     * 服务器 tick 事件 - 用于定期刷新批量更新
     */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires for both START and END phases. Flushing only on END sends once per
        // tick, after that tick's work has queued its updates.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        try {
            // 定期发送待发送的批量槽位更新
            BatchedSyncManager.getInstance().flushUpdates();
        } catch (Exception e) {
            LOGGER.error("[SyncBoost] Failed to flush batched slot updates", e);
        }
    }

    /**
     * 当玩家断线时清理玩家数据
     */
    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            try {
                // Pending updates that were queued but not yet flushed for this player are
                // discarded.
                BatchedSyncManager.getInstance().clearPlayer(player);
            } catch (Exception e) {
                LOGGER.debug("[SyncBoost] Error cleaning up player data on disconnect", e);
            }
        }
    }

}
