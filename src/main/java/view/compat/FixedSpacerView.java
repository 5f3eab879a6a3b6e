package view.compat;

import platform.SpacerViewBase;

/**
 * Adds nothing to SpacerViewBase; the int goes straight to its constructor.
 */
public final class FixedSpacerView extends SpacerViewBase {
    public FixedSpacerView(int size) {
        super(size);
    }
}
