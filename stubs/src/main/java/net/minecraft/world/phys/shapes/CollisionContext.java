// Stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext: who asks for a shape (the host never cares).
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {
    };

    static CollisionContext empty() {
        return EMPTY;
    }
}
