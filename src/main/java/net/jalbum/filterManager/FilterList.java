package net.jalbum.filterManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The filters of one album object: those applied before and those applied after scaling. A bean,
 * stored with XMLEncoder in the object's .info file.
 */
public class FilterList {

    private List<JAlbumImageFilter> prescaleFilters = new ArrayList<JAlbumImageFilter>();
    private List<JAlbumImageFilter> postscaleFilters = new ArrayList<JAlbumImageFilter>();

    public List<JAlbumImageFilter> getPrescaleFilters() {
        return prescaleFilters;
    }

    public void setPrescaleFilters(List<JAlbumImageFilter> prescaleFilters) {
        this.prescaleFilters = prescaleFilters;
    }

    public List<JAlbumImageFilter> getPostscaleFilters() {
        return postscaleFilters;
    }

    public void setPostscaleFilters(List<JAlbumImageFilter> postscaleFilters) {
        this.postscaleFilters = postscaleFilters;
    }
}
