// Stand-in for AndroidAutoSize's settings: design width, font-scale choice and the listener.
package me.jessyan.autosize;

public class AutoSizeConfig {
    /** Width of the design in dp: every screen is laid out as if it were this wide. */
    static final int DESIGN_WIDTH_DP = 360;
    private static final AutoSizeConfig INSTANCE = new AutoSizeConfig();
    boolean excludeFontScale;
    onAdaptListener listener;

    public static AutoSizeConfig getInstance() {
        return INSTANCE;
    }

    /** True: sp ignores the system font scale (scaledDensity == density). */
    public AutoSizeConfig setExcludeFontScale(boolean exclude) {
        excludeFontScale = exclude;
        return this;
    }

    public AutoSizeConfig setOnAdaptListener(onAdaptListener l) {
        listener = l;
        return this;
    }
}
