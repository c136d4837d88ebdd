// Stand-in for Tetra 6's FeatureFlag: optional features a schematic can depend on.
package se.mickelus.tetra;

public enum FeatureFlag {
    experimental;

    public boolean enabled;
}
