/*
 * Runs an image through one of the two filter lists of the current FilterList, feeding each
 * filter's output to the next. An empty list, or the default empty FilterList, returns the input
 * image unchanged.
 */
package net.jalbum.filterManager;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Runs the filters of a FilterList over an image, in list order.
 */
public class FilterRenderer {

    private FilterList filterList = new FilterList();

    /**
     * The renderer keeps this list itself, so later changes to its filter lists take effect on the
     * next apply.
     */
    public void setFilterList(FilterList filterList) {
        this.filterList = filterList;
    }

    public BufferedImage applyPrescaleFilters(BufferedImage image) {
        return apply(filterList.getPrescaleFilters(), image);
    }

    public BufferedImage applyPostscaleFilters(BufferedImage image) {
        return apply(filterList.getPostscaleFilters(), image);
    }

    private static BufferedImage apply(List<JAlbumImageFilter> filters, BufferedImage image) {
        for (JAlbumImageFilter filter : filters) {
            image = filter.filter(image);
        }
        return image;
    }
}
