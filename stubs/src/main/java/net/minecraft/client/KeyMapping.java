// Stand-in for Minecraft's net.minecraft.client.KeyMapping: a key binding and whether it is held.
package net.minecraft.client;

public final class KeyMapping {
    private boolean down;

    public boolean isDown() {
        return down;
    }

    /** Host: presses or releases the key. */
    public void setDown(boolean down) {
        this.down = down;
    }
}
