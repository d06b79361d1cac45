// Stand-in for the Paper server's API: a set of materials, here the logs.
package org.bukkit;

public interface Tag<T> {
    Tag<Material> LOGS = material -> material.name().endsWith("_LOG");

    boolean isTagged(T item);
}
