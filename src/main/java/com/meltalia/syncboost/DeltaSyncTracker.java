/*
 * Remembers a hash for each slot of a tracked container so later calls can report which slot
 * indices changed. getChangedSlots compares current stacks with the stored hashes without writing
 * them, and updateState records the current hashes. Callers therefore compare first and update
 * second. State is keyed by an integer tracker ID and lives until removeContainer. hashSlot is
 * also public and gives a cheap per-stack value built from item registry ID, count and the
 * identity of the component map.
 */
package com.meltalia.syncboost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/**
 * 增量同步跟踪器
 *
 * 只发送改变的槽位，而不是整个容器
 *
 * 内容：
 * - 内嵌 ContainerState 静态类
 * - O(1) 槽位哈希计算
 * - 数组大小验证
 */
public class DeltaSyncTracker {

    // 单例模式
    private static final DeltaSyncTracker INSTANCE = new DeltaSyncTracker();

    public static DeltaSyncTracker getInstance() {
        return INSTANCE;
    }

    private DeltaSyncTracker() {
    }

    /**
     * 容器状态类
     * 跟踪每个槽位的内容哈希值
     */
    public static class ContainerState {
        /**
         * One entry per slot index holding the int from hashSlot widened to long. A fresh array is
         * all zeros, which equals the hash of an empty stack.
         */
        private long[] slotHashes;
        /**
         * Counts updateState calls for this container, starting from 0.
         */
        private int revision;

        /**
         * The array gets at least 16 entries. A 5-slot container still gets 16, and the extra
         * entries stay zero.
         */
        public ContainerState(int size) {
            // 确保最小大小防止越界
            slotHashes = new long[Math.max(size, 16)];
            revision = 0;
        }

        /**
         * 确保容器大小适合当前槽位数
         */
        public void ensureCapacity(int size) {
            // Grows only, to exactly the requested size, and keeps old hashes in place. New tail
            // entries start at zero, meaning "empty".
            if (slotHashes.length < size) {
                long[] newArr = new long[size];
                System.arraycopy(slotHashes, 0, newArr, 0, slotHashes.length);
                slotHashes = newArr;
            }
        }

        public long[] getSlotHashes() {
            return slotHashes;
        }

        public int getRevision() {
            return revision;
        }

        public void incrementRevision() {
            revision++;
        }
    }

    // 使用 ConcurrentHashMap 保证并发安全
    private final ConcurrentHashMap<Integer, ContainerState> _tracking = new ConcurrentHashMap<>();

    /**
     * 获取容器中改变的槽位列表
     * 优化：O(1) 比较哈希而不逐字节比较物品栈
     *
     * @param trackerId 容器状态跟踪 ID
     * @param currentStacks 当前物品栈列表
     * @return 改变的槽位索引列表
     */
    public List<Integer> getChangedSlots(int trackerId, List<ItemStack> currentStacks) {
        // Slot indices are added in ascending order because the loop below runs from 0 upward.
        List<Integer> changed = new ArrayList<>();

        // 验证输入
        if (currentStacks == null || currentStacks.isEmpty()) {
            // An empty or null list reports no changes and creates no tracking state.
            return changed;
        }

        // 初始化如果首次
        ContainerState state = _tracking.computeIfAbsent(trackerId,
            k -> new ContainerState(currentStacks.size()));

        // 确保追踪数组足够大
        state.ensureCapacity(currentStacks.size());

        long[] hashes = state.getSlotHashes();

        // 只遍历物品栈的范围
        for (int i = 0; i < currentStacks.size(); i++) {
            // Only indices below the current list size are compared. Stored hashes past that size
            // are ignored.
            long currentHash = hashSlot(currentStacks.get(i));

            // 快速 O(1) 哈希比较
            if (hashes[i] != currentHash) {
                changed.add(i);
            }
        }

        // Example: on a fresh tracker, a slot with 2 of item ID 5 and an empty component map
        // hashes to 4867, which is not 0, so it is reported. An empty slot hashes to 0 and is not
        // reported.
        return changed;
    }

    /**
     * 更新容器状态跟踪
     * @param trackerId 容器状态跟踪 ID
     * @param currentStacks 当前物品栈列表
     */
    public void updateState(int trackerId, List<ItemStack> currentStacks) {
        // Like getChangedSlots, empty or null input leaves the state untouched.
        if (currentStacks == null || currentStacks.isEmpty()) {
            return;
        }

        ContainerState state = _tracking.computeIfAbsent(trackerId,
            k -> new ContainerState(currentStacks.size()));

        // 确保容量匹配
        state.ensureCapacity(currentStacks.size());

        long[] hashes = state.getSlotHashes();

        for (int i = 0; i < currentStacks.size(); i++) {
            // Overwrites the stored hash for each current index. Entries beyond the list length
            // keep their earlier values.
            hashes[i] = hashSlot(currentStacks.get(i));
        }

        // Increments once per recorded snapshot, however many slots actually changed.
        state.incrementRevision();
    }

    /**
     * 移除容器跟踪
     * @param trackerId 容器状态跟踪 ID
     */
    public void removeContainer(int trackerId) {
        // Any later call with this ID starts again from an all-zero array.
        _tracking.remove(trackerId);
    }

    /**
     * 计算物品栈哈希（O(1) 快速哈希）
     *
     * 使用物品 ID + 数量 + 组件指纹生成快速哈希
     * 组件指纹取自组件映射实例的 System.identityHashCode
     *
     * @param stack 物品栈
     * @return 哈希值
     */
    public int hashSlot(ItemStack stack) {
        // Empty and null stacks both map to 0, the same value a new ContainerState holds, so empty
        // slots never count as changed on first comparison.
        if (stack == null || stack.isEmpty()) {
            return 0;
        }

        // O(1) 快速哈希生成 - 无需遍历附魔等子属性

        // 快速哈希 = 物品 ID + 数量 + 组件指纹
        int itemId = BuiltInRegistries.ITEM.getId(stack.getItem());
        // Count is mixed in, so a change in stack size alone changes the hash.
        int count = stack.getCount();

        // 通过 System.identityHashCode 区分组件映射实例（不比较组件内容）
        int componentHash = 0;
        try {
            DataComponentMap components = stack.getComponents();
            if (components != null && !components.isEmpty()) {
                // Uses the identity of the map instance, not its contents. Two stacks with equal
                // components held in different map instances get different values.
                componentHash = System.identityHashCode(components);
            }
        } catch (Exception e) {
            // 如果获取组件失败，仅用物品 ID 和数量
            SyncBoostMod.LOGGER.debug("[SyncBoost] Failed to hash components for item {}", itemId, e);
        }

        // 组合哈希（使用质数来分散）
        int hash = itemId;
        hash = 31 * hash + count;
        // Example: item ID 5, count 2, componentHash 0 gives 31*5+2 = 157, then 31*157+0 = 4867.
        // The int arithmetic may overflow and wrap, which Java allows silently.
        hash = 31 * hash + componentHash;

        return hash;
    }
}
