package view.compat;

import platform.SpacerViewBase;

/**
 * Adds nothing to SpacerViewBase; the int goes straight to its constructor.
 */
public final class FixedSpacerViewAlt extends SpacerViewBase {
    public FixedSpacerViewAlt(int size) {
        super(size);
    }
}
