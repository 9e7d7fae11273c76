// Stand-in of the host API (Minecraft): a client particle.
package net.minecraft.client.particle;

public abstract class Particle {
}
