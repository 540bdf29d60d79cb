// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SignBlockEntity: sign text and its wax.
package net.minecraft.world.level.block.entity;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();
    private boolean waxed;

    /**
     * Returns nothing, unlike Minecraft's, which returns a boolean.
     */
    public void setText(SignText text, boolean front) {
        if (front) frontText = text;
        else backText = text;
    }

    public void setWaxed(boolean waxed) {
        this.waxed = waxed;
    }
}
