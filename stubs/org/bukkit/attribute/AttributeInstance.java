// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A base value and its modifiers: base + additions, times (1 + scalar sum), times each (1 + multiplier). */
public class AttributeInstance {
    private final Attribute attribute;
    private final double defaultValue;
    private double base;
    private final List<AttributeModifier> modifiers = new ArrayList<>();

    public AttributeInstance(Attribute attribute, double defaultValue) { this.attribute = attribute; this.defaultValue = defaultValue; this.base = defaultValue; }

    public Attribute getAttribute() { return attribute; }
    public double getBaseValue() { return base; }
    public void setBaseValue(double v) { base = v; }
    public Collection<AttributeModifier> getModifiers() { return new ArrayList<>(modifiers); }

    public void addModifier(AttributeModifier m) {
        for (AttributeModifier o : modifiers)
            if (o.getUniqueId().equals(m.getUniqueId())) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        modifiers.add(m);
    }

    public void removeModifier(AttributeModifier m) { modifiers.removeIf(o -> o.getUniqueId().equals(m.getUniqueId())); }

    /**
     * The result is not clamped here, unlike Bukkit, whose attributes keep their values within
     * each attribute's allowed range.
     */
    public double getValue() {
        double v = base;
        for (AttributeModifier m : modifiers) if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER) v += m.getAmount();
        double scaled = v;
        for (AttributeModifier m : modifiers) if (m.getOperation() == AttributeModifier.Operation.ADD_SCALAR) scaled += v * m.getAmount();
        for (AttributeModifier m : modifiers) if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1) scaled *= 1 + m.getAmount();
        return scaled;
    }
}
