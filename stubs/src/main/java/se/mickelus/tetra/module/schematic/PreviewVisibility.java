// Stand-in for Tetra 6's PreviewVisibility: whether a schematic shows before it can be used.
package se.mickelus.tetra.module.schematic;

public enum PreviewVisibility {
    always,
    never
}
