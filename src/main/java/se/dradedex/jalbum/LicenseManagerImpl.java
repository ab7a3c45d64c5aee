/*
 * Decides license validity from stored user preferences and the sign-in state, and derives a
 * product key by hashing the user name with a fixed suffix.
 */
package se.dradedex.jalbum;

import java.util.Date;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import se.dradedex.util.DigestUtil;

public class LicenseManagerImpl implements LicenseManager {
    protected final JAlbumContext context;
    protected Preferences preferences = Preferences.userNodeForPackage(SignInManager.class);
    public static final String JALBUM_SUPPORTER = "jAlbumSupporter";

    LicenseManagerImpl(JAlbumContext context) {
        this.context = context;
    }

    /**
     * A stored validLicense flag decides when it is present; otherwise the stored accountExpires
     * time must lie in the future. Either way the user must be signed in, unless there is no
     * frame. A failed preferences read yields the empty string.
     */
    public String getLicenseCode() {
        boolean ok = false;
        try {
            if(keyExists("validLicense")) {
                ok = (getWindow() == null || SignInManager.getInstance().isSignedIn()) &&
                        preferences.getBoolean("validLicense", false);
            }
            else {
                // A missing accountExpires reads as 0, a time long past, so the license counts as
                // expired.
                Date accountExpires = new Date(preferences.getLong("accountExpires", 0));
                if ((getWindow() == null || SignInManager.getInstance().isSignedIn()) &&
                        new Date().before(accountExpires)) {
                    ok = true;
                }
            }
        } catch (BackingStoreException ex) {
        }
        return ok ? DigestUtil.md5(
                        SignInManager.getInstance().getUserName() +
                        "<LICENSE_SALT>") : "";
    }

    /**
     * Scans the node's key names, since getBoolean alone can't tell a stored false from an absent
     * key.
     */
    private boolean keyExists(String key) throws BackingStoreException {
        for(String k : preferences.keys()) {
            if(k.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True exactly when getLicenseCode returns a non-empty key.
     */
    public boolean isLicenseValid() {
        return getLicenseCode().length() > 0;
    }

    public boolean isOldDonor() {
        return preferences.getBoolean(JALBUM_SUPPORTER, false);
    }

    protected JAlbumFrame getWindow() {
        return context.getFrame();
    }
}
