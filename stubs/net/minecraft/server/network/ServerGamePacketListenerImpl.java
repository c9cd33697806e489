// Stand-in for Minecraft's ServerGamePacketListenerImpl: keeps the packets sent to the player, in
// order, as the client would receive them.
package net.minecraft.server.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;

public class ServerGamePacketListenerImpl {
    public final List<ClientboundContainerSetSlotPacket> received = new CopyOnWriteArrayList<>();

    public void send(ClientboundContainerSetSlotPacket packet) {
        received.add(packet);
    }
}
