// Stand-in of the host API (Minecraft): the client's own player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    /** connection: the client's end of the connection; null until connected. */
    public ClientPacketListener f_108617_;

    public LocalPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }
}
