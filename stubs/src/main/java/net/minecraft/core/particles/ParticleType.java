// Stand-in for Minecraft's net.minecraft.core.particles.ParticleType: a named kind of particle.
package net.minecraft.core.particles;

public record ParticleType<T extends ParticleOptions>(String name) {
}
