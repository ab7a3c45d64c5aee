package se.dradedex.jalbum;

public interface LicenseManager {

    /**
     * Returns the Md5 hash of the concatenation of the license owner's user name and a shared secret.
     * If the user is not signed in or does not have a valid (not expired) license, the empty string is returned.
     * @return (Valid) product key or the empty string if the user does not have (or is not signed in and thus does not
     * present) a valid license.
     */
    public String getLicenseCode();

    /**
     * In LicenseManagerImpl, this is true exactly when getLicenseCode() is non-empty.
     */
    public boolean isLicenseValid();

    public boolean isOldDonor();
}
