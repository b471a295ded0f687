package ie.velvinor.delphinus.activity;

/**
 * Marks the screens from which the pan-pan (emergency call) panel can be opened.
 */
public interface IPanPanModeView {
}
