package se.dradedex.jalbum;

/**
 * The colour label of an album object, stored by name in .info files and as the XMP label.
 */
public enum Flag {
    NoFlag, Red, Yellow, Green, Blue, Purple
}
