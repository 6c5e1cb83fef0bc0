// Stand-in for the Bukkit API: an entity in a world.
package org.bukkit.entity;

import org.bukkit.World;

public class Entity {
    private final World world;
    private final EntityType type;

    public Entity(World world, EntityType type) {
        this.world = world;
        this.type = type;
        world.entities.add(this);
    }

    public void remove() {
        world.entities.remove(this);
    }

    public EntityType getType() {
        return type;
    }
}
