// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.network.syncher;

/**
 * The handle of one synched value of an entity class: its index in the entity's data and how the
 * value is copied.
 *
 * @param id         index of the value, unique along the class chain of the entity
 * @param serializer how the value is copied to the other side
 * @param <T>        the value type
 */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {

    @Override
    public boolean equals(Object o) {
        return o instanceof EntityDataAccessor<?> other && other.id == this.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "<entity data: " + id + ">";
    }
}
