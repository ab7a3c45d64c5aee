/*
 * Loads the PAD document that describes the vendor site and serves site URLs and settings from it.
 * update reads the PAD from system/pad.xml under the program directory if that file exists, and
 * otherwise from the remote address with runtime details in the query string. It keeps the
 * Program_Version content as the client version and parses the JalbumExtension_Data content into a
 * static Properties table, which every getter reads. getInstance builds the single instance and
 * keeps any failure in lastException, while getTrueInstance passes failures to the caller and
 * retries whenever no table is loaded. Because the table is static, the static getters work before
 * any instance exists and return their defaults until then.
 */
package se.dradedex.jalbum;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Properties;

import se.dradedex.tags.AttributeTokenizer;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.util.IO;

/**
 * Accesses contents of the vendor web site.
 */
public class JAlbumSite
{
    /**
     * Holds the shared instance; it is set lazily by getInstance or getTrueInstance and is never
     * cleared.
     */
    private static JAlbumSite theInstance;
    
    /**
     * The default url for pad
     */
    private static final String PAD_URL = "http://photo-portal.example/pad.xml";
    
    /**
     * The content of the pad file
     */
    private String padContent;
    
    /**
     * The client version in the pad file
     */
    private String clientVersion;
    
    /**
     * The Properties object
     */
    private static Properties properties;
    
    /**
     * The last exception that happened during instance creation
     */
    private Exception lastException;
    
    /**
     * 5 seconds connect and read timeout when accessing the site
     */
    private static final int CONNECT_TIMEOUT = 5000;

    /**
     * Returns true if the site properties have been loaded
     */
    public boolean isAvailable()
    {
        // Since the table is static, this turns true once any update completes, even one run by an
        // earlier instance.
        return properties != null;
    }
    
    /**
     * Returns the last exception during instance creation
     */
    public Exception getLastException()
    {
        return lastException;
    }
    
    /**
     * Reads the PAD, from a local file if present, otherwise from the site
     * @throws se.dradedex.tags.ElementException
     * @throws java.io.IOException
     */
    public void update() throws ElementException, IOException
    {
        // The padUrl system property, when set, replaces the built-in base address for the remote
        // PAD.
        String url = System.getProperty("padUrl", PAD_URL);
        URL padUrl;
        File padFile = new File(Config.getConfig().progDir, "/system/pad.xml");
        // A local PAD file takes priority over the site and is read with no query parameters.
        if (padFile.exists())
        {
            padUrl = padFile.toURL();
            System.out.println("JAlbumSite: Using PAD from " + padUrl);
        }
        else
        {
            // The Java version, internal program version and OS name are each URL-encoded and
            // appended, so the server receives them on every remote fetch.
            padUrl = new URL(url + 
                "?java.version=" + IO.urlEncode(System.getProperty("java.version")) +
                "&jalbum.version=" + IO.urlEncode(AlbumBean.getInternalVersion()) +
                "&os.name=" + IO.urlEncode(System.getProperty("os.name")));
        }

        URLConnection urlConnection = padUrl.openConnection();
        // Both timeouts are 5000 ms, so a silent site ends the read with an exception instead of
        // blocking the caller.
        urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
        urlConnection.setReadTimeout(CONNECT_TIMEOUT);
        BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
        padContent = IO.readAll(in);
        Element programVersion = Elements.getElementByName("Program_Version", padContent, false);
        // A PAD with no version aborts here after padContent is replaced but before the table is
        // touched, so any earlier table survives.
        if (programVersion == null)
        {
            throw new IOException(Msg.get("ui.cannotFindVersionInformationError") + " " + padUrl);
        }
        clientVersion = programVersion.getContent();
        Element extensionData = Elements.getElementByName("JalbumExtension_Data", padContent, false);
        // A PAD without extension data still yields an empty, non-null table, so isAvailable
        // becomes true and every getter falls back to its default or null.
        if (extensionData == null)
        {
            properties = new Properties();
        }
        else
        {
            properties = AttributeTokenizer.getProperties(extensionData.getContent());
        }
    }
    
    /**
     * Returns the client version as reported in the PAD
     */
    public String getClientVersion()
    {
        return clientVersion;
    }
    
    public String getSkinInfoUrl()
    {
        return getProperty("skinInfoUrl");
    }
    
    public String getSkinLikesUrl()
    {
        return getProperty("skinLikesUrl", "http://photo-portal.example/integration/like-skin");
    }
    
    public String getMyJAlbumActivationUrl()
    {
        return getProperty("myJAlbumActivationUrl");
    }
    
    public String getMyJAlbumAltActivationUrl()
    {
        return getProperty("myJAlbumAltActivationUrl");
    }
    
    public String getMyJAlbumInfoUrl()
    {
        return getProperty("myJAlbumInfoUrl");
    }
    
    public String getMyJAlbumQuotaUrl()
    {
        return getProperty("myJAlbumQuotaUrl");
    }
    
    public String getMyJAlbumPasswordProtectUrl(String hostName)
    {
        String path = getProperty("myJAlbumPasswordProtectPath");
        if (path == null) return null;
        return IO.combinePaths("http://" + hostName, path);
    }

    public String getMyJAlbumUpgradeUrl()
    {
        // The fallback chains to the info URL, so the result can still be null if neither key is
        // present.
        return getProperty("myJAlbumUpgradeUrl", getMyJAlbumInfoUrl());
    }

    public String getJAlbumLicenseUrl()
    {
        // Falls back to the upgrade URL, which in turn falls back to the info URL.
        return getProperty("jAlbumLicenseUrl", getMyJAlbumUpgradeUrl());
    }

    public int getMyJAlbumFileClusterSize()
    {
        // Defaults to 8192; a non-numeric value in the PAD makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(getProperty("myJAlbumFileClusterSize", "8192"));
    }
    
    public String getAddAlbumUrl()
    {
        return getProperty("addAlbumUrl");
    }

    public String getUpdateAlbumUrl()
    {
        return getProperty("updateAlbumUrl");
    }

    public String getAddAlbumInfoUrl()
    {
        return getProperty("addAlbumInfoUrl");
    }
    
    public String getCommunityUrl()
    {
        return getProperty("communityUrl");
    }
    
    public String getSupportingUrl()
    {
        return getProperty("supportingUrl", "http://photo-portal.example/support");
    }
    
    public String getHelpUrl()
    {
        return getProperty("helpUrl", "http://photo-portal.example/help");
    }
    
    public String getAboutUsUrl()
    {
        return getProperty("aboutUsUrl", "http://photo-portal.example/about");
    }
    
    public String getUpgradeUrl()
    {
        return getProperty("upgradeUrl", "http://photo-portal.example/software/download");
    }
    
    public String getSkinUrl(String skin)
    {
        String res = getProperty("skinUrl", "http://photo-portal.example/skins/skin/");
        // The skin name is URL-encoded before being appended, so names with spaces or symbols
        // still form a valid path segment.
        return IO.combinePaths(res, IO.urlEncode(skin));
    }
    
    public String getWidgetsUrl()
    {
        return getProperty("widgetsUrl", "http://photo-portal.example/widgets");
    }
    
    /**
     * Static, so callers can use it without an instance; before any update it returns the default.
     */
    public static String getGeneratorUrl()
    {
        return getProperty("generatorUrl", "http://photo-portal.example");
    }
    
    public String getHomeUrl()
    {
        return getProperty("homeUrl", "http://photo-portal.example");
    }
    
    public String getDefaultWidgets()
    {
        return getProperty("defaultWidgets", "");
    }
    
    public String getSignupUrl()
    {
        return getProperty("signupUrl", "http://photo-portal.example/signup");
    }
    
    public String getVerifyCidUrl()
    {
        return getProperty("verifyCidUrl", "http://photo-portal.example/integration/verify-cid");
    }
    
    public String getProtectedPathsUrl()
    {
        return getProperty("protectedPathsUrl");
    }
    
    public String getForgotPasswordUrl()
    {
        return getProperty("forgotPasswordUrl", "http://photo-portal.example/forgot-password");
    }
    
    public String getWhySignInUrl()
    {
        return getProperty("whySignInUrl", "http://photo-portal.example/signup");
    }
    
    public String getPublishLandingUrl()
    {
        return getProperty("publishLandingUrl", "http://photo-portal.example/published/album");
    }

    public String getPublishedExternalAlbumUrl()
    {
        return getProperty("publishedExternalAlbumUrl");
    }
    
    public String getUploaderCodeUrl()
    {
        return getProperty("uploaderCodeUrl");
    }
    
    public String getOnStartCodeUrl()
    {
        return getProperty("onStartCodeUrl");
    }
    
    public String getOnStartCodeClassName()
    {
        return getProperty("onStartCodeClassName");
    }
    
    public static String getPromotion()
    {
        String p = getProperty("promotion", "");
        try
        {
            // With a default of "" the value is never null here, so an unset promotion comes back
            // as an empty string. The PAD value is URL-decoded as UTF-8.
            return p != null ? URLDecoder.decode(p, "UTF-8") : null;
        }
        catch (UnsupportedEncodingException ex)
        {
            // Every JVM supports UTF-8, so this only wraps the checked exception that the decode
            // signature demands.
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Returns the default in two cases: when no table is loaded and when the key is absent from
     * it.
     */
    private static String getProperty(String property, String defaultValue)
    {
        if (properties == null)
        {
            return defaultValue;
        }
        String value = properties.getProperty(property);
        return value != null ? value : defaultValue;
    }
    
    /**
     * Returns null both when no table is loaded and when the key is absent, so callers must check
     * for null.
     */
    private String getProperty(String property)
    {
        if (properties == null)
        {
            return null;
        }
        return properties.getProperty(property);
    }
    
    private Properties getProperties()
    {
        return properties;
    }
    
    /**
     * Never throws: a failed update leaves the instance usable, with lastException set and the
     * getters on defaults or null.
     */
    private JAlbumSite()
    {
        try
        {
            update();
        }
        catch (Exception ex)
        {
            lastException = ex;
        }
    }

    /**
     * The flag is ignored and only gives this constructor a distinct signature, which lets
     * update's exceptions reach the caller.
     */
    private JAlbumSite(boolean isTrue) throws ElementException, IOException
    {
        update();
    }
    
    /**
     * Returns the singleton instance of JAlbumSite.
     * If an exception occurs, the getProperties. method will return null,
     * which may cause a null pointer exception later on if no external
     * URLs are specified in the JAlbumExtension_Data element.
     */
    public static JAlbumSite getInstance()
    {
        // Once created, even after a failed update, this instance is returned for good; only
        // getTrueInstance replaces it.
        if (theInstance == null)
        {
            theInstance = new JAlbumSite();
        }
        return theInstance;
    }
    
    /**
     * Returns the singleton instance of JAlbumSite, creating a new one
     * if no properties have been loaded yet.
     * Exceptions while reading the PAD are passed on to the caller.
     */
    public static JAlbumSite getTrueInstance() throws ElementException, IOException
    {
        // Because getProperties reads the static table, this retries whenever no update has ever
        // completed, discarding the old instance.
        if (theInstance == null || theInstance.getProperties() == null)
        {
            theInstance = new JAlbumSite(true);
        }
        return theInstance;
    }
}
