package se.dradedex.jalbum;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Properties;

import se.dradedex.tags.ElementException;
import se.dradedex.util.IO;
import se.dradedex.util.httpClient.HttpConnection;
import se.dradedex.util.httpClient.HttpResponse;
import se.dradedex.util.httpClient.ModuleException;

/**
 * Sends album added, deleted and moved notices to the site as HTTP POSTs. Each notice has a
 * blocking form that returns the response body and a Bg form that runs it on a daemon thread.
 */
public class Notifier {

	private static char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

	JAlbumContext context;
	JAlbumSite site;

	public Notifier(JAlbumContext context) throws ElementException, IOException {
		this.context = context;
		site = JAlbumSite.getTrueInstance();
	}

	/**
	 * If this is false, all three notify methods return null without contacting the site.
	 */
	public boolean allowedToNotify(AccountProfile account) {
		AlbumBean engine = context.getEngine();
		return account.isMyjalbum() || engine.isVisibleOnProfilePage();
	}

	/**
	 * Notifies the site that a new album has been added.
	 * 
	 * @param albumUrl The albumUrl to register.
	 * @return Returns the response content from the site, or null if notification isn't allowed.
	 * @throws IOException
	 * @throws ModuleException
	 */
	public String albumAdded(AccountProfile account, String albumUrl) throws IOException, ModuleException {
		AlbumBean engine = context.getEngine();
		if (!allowedToNotify(account))
			return null;

		AlbumObject root = context.getFrame().albumExplorer.getRootFolder();
		String thumbnailPath = root.getThumbnailPath();
		String cid = AccountManager.resolveCid(account);

		HttpConnection conn = new HttpConnection(site.getAddAlbumUrl());
		Properties data = new Properties();

		// Only URLs go through urlEncode; the other fields are sent as they are.
		data.setProperty("albumUrl",urlEncode(albumUrl));
		if(thumbnailPath != null) {
			// thumbnailPath is resolved against albumUrl before encoding, so the site receives an
			// absolute thumbnail URL.
			String thumbnailUrl = urlEncode(IO.combinePaths(albumUrl, thumbnailPath));
			data.setProperty("thumbnailUrl", thumbnailUrl);
		}
		data.setProperty("albumName", context.getFrame().getProjectName());
		String albumTitle = (String)root.getProperties().get("title");
		// Properties rejects null values with a NullPointerException, so optional fields are set
		// only when present.
		if(albumTitle != null)
			data.setProperty("albumTitle", albumTitle);
		data.setProperty("albumDescription", root.getComment());
		data.setProperty("skin", engine.getSkin());
		data.setProperty("style", engine.getStyle());
		if(cid != null)
			data.setProperty("cid", cid);
		data.setProperty("visibleOnProfilePage", engine.isVisibleOnProfilePage() + "");
		data.setProperty("notifyFollowers", engine.isNotifyFollowers() + "");
		data.setProperty("showInRecentAlbumsList", engine.isShowInRecentAlbumsList() + "");
		// The password is sent only for myjalbum accounts. log() masks it in debug output.
		if(account.isMyjalbum())
			data.setProperty("password", engine.getWebPassword());
		log("albumAdded", data);
		HttpResponse resp = conn.Post(data);

		// Any status other than 200 becomes an IOException, including other 2xx codes.
		if(resp.getStatusCode() != 200) {
			throw new IOException(Msg.get("wiz.httpError") + " " + resp.getStatusCode() + ": " + resp.getReasonLine());
		}

		return resp.getContentAsString();
	}
	/**
	 * Same as albumAdded but message is sent in background
	 * 
	 * @param albumUrl
	 */
	public void albumAddedBg(final AccountProfile account, final String albumUrl) {
		// This is a daemon thread, so a pending notice does not keep the JVM alive at exit. Errors
		// reach only log(Throwable), which prints in debug mode only, so failures are otherwise
		// silent.
		Thread t = new Thread() {
			{
				setDaemon(true);
			}
			public void run() {
				try {
					albumAdded(account, albumUrl);
				} catch (Exception ex) {
					log(ex);
				}
			}
		};
		t.start();
	}

	/**
	 * Register the fact that the album with this url has been deleted
	 * 
	 * @param oldUrl
	 * @return
	 * @throws IOException
	 * @throws ModuleException
	 */
	public String albumDeleted(AccountProfile account, String oldUrl) throws IOException, ModuleException {
		if (!allowedToNotify(account))
			return null;
		String cid = AccountManager.resolveCid(account);
		HttpConnection conn = new HttpConnection(site.getUpdateAlbumUrl());
		Properties data = new Properties();

		data.setProperty("oldUrl",urlEncode(oldUrl));
		if(cid != null)
			data.setProperty("cid", cid);
		log("albumDeleted", data);
		HttpResponse resp = conn.Post(data);

		if(resp.getStatusCode() != 200) {
			throw new IOException(Msg.get("wiz.httpError") + " " + resp.getStatusCode() + ": " + resp.getReasonLine());
		}
		return resp.getContentAsString();
	}
	/**
	 * Same as albumDeleted but the message is sent in background.
	 * 
	 * @param oldUrl
	 */
	public void albumDeletedBg(final AccountProfile account, final String oldUrl) {
		Thread t = new Thread() {
			{
				setDaemon(true);
			}
			public void run() {
				try {
					albumDeleted(account, oldUrl);
				} catch (Exception ex) {
					log(ex);
				}
			}
		};
		t.start();
	}

	/**
	 * Register the fact that this album has moved from one URL to another.
	 * 
	 * @param oldUrl
	 * @param newUrl
	 * @return
	 * @throws IOException
	 * @throws ModuleException
	 */
	public String albumMoved(AccountProfile account, String oldUrl, String newUrl) throws IOException, ModuleException {
		context.getEngine();
		if (!allowedToNotify(account))
			return null;
		String cid = AccountManager.resolveCid(account);
		HttpConnection conn = new HttpConnection(site.getUpdateAlbumUrl());
		Properties data = new Properties();

		data.setProperty("oldUrl",urlEncode(oldUrl));
		data.setProperty("newUrl", urlEncode(newUrl));
		if(cid != null)
			data.setProperty("cid", cid);
		log("albumMoved", data);
		HttpResponse resp = conn.Post(data);

		if(resp.getStatusCode() != 200) {
			throw new IOException(Msg.get("wiz.httpError") + " " + resp.getStatusCode() + ": " + resp.getReasonLine());
		}

		return resp.getContentAsString();
	}
	/**
	 * Same as albumMoved but the message is sent in background.
	 * 
	 * @param oldUrl
	 * @param newUrl
	 */
	public void albumMovedBg(final AccountProfile account, final String oldUrl, final String newUrl) {
		Thread t = new Thread() {
			{
				setDaemon(true);
			}
			public void run() {
				try {
					albumMoved(account, oldUrl, newUrl);
				} catch (Exception ex) {
					log(ex);
				}
			}
		};
		t.start();
	}

	/**
	 * This prints only in debug mode.
	 */
	private void log(String text, Properties data) {
		if(Config.getConfig().isDebugMode()) {
			System.out.println(text + ":");
			for(Map.Entry e : data.entrySet()) {
				// Keep the password out of the debug output
				Object value = "password".equals(e.getKey()) ? "********" : e.getValue();
				System.out.println(e.getKey() + "=" + value);
			}
		}
	}
	private void log(Throwable t) {
		if(Config.getConfig().isDebugMode()) {
			t.printStackTrace();
		}
	}

	// Percent-encodes the UTF-8 bytes (read as latin1) of non-ASCII chars, space, '#', '%' and '\''
	private static String urlEncode(String s) {
		StringBuilder sb = new StringBuilder();
		try {
			byte[] bytes = s.getBytes("UTF-8");
			s = new String(bytes, "8859_1");
		} catch(UnsupportedEncodingException ex) { }
		char[] chars = s.toCharArray();
		for(int i=0;i<chars.length;i++) {
			// Other reserved ASCII such as '&', '?' and '/' pass through unencoded. A space
			// becomes "%20".
			if((chars[i] > 127 || chars[i] == ' ' || chars[i] == '#' || chars[i] == '%' || chars[i] == '\'')) {
				sb.append('%');
				sb.append(hexDigits[(chars[i] & 0xf0) >> 4]);
				sb.append(hexDigits[(chars[i] & 0xf)]);
			} else {
				sb.append(chars[i]);
			}
		}
		return sb.toString();
	}
}
