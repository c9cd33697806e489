package com.meltalia.syncboost.mixin;

import com.meltalia.syncboost.DeltaSyncTracker;
import com.meltalia.syncboost.SyncBoostMod;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 漏斗快速过滤 Mixin
 *
 * 内容：
 * - 异常处理，异常时回退到原版
 * - ConcurrentHashMap 用于线程安全
 * - 缓存清理机制防止内存泄漏
 *
 */
@Mixin(value = HopperBlockEntity.class, priority = 900)
public abstract class HopperBlockEntityMixin {

    // 内存防护：限制缓存大小防止内存泄漏
    private static final int MAX_MAP_SIZE = 4_096;

    // 跳过冷却：如果漏斗最近刚运行过（2 ticks 内），跳过
    private static final int SKIP_TICKS = 2;

    // 从原版 Hopper 获取冷却字段
    @Shadow private int cooldownTime;

    // 追踪每个漏斗的最后运行 tick (key: world + pos)
    // 使用 ConcurrentHashMap 保证线程安全
    @Unique private static final Map<Long, Long> _lastTransferTick = new ConcurrentHashMap<>();

    // 上游容器库存哈希缓存 (key: world + pos)
    @Unique private static final Map<Long, Integer> _lastInputHash = new ConcurrentHashMap<>();

    /**
     * HopperBlockEntity 的服务器 tick 方法（静态）
     *
     * 如果漏斗为空且上游容器内容在跳过间隔内没有变化，取消本次 tick
     *
     * @param level 世界
     * @param pos 漏斗方块位置
     * @param state 方块状态
     * @param blockEntity 漏斗方块实体实例
     * @param ci Minecraft 的回调信息
     */
    @Inject(method = "pushItemsTick", at = @At("HEAD"), cancellable = true)
    private static void syncboost$onServerTick(Level level, BlockPos pos, BlockState state, HopperBlockEntity blockEntity, CallbackInfo ci) {
        // 异常处理 - 确保异常时回退到原版
        try {
            // 验证输入
            if (level == null || level.isClientSide() || blockEntity == null || pos == null) return;

            // 如果 cooldownTime > 0 说明有物品在传输
            int cooldown = ((HopperBlockEntityMixin) (Object) blockEntity).cooldownTime;
            // A hopper still cooling down always runs the original tick untouched.
            if (cooldown > 0) {
                return; // 有物品正在传输，让原逻辑执行
            }

            // === 上游容器检查 ===

        // 获取上方的容器
        net.minecraft.world.level.block.entity.BlockEntity above = level.getBlockEntity(pos.above());
        // Only a block entity directly above that is a Container enables skipping. Any other
        // source leaves the original tick unchanged.
        if (!(above instanceof Container inv)) return;

            // === 如果漏斗有物品，让原版逻辑处理推送，不要干预 ===
            if (!blockEntity.isEmpty()) return;

        // === 跳过冷却检查（2 ticks 内刚运行过） ===
        long key = worldKey(level, pos);
        long currentTime = level.getGameTime();
        Long lastTick = _lastTransferTick.get(key);

        // 如果在跳过间隙内（2 ticks 内）
        if (lastTick != null && (currentTime - lastTick) < SKIP_TICKS) {
            // === 输入变化检查（仅在跳过冷却时生效） ===
            // 计算上游容器库存哈希
            int currentInputHash = syncboost$computeInventoryHash(inv);
            Integer lastHash = _lastInputHash.get(key);

            // 如果输入未变，取消整个 tick 逻辑
            if (lastHash != null && lastHash == currentInputHash) {
                ci.cancel();
                return;
            }
        }

        // === 更新缓存 ===
        // 记录当前 tick
        _lastTransferTick.put(key, currentTime);
        // 更新输入哈希缓存（上游容器哈希）
        _lastInputHash.put(key, syncboost$computeInventoryHash(inv));

            // === 内存清理 ===
            // 定期清理过多的缓存（防止内存泄漏）
            syncboost$cleanupOldEntries();

        } catch (Exception e) {
            // 异常时记录日志但不取消，回退到原版
            SyncBoostMod.LOGGER.error(
                "[SyncBoost] Error in HopperBlockEntity pushItemsTick mixin at {}, falling back to vanilla", pos, e
            );
            // 异常发生时不调用 ci.cancel()，让原版逻辑执行
        }
    }

    /**
     * 计算 world + pos 的 key
     *
     * 将维度 ID 的 hashCode 移到高位后与完整的方块位置编码异或
     */
    @Unique
    private static long worldKey(Level level, BlockPos pos) {
        // The dimension id's hash fills the upper 32 bits and is XORed with the packed position,
        // so keys from different dimensions or positions can coincide.
        int dim = level.dimension().location().hashCode();
        return ((long) dim << 32) ^ pos.asLong();
    }

    /**
     * 计算容器库存哈希，用于快速检测变化
     *
     * 使用共享的 DeltaSyncTracker 获得一致的哈希值
     *
     * @param inv 容器库存
     * @return 库存哈希值
     */
    @Unique
    private static int syncboost$computeInventoryHash(Container inv) {
        int hash = 1;
        int size = inv.getContainerSize();
        for (int i = 0; i < size; i++) {
            ItemStack stack = inv.getItem(i);
            // The combined value depends on slot order and on hashSlot. It therefore shares
            // hashSlot's component-identity limits and its collisions.
            hash = 31 * hash + DeltaSyncTracker.getInstance().hashSlot(stack);
        }
        return hash;
    }

    /**
     * 清理过多的缓存条目以防止内存泄漏
     *
     * 利用 ConcurrentHashMap 的线程安全特性进行无锁检查
     * 检查大小超过最大值时清理两个映射
     */
    @Unique
    private static void syncboost$cleanupOldEntries() {
        // 检查是否需要清理（无锁 - ConcurrentHashMap 是线程安全的）
        if (_lastTransferTick.size() > MAX_MAP_SIZE) {
            // 清理两个映射
            _lastTransferTick.clear();
            _lastInputHash.clear();
            SyncBoostMod.LOGGER.debug(
                "[SyncBoost] Hopper tracking maps cleared (exceeded {} entries)", MAX_MAP_SIZE
            );
        }
    }
}
