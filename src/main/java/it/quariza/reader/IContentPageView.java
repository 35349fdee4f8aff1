package it.quariza.reader;

/**
 * A page that can be zoomed between a minimum and a maximum scale.
 */
public interface IContentPageView {
    boolean canZoom();
    float getMinScale();
    float getMaxScale();
    float getScale();
    void setAllowParentInterceptOnEdge(boolean allow);
    void setMaxScale(float maxScale);
}
