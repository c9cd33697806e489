/*
 * Collects container slot updates per player and sends them later in one pass. Each call to
 * queueSlotUpdate stores a copy of the stack under player, then sync ID, then slot, so a slot
 * queued twice before a flush keeps only the newest revision and stack. flushUpdates walks every
 * player, sends one ClientboundContainerSetSlotPacket per stored slot and then empties that
 * player's queue. clearPlayer drops a player's whole entry. All three work on one shared instance,
 * and the nested maps are concurrent so queueing and flushing may run on different threads.
 */
package com.meltalia.syncboost;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * 批量同步管理器
 *
 * 按玩家、容器同步 ID 和槽位缓存槽位更新，统一在服务器 tick 结束时发送
 */
public class BatchedSyncManager {

    // 单例模式
    private static final BatchedSyncManager INSTANCE = new BatchedSyncManager();

    /**
     * The only instance is created when the class loads, so every caller shares the same
     * pending-update maps.
     */
    public static BatchedSyncManager getInstance() {
        return INSTANCE;
    }

    private BatchedSyncManager() {
    }

    // 数据结构：_pendingUpdates.get(player)[syncId][slot] = Object[]{revision, itemStack}
    private final ConcurrentHashMap<ServerPlayer, ConcurrentHashMap<Integer, java.util.Map<Integer, Object[]>>> _pendingUpdates =
        new ConcurrentHashMap<>();

    /**
     * 添加槽位更新到待发送队列
     *
     * @param player 目标玩家
     * @param syncId 容器同步 ID
     * @param revision 修订号
     * @param slot 槽位索引
     * @param stack 物品栈
     */
    public void queueSlotUpdate(ServerPlayer player, int syncId, int revision, int slot, ItemStack stack) {
        // A null player is ignored, so nothing is queued under a null key.
        if (player == null) return;

        // 获取或创建该玩家的待更新映射
        ConcurrentHashMap<Integer, java.util.Map<Integer, Object[]>> playerUpdates =
            _pendingUpdates.computeIfAbsent(player, k -> new ConcurrentHashMap<>());

        // 获取或创建该同步 ID 的待更新映射
        java.util.Map<Integer, Object[]> slotMap =
            playerUpdates.computeIfAbsent(syncId, k -> new ConcurrentHashMap<>());

        // 存储更新数据（同一槽位只保留最新一次）
        slotMap.put(slot, new Object[]{revision, stack == null ? ItemStack.EMPTY : stack.copy()});
    }

    /**
     * 发送所有待发送的槽位更新包
     * 以服务器端事件调用（通常为服务器 tick 结束）
     */
    public void flushUpdates() {
        // 获取迭代器
        java.util.Iterator<java.util.Map.Entry<ServerPlayer, ConcurrentHashMap<Integer, java.util.Map<Integer, Object[]>>>>
            playerIter = _pendingUpdates.entrySet().iterator();

        // An explicit iterator is needed so players that are gone can be removed while walking.
        // ConcurrentHashMap iterators are weakly consistent, so a concurrent queueSlotUpdate does
        // not throw here.
        while (playerIter.hasNext()) {
            java.util.Map.Entry<ServerPlayer, ConcurrentHashMap<Integer, java.util.Map<Integer, Object[]>>> playerEntry = playerIter.next();
            ServerPlayer player = playerEntry.getKey();

            // 验证玩家连接状态
            if (player == null || player.connection == null || player.isRemoved()) {
                // Updates queued for a removed or unconnected player are dropped with the entry
                // instead of being sent.
                playerIter.remove();
                continue;
            }

            // 迭代该玩家的所有待更新同步 ID
            ConcurrentHashMap<Integer, java.util.Map<Integer, Object[]>> playerUpdates = playerEntry.getValue();

            // After this loop the player's inner map is cleared but the player key stays, so the
            // next flush finds an empty map for that player until clearPlayer or a disconnect
            // check removes it.
            for (java.util.Map.Entry<Integer, java.util.Map<Integer, Object[]>> syncEntry : playerUpdates.entrySet()) {
                int syncId = syncEntry.getKey();
                java.util.Map<Integer, Object[]> slotMap = syncEntry.getValue();

                // 迭代该同步 ID 的所有槽位
                for (java.util.Map.Entry<Integer, Object[]> slotEntry : slotMap.entrySet()) {
                    int slot = slotEntry.getKey();
                    Object[] revAndStack = slotEntry.getValue();

                    // 提取修订号和物品栈
                    int revision = (Integer) revAndStack[0];
                    // The casts depend on queueSlotUpdate storing index 0 as an Integer revision
                    // and index 1 as a never-null ItemStack.
                    ItemStack stack = (ItemStack) revAndStack[1];

                    try {
                        // 创建并发送网络包
                        net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket packet =
                            new net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket(
                                syncId, revision, slot, stack);

                        // Each stored slot becomes its own packet. A failure on one slot is logged
                        // and the loop goes on to the next slot and player.
                        player.connection.send(packet);
                    } catch (Exception e) {
                        SyncBoostMod.LOGGER.error("[SyncBoost] Error sending slot update: syncId={}, slot={}",
                            syncId, slot, e);
                    }
                }
            }

            // 清空该玩家的待更新队列
            playerUpdates.clear();
        }
    }

    /**
     * 清理与玩家相关的所有待更新
     *
     * @param player 要清理的玩家
     */
    public void clearPlayer(ServerPlayer player) {
        // Removes the player's queue outright, so any updates not yet flushed for them are never
        // sent.
        if (player != null) {
            _pendingUpdates.remove(player);
        }
    }

}
