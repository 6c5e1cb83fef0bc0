// Stand-in for the Bukkit API: the entity types config.yml and the tests use.
package org.bukkit.entity;

public enum EntityType {
    ITEM(false), PIG(false), ZOMBIE(true), CREEPER(true), WITHER(true);

    public final boolean hostile;

    EntityType(boolean hostile) {
        this.hostile = hostile;
    }
}
