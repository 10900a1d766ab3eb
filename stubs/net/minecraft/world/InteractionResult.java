// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world;

/**
 * The outcome of a use or interaction. SUCCESS and CONSUME end the action; PASS lets the next
 * handler try; TRY_WITH_EMPTY_HAND (from a block's item use) asks for the empty-hand use next;
 * FAIL stops without acting.
 */
public enum InteractionResult {
    SUCCESS, SUCCESS_SERVER, CONSUME, FAIL, PASS, TRY_WITH_EMPTY_HAND;

    /** Whether the action happened (SUCCESS, SUCCESS_SERVER, CONSUME). */
    public boolean consumesAction() {
        return this == SUCCESS || this == SUCCESS_SERVER || this == CONSUME;
    }
}
