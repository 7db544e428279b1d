// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.entity;

public class TextDisplay extends Display {
    public void setText(String t) { text = t; }
    public String getText() { return text; }
    public void setSeeThrough(boolean b) { seeThrough = b; }
    private String text;
    private boolean seeThrough;
    { setGravity(false); }
}
