/*
 * Story stages in declaration order; `next` and `atLeast` follow that order, so reordering
 * constants changes both.
 */
package me.c356.wearemonsterpets.story;

/** The ordered story arc. */
public enum Stage {
    INTRO,
    SIGNALS,
    TRACKS,
    NIGHT_PASS,
    HOUSE,
    FOOD_LOSS,
    FIRST_FEED,
    MILL,
    TOWER,
    TEMPLE,
    ESCORT,
    FINALE,
    COMPLETED;      // terminal

    public Stage next() {
        return this == COMPLETED ? COMPLETED : values()[ordinal() + 1];
    }

    public boolean atLeast(Stage other) {
        return ordinal() >= other.ordinal();
    }
}
