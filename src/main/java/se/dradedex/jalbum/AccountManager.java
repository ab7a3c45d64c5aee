package se.dradedex.jalbum;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.DigestUtil;
import se.dradedex.util.IO;
import se.dradedex.util.httpClient.HttpConnection;
import se.dradedex.util.httpClient.HttpResponse;

/**
 * Keeps the publishing accounts (in accounts.properties in the configuration folder) and asks the
 * account service about a user's account.
 * <p>
 * The service is asked with a POST of <code>userName</code> and <code>cid</code> (see getCid; the
 * password itself is never sent) to the site's verify-cid URL. It answers
 * <code>&lt;result&gt;ok&lt;/result&gt;</code> with a <code>&lt;status .../&gt;</code> element whose
 * attributes make up the AccountStatus (username, accountType, paid, validLicense, and
 * accountExpires as yyyy-MM-dd), or <code>&lt;result&gt;fail&lt;/result&gt;</code> with a
 * <code>&lt;reason&gt;</code> of unknownUser or wrongPassword.
 */
public class AccountManager {

    private static AccountManager theInstance;

    private final File accountsFile = new File(Config.getConfig().configDir, "accounts.properties");
    private final List<AccountProfile> accounts = new ArrayList<AccountProfile>();

    /**
     * What the account service says about an account. The values are the service's own; nothing
     * here counts an account as paid unless the service says so.
     */
    public static class AccountStatus extends HashMap<String, String> {

        /**
         * The expiry date, or null when the account does not expire. A date the service wrote in
         * another form counts as already expired.
         */
        public Date getAccountExpires() {
            String expires = get("accountExpires");
            if (expires == null || expires.trim().length() == 0) {
                return null;
            }
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(expires.trim());
            } catch (ParseException ex) {
                return new Date(0);
            }
        }

        public boolean isPaid() {
            return "true".equals(get("paid"));
        }
    }

    private AccountManager() {
        try {
            loadAccounts();
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
    }

    public static synchronized AccountManager getInstance() {
        if (theInstance == null) {
            theInstance = new AccountManager();
        }
        return theInstance;
    }

    /**
     * Asks the account service for the status of a user's account.
     * @throws AuthenticationException when the service refuses the user name or password
     * @throws IOException when the service cannot be reached or answers with an error
     */
    public static AccountStatus getJalbumAccountStatus(String user, String password)
            throws IOException, AuthenticationException {
        try {
            Map<String, String> data = new HashMap<String, String>();
            data.put("userName", user);
            data.put("cid", getCid(user, password));
            HttpResponse resp = new HttpConnection(JAlbumSite.getTrueInstance().getVerifyCidUrl()).Post(data);
            if (resp.getStatusCode() != 200) {
                throw new IOException(Msg.get("wiz.httpError") + " " + resp.getStatusCode() + ": " + resp.getReasonLine());
            }
            String doc = resp.getContentAsString();
            String result = Elements.contentOfElement("result", doc);
            if ("fail".equals(result)) {
                String reason = Elements.contentOfElement("reason", doc);
                // Only reasons with a text of their own are passed on
                boolean known = "unknownUser".equals(reason) || "wrongPassword".equals(reason);
                throw new AuthenticationException(known ? reason : "signInFailed");
            }
            Element statusElement = Elements.getElementByName("status", doc, false);
            if (!"ok".equals(result) || statusElement == null) {
                throw new IOException("Unexpected reply from the account service:\n" + doc);
            }
            AccountStatus status = new AccountStatus();
            for (Object o : statusElement.getAttributes().entrySet()) {
                Map.Entry e = (Map.Entry) o;
                status.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
            return status;
        } catch (ElementException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    /**
     * The customer id the site knows a user by: a digest of the user name (in lower case) and the
     * password, so that it can travel in URLs without giving the password away.
     */
    public static String getCid(String user, String password) {
        return DigestUtil.md5(user.trim().toLowerCase() + ":" + password);
    }

    /**
     * The customer id to send with album notices for an account: the hosting account's own, else
     * the signed-in user's, else null.
     */
    public static String resolveCid(AccountProfile account) throws IOException {
        if (account.isMyjalbum()) {
            return getCid(account.getFtpUser(), account.getFtpPassword());
        }
        SignInManager mgr = SignInManager.getInstance();
        return mgr.isSignedIn() ? getCid(mgr.getUserName(), mgr.getPassword()) : null;
    }

    /**
     * The hosting account whose login is this user name.
     */
    public synchronized AccountProfile findJAlbumAccountByUserName(String userName) {
        for (AccountProfile account : accounts) {
            if (account.isMyjalbum() && account.getFtpUser().equalsIgnoreCase(userName)) {
                return account;
            }
        }
        return null;
    }

    public synchronized AccountProfile findAccountByName(String name) {
        for (AccountProfile account : accounts) {
            if (name != null && name.equals(account.getName())) {
                return account;
            }
        }
        return null;
    }

    /**
     * The account the engine's project publishes to, or null.
     */
    public AccountProfile findCurrentAccount(AlbumBean engine) {
        return findAccountByName(engine.getAccountProfileName());
    }

    public synchronized boolean hasAccounts() {
        return !accounts.isEmpty();
    }

    /**
     * Every saved account, in the order they were added.
     */
    public synchronized List<AccountProfile> getAccounts() {
        return new ArrayList<AccountProfile>(accounts);
    }

    /**
     * Removes the account and saves the accounts.
     */
    public synchronized void removeAccount(AccountProfile account) throws IOException {
        accounts.remove(account);
        saveAccounts();
    }

    /**
     * Adds the account, replacing one of the same name, and saves the accounts.
     */
    public synchronized void addAccount(AccountProfile account) {
        int i = accounts.indexOf(account);
        if (i >= 0) {
            accounts.set(i, account);
        } else {
            accounts.add(account);
        }
        try {
            saveAccounts();
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Writes each account's properties with its position as prefix, e.g. "0.ftpServer".
     */
    public synchronized void saveAccounts() throws IOException {
        Properties props = new Properties();
        for (int i = 0; i < accounts.size(); i++) {
            AccountProfile account = accounts.get(i);
            Properties p = BeanBinder.getProperties(account);
            p.setProperty("name", account.getName());
            for (String key : p.stringPropertyNames()) {
                props.setProperty(i + "." + key, p.getProperty(key));
            }
        }
        accountsFile.getParentFile().mkdirs();
        IO.writeMapFile(props, accountsFile);
    }

    private void loadAccounts() throws IOException {
        if (!accountsFile.exists()) {
            return;
        }
        Properties props = IO.readPropertyFile(accountsFile);
        for (int i = 0; props.getProperty(i + ".name") != null; i++) {
            String prefix = i + ".";
            Map<String, String> values = new HashMap<String, String>();
            for (String key : props.stringPropertyNames()) {
                if (key.startsWith(prefix)) {
                    values.put(key.substring(prefix.length()), props.getProperty(key));
                }
            }
            AccountProfile account = new AccountProfile(values.get("name"));
            BeanBinder.setProperties(account, values);
            accounts.add(account);
        }
    }
}
