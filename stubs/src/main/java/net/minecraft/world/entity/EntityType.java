// Stand-in of the host API (Minecraft): an entity type (its box size), registered by id.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /** PLAYER. */
    public static final EntityType<net.minecraft.world.entity.player.Player> f_20532_ =
            BuiltInRegistries.f_256780_.register(new ResourceLocation("minecraft", "player"), new EntityType<>(0.6F, 1.8F));

    /** Makes a new entity of a type in a level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final float width, height;

    /** A type that cannot be created by id (as players). */
    public EntityType(float width, float height) { this(null, width, height); }

    public EntityType(EntityFactory<T> factory, float width, float height) {
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    /** create: a new entity of this type (not yet added to the level), or null when the type has no factory. */
    public T m_20615_(Level level) { return factory == null ? null : factory.create(this, level); }

    public float width() { return width; }
    public float height() { return height; }

    /** getKey. */
    public static ResourceLocation m_20613_(EntityType<?> type) { return BuiltInRegistries.f_256780_.m_7981_(type); }

    /** toShortString: the path of the type's id. */
    public String m_147048_() {
        ResourceLocation key = m_20613_(this);
        return key == null ? "unregistered" : key.m_135815_();
    }

    /** byString: the registered type with that id, if any. */
    public static Optional<EntityType<?>> m_20632_(String id) {
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        return rl == null ? Optional.empty() : Optional.ofNullable(BuiltInRegistries.f_256780_.m_7745_(rl));
    }

    @Override public String toString() { return "EntityType{" + m_20613_(this) + "}"; }
}
