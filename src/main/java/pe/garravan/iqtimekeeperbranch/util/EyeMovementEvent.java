/*
 * Immutable event that carries a single movement type code.
 */
package pe.garravan.iqtimekeeperbranch.util;

public class EyeMovementEvent {

    public final int movementType;

    public EyeMovementEvent(int movementType) {

        this.movementType = movementType;
    }
}
