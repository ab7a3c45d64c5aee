/*
 * Sorts files into images this class can decode and other types shown with an icon, reads image
 * dimensions, loads images and writes JPEGs. Three extension sets built once in the static block
 * choose the decoder for a file: Sanselan for the sanselanTypes extensions, and ImageIO for the
 * rest. When ImageIO fails, the Sun JPEG codec and then ImageIcon are tried. Non-image types and
 * their icons come from system/filetypes.xml, which getOtherTypes parses once and caches in
 * otherTypes for getFileCategory, getFileType, hasIcon and getIconFor. The JPEG writer can take
 * metadata from another image and swaps in its own SOF node so the frame header matches the pixels
 * written.
 */
package se.dradedex.util;

import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGDecodeParam;
import com.sun.image.codec.jpeg.JPEGImageDecoder;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;

import marcoschmidt.ImageInfo;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.Sanselan;
import org.w3c.dom.Node;

import se.dradedex.jalbum.AlbumBean;
import se.dradedex.jalbum.Config;
import se.dradedex.jalbum.Msg;
import se.dradedex.tags.Element;
import se.dradedex.tags.Elements;

public class FileFilters {
	/**
	 * Extensions accepted by isFileSupported in addition to those ImageIO reports; they are
	 * compared against lowercased extensions.
	 */
	private static final Set<String> classicTypes = new HashSet<String>();

	/**
	 * Filled from ImageIO.getReaderFormatNames() when the class loads, so its content depends on
	 * the reader plugins present in the running JVM.
	 */
	private static final Set<String> imageIOTypes = new HashSet<String>();

	/**
	 * Extensions that getBasicImageInfo and loadImage(File,int) send to Sanselan before ImageIO is
	 * tried.
	 */
	private static final Set<String> sanselanTypes = new HashSet<String>();

	static {
		classicTypes.add("jpg");
		classicTypes.add("jpeg");
		classicTypes.add("jpe");
		classicTypes.add("gif");
		classicTypes.add("png");
		
		String[] types = ImageIO.getReaderFormatNames();
		imageIOTypes.addAll(Arrays.asList(types));

		sanselanTypes.add("tiff");
		sanselanTypes.add("tif");
		sanselanTypes.add("psd");
		sanselanTypes.add("pnm");
		sanselanTypes.add("pgm");
		sanselanTypes.add("pbm");
		sanselanTypes.add("ppm");
	}

	public static void saveJPEG(BufferedImage img, File file, AlbumBean engine) throws IOException, ImageFormatException {
		saveJPEG(img,file,engine,null);
	}
	
	public static void saveJPEG(BufferedImage img, File file, AlbumBean engine, IIOMetadata metaData) throws IOException, ImageFormatException {
		// The quality percent is scaled to ImageIO's 0..1 range, e.g. 85 becomes 0.85f.
		saveJPEG(img,file,engine,metaData, engine.getQualityPercent() / 100.0f);
	}
	
	/**
	 * Writes img as JPEG to file, or into memory when file is null and then returns the bytes;
	 * with a file it returns null. It also returns null without writing anything if ImageIO has no
	 * jpeg writer.
	 */
	public static byte[] saveJPEG(BufferedImage img, File file, AlbumBean engine, IIOMetadata metaData, float compressionQuality) throws IOException, ImageFormatException {
		if (file != null && file.exists())
			file.delete();

		// JPEG has no alpha channel, so a non-opaque image is first painted onto an RGB image
		// filled with the engine's background colour, which shows through transparent pixels.
		if (img.getTransparency() != Transparency.OPAQUE) {
			BufferedImage bi = new BufferedImage(img.getWidth(), img
					.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bi.createGraphics();
			g.drawImage(img, 0, 0, engine.getImageBackgroundColor(), null);
			g.dispose();
			img = bi;
		}
		Iterator it = ImageIO.getImageWritersByFormatName("jpeg");
		while (it.hasNext()) {
			ImageWriter iw = (ImageWriter) it.next();
			ImageWriteParam param = iw.getDefaultWriteParam();
			// With progressive mode requested, a writer that can't write progressive is skipped
			// only while another writer remains, so the last one is used either way, just without
			// progressive output. The loop returns after one write, so only the first writer not
			// skipped is ever used.
			if (engine.isProgressiveMode() && !param.canWriteProgressive() && it.hasNext())
				continue; // Prefer a later writer that supports progressive mode
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(compressionQuality);
			if (engine.isProgressiveMode() && param.canWriteProgressive())
				param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
			ImageOutputStream ios;
			ByteArrayOutputStream bos = null;
			if (file != null) {
				ios = ImageIO.createImageOutputStream(file);
			} else {
				bos = new ByteArrayOutputStream();
				ios = ImageIO.createImageOutputStream(bos);
			}
			iw.setOutput(ios);
			// Metadata taken from another image carries that image's frame header, so its SOF node
			// is replaced by the one this writer would produce for img's type and this param,
			// keeping size and components in step with the pixels written.
			if (metaData != null) {
				ImageTypeSpecifier type = ImageTypeSpecifier.createFromRenderedImage(img);
				IIOMetadata metaDefault = iw.getDefaultImageMetadata(type, param);
				Node sofDefault = lookupNode(metaDefault,"sof");
				replaceSOFMarker(metaData, sofDefault);
			}
			try {
				iw.write(null, new IIOImage(img, null, metaData), param);
			} finally {
				iw.dispose();
				ios.close();
			}
			return bos != null ? bos.toByteArray() : null;
		}
		return null;
	}

	/**
	 * Directories are never supported; otherwise the lowercased extension must appear in one of
	 * the three sets.
	 */
	public static boolean isFileSupported(File file) {
		if (file.isDirectory()) return false;
		String extension = getExtensionOf(file);
		return classicTypes.contains(extension) || imageIOTypes.contains(extension) || sanselanTypes.contains(extension);
	}
	
	/**
	 * This method does not accept folders at this moment
	 * @param file
	 */
	public static boolean isMediaFile(File file) {
		// True only for non-directory files that hasIcon accepts, that is files whose extension is
		// listed in filetypes.xml and that aren't decodable images.
		boolean mediaFile = hasIcon(file);
		if (file.isDirectory()) return false;
		return mediaFile;
	}

	public static final String MEDIA_FILE = "Media file";
	public static final String FLASH_VIDEO = "Flash Video";
	public static final String AUDIO_FILE = "Audio file";
	
	/**
	 * Returns the name of the category for this type of file
	 * @param f
	 * @return category name or null if the type is unknown
	 */
	public static String getFileCategory(File f) {
		// Returns the name attribute of the matching type element in filetypes.xml.
		FileType type = (FileType) getOtherTypes().get(getExtensionOf(f));
		if (type != null) {
			return type.name;
		}
		return null;
	}

	public static FileType getFileType(File f) {
		return (FileType) getOtherTypes().get(getExtensionOf(f));
	}

	/**
	 * Directories count as having an icon (the folder entry), while decodable images return false
	 * even if filetypes.xml also lists their extension.
	 */
	public static boolean hasIcon(File file) {
		if (file.isDirectory()) return true;
		if (isFileSupported(file)) return false;
		String ext = getExtensionOf(file);
		return getOtherTypes().containsKey(ext);
	}
	
	public static File getIconFor(File f) {
		return getIconFor(f,null);
	}

    /**
     * Method returns a file that contain the icon for the presented file.
     *
     * @param f
     * @return Icon for file or null if no specific icon is available
     */
    public static File getIconFor(File f, AlbumBean engine) {
    	Config c = Config.getConfig();
		String ext;
		if (f.isDirectory()) {
			ext = FOLDER_KEY;
		} else {
			ext = getExtensionOf(f);
		}
		FileType ft = (FileType) getOtherTypes().get(ext);
		if (ft == null)
			return null;
		if (engine != null) {
			File iconFile = new File(engine.srcResDir, ft.icon);
			if (iconFile.exists())
				return iconFile;
		}
		return new File(c.progDir, "res/" + ft.icon);
    }

	/**
	 * Returns the lowercased text after the last dot, e.g. "Photo.JPG" gives "jpg".
	 */
	public static String getExtensionOf(File f) {
		if (f == null) throw new RuntimeException("File can't be null!");
		String name = f.getName();
		int dotIndex = name.lastIndexOf('.');
		if (dotIndex == -1) {
			dotIndex = name.length() - 1;
		}
		return name.substring(dotIndex + 1).toLowerCase();
	}

	/**
	 * A non-buffered image, such as one from ImageIcon, is drawn into a TYPE_INT_RGB image of the
	 * given size, which drops any alpha.
	 */
	private static BufferedImage ensureBuffered(Image img, int iw, int ih) {
		if (img instanceof BufferedImage) {
			return (BufferedImage) img;
		} else {
			BufferedImage bi = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bi.createGraphics();
			g.drawImage(img, 0, 0, null);
			g.dispose();
			return bi;
		}
	}

	/**
	 * Holds dimensions and format name filled by getBasicImageInfo without decoding any pixels.
	 */
	public static class BasicImageInfo {
		public int width;

		public int height;

		public String formatName;
	}
	
	/**
	 * Reads only the header through ImageInfo, with comment collection off. The stream is closed
	 * before returning, so the result holds just the values already read. An unrecognized format
	 * becomes an IOException with a localized message.
	 */
	private static ImageInfo getImageInfo(File file) throws IOException {
		ImageInfo ii = new ImageInfo();
		FileInputStream fis = new FileInputStream(file);
		try {
			ii.setCollectComments(false);
			ii.setInput(fis);
			if (!ii.check()) {
				throw new IOException(Msg.get("engine.unsupportedFileFormatError")+file.getName());
			}
		} finally {
			fis.close();
		}
		return ii;
	}

	/**
	 * Picks a header reader by lowercased extension: ImageInfo for gif, Sanselan for
	 * sanselanTypes, and otherwise the first ImageIO reader that recognizes the stream. Width and
	 * height are those of the reader's first image index.
	 */
	public static BasicImageInfo getBasicImageInfo(File f) throws IOException {
		BasicImageInfo info = new BasicImageInfo();
		String ext = IO.extensionOf(f).toLowerCase();
		if (ext.equals("gif")) {
			ImageInfo ii = getImageInfo(f);
			info.width = ii.getWidth();
			info.height = ii.getHeight();
			info.formatName = ii.getFormatName();
		} else if (sanselanTypes.contains(ext)) {
			try {
				org.apache.sanselan.ImageInfo sImageInfo = Sanselan.getImageInfo(f);
				if (sImageInfo == null) {
					throw new IOException("Unsupported file format for "+f);
				}
				info.width = sImageInfo.getWidth();
				info.height = sImageInfo.getHeight();
				info.formatName = sImageInfo.getFormatName();
			} catch (ImageReadException ex) {
				throw new IOException(ex);
			}
		} else {
			ImageInputStream iis = new FileImageInputStream(f);
			try {
				Iterator it = ImageIO.getImageReaders(iis);
				if (!it.hasNext()) throw new IOException("Unsupported file format for "+f);
				ImageReader reader = (ImageReader)it.next();
				// Seek-forward-only and ignore-metadata let the reader parse just the header.
				reader.setInput(iis,true,true);
				int minIndex = reader.getMinIndex();
				info.width = reader.getWidth(minIndex);
				info.height = reader.getHeight(minIndex);
				info.formatName = reader.getFormatName();
				reader.dispose();
			} finally {
				iis.close();
			}
		}
		return info;
	}
	
	/**
	 * A file that isn't a decodable image (except .thm) is swapped for its type icon, so the
	 * result is the icon's picture rather than the file's content.
	 */
	public static BufferedImage loadImage(File f, AlbumBean engine) throws IOException, ImageFormatException {
		if (!getExtensionOf(f).equals("thm") && !isFileSupported(f))
			f = FileFilters.getIconFor(f, engine);
		return loadImage(f,1);
	}
	
	/**
	 * Fallback decoder that tries the Sun JPEG codec first. On any Throwable, including its own
	 * rejection of colour models other than YCbCr and RGB, it loads the file through ImageIcon and
	 * converts the result with ensureBuffered.
	 */
	private static BufferedImage classicLoad(File file) throws IOException
	{
		BufferedInputStream in = null;
		try
		{
			in = new BufferedInputStream(new FileInputStream(file));
			JPEGImageDecoder decoder = JPEGCodec.createJPEGDecoder(in);
			BufferedImage img = decoder.decodeAsBufferedImage();
			JPEGDecodeParam p = decoder.getJPEGDecodeParam();
		    in.close();

			if (p.getEncodedColorID() != JPEGDecodeParam.COLOR_ID_YCbCr && p.getEncodedColorID() != JPEGDecodeParam.COLOR_ID_RGB)
				throw new ImageFormatException("Image must be stored in RGB color model");

			return img;
		} catch (Throwable t) {
			ImageIcon tmpIcon = new ImageIcon(file.getAbsolutePath());
			Image tmpImg = tmpIcon.getImage();
			return ensureBuffered(tmpImg, tmpIcon.getIconWidth(), tmpIcon.getIconHeight());
		} finally {
			if (in!= null) in.close();
		}
	}
	public static BufferedImage loadImage(File f) throws IOException {
		return loadImage(f, 1);
	}
	
	/**
	 * Subsampling n keeps every n-th pixel in both directions, e.g. 4 turns a 4000x3000 image into
	 * 1000x750. It applies only on the ImageIO path; Sanselan and classicLoad return full-size
	 * images.
	 */
	public static BufferedImage loadImage(File f, int subsampling) throws IOException {
		boolean loadFailed = false;
		ImageReader reader = null;
		ImageInputStream stream = null;
		try {
			String ext = IO.extensionOf(f).toLowerCase();
			if (sanselanTypes.contains(ext)) {
				return Sanselan.getBufferedImage(f);	
			}
			stream = ImageIO.createImageInputStream(f);
			Iterator<ImageReader> it = ImageIO.getImageReaders(stream);
			// Prefer the built-in JPEG reader, otherwise use the last reader found
			while (it.hasNext()) {
				reader = it.next();
				if ("com.sun.imageio.plugins.jpeg.JPEGImageReader".equals(reader.getClass().getName()))
					break;
			}
			reader.setInput(stream,true,true);
			ImageReadParam param = reader.getDefaultReadParam();
			param.setSourceSubsampling(subsampling,subsampling, 0, 0);
		    // The first sRGB destination type offered for image 0 is chosen, so colour is
		    // converted to sRGB while reading; if none is offered, the reader's default type is
		    // used.
		    Iterator i = reader.getImageTypes(0);
		    while (i.hasNext()) {
		    	ImageTypeSpecifier type = (ImageTypeSpecifier)i.next();
		    	if (type.getColorModel().getColorSpace().isCS_sRGB()) {
		    			param.setDestinationType(type);
		    			break;
		    	}
		    }

		    return reader.read(0,param);
		} catch (Exception ex) {
			loadFailed = true;
		} finally {
			if (reader != null)
				reader.dispose();
			if (stream != null)
				stream.close();
		}
		//Fail over to old classic algorithm if loading with ImageIO failed
		if (loadFailed) {
			return classicLoad(f);
		}
		return null;
	}

	public static int calculateSubsamplingByScale(File f, Dimension imageDim)
			throws IOException {
		return calculateSubsamplingByScale(f,imageDim,STANDARD_SCALE_MODIFIER);
	}

	private static final int STANDARD_SCALE_MODIFIER = 1;
	
	private static final int STANDARD_SUBSAMPLING = 1;

	/**
	 * A "subsampling" system property takes precedence. Otherwise the factor is how many whole
	 * times the target fits into the image in the tighter direction, minus scaleModifier, and
	 * never below 1. Example: 4000x3000 into 800x600 gives min(5,5)=5, minus 1 = 4, so the image
	 * is read at 1000x750 and scaled down later.
	 */
	public static int calculateSubsamplingByScale(File f, Dimension imageDim,
			int scaleModifier) throws IOException {
		if (System.getProperty("subsampling") != null)
			return Integer.parseInt(System.getProperty("subsampling"));
		BasicImageInfo info = getBasicImageInfo(f);
		int scale = Math.min(info.width / imageDim.width, info.height/ imageDim.height);
		scale -= scaleModifier; // Read a bit bigger, so that scaling produces a better quality
		if (scale < 1)
			scale = STANDARD_SUBSAMPLING;
		return scale;
	}

	/**
	 * One type entry of filetypes.xml; every extension listed under that entry maps to the same
	 * instance.
	 */
	public static class FileType {
		public FileType(String name, String iconName, String mimeType) {
			this.name = name;
			this.icon = iconName;
			this.mimeType = mimeType;
		}

		@Override
		public String toString() {
			return "{Name="+name+" icon="+icon+" mimeType="+mimeType+"}";
		}

		public String name, icon, mimeType;
	}

	private static Map<String,FileType> otherTypes;
	
	/**
	 * Reads up otherTypes setting if not already made
	 * @return Map of other types, keys are by extension
	 */
	static Map getOtherTypes() {
		if (otherTypes != null)
			return otherTypes;
		otherTypes = new HashMap<String,FileType>();
		try {
			Config c = Config.getConfig();
			String content = IO.readTextFile(new File(c.progDir, "system/filetypes.xml"));
			content = Elements.stripComments(content);
			Element type;
			String docrest = content;
			Element root = Elements.getElementByName("filetypes", docrest, false);
			if (root != null) {
				otherTypes.put(FOLDER_KEY,new FileType("Folder", root.getAttribute("foldericon","folder.gif"),null));
			}
			// docrest moves past each type element so the next search finds the following one, and
			// extrest does the same for the ext elements inside it.
			while ((type = Elements.getElementByName("type", docrest, false)) != null) {
				FileType ft = new FileType(type.getAttribute("name"), type.getAttribute("icon"), type.getAttribute("mimeType"));
				Element element;
				String extrest = type.getContent();
				while ((element = Elements.getElementByName("ext", extrest, false)) != null) {
					otherTypes.put(element.getContent(),ft);
					extrest = element.getPostElement();
				}
				docrest = type.getPostElement();
			}
		} catch (Exception ex) { 
			ex.printStackTrace(System.err);
		}
		return otherTypes;
	}
	
	private static final String FOLDER_KEY = "folder";

	/**
	 * Removes the first sof node under markerSequence, appends the given one at the end of the
	 * sequence and writes the tree back. Returns false when there is no markerSequence or the tree
	 * is rejected; saveJPEG ignores the result.
	 */
	private static boolean replaceSOFMarker(IIOMetadata meta, Node sof) {
		String format = meta.getNativeMetadataFormatName();
		Node root = meta.getAsTree(format);
		Node markerSequence = lookupNode(root,"markerSequence");

		if (markerSequence == null)
			return false;

		Node sofOld = lookupNode(markerSequence,"sof");
		if (sofOld != null)
			markerSequence.removeChild(sofOld);
		
		markerSequence.appendChild(sof);

		try {
			meta.setFromTree(format,root);
			return true;
		} catch (IIOInvalidTreeException e) {
			e.printStackTrace(System.out);
			return false;
		}
	}
	
	/**
	 * Searches the metadata's native-format tree, which for JPEG holds the markerSequence and its
	 * sof node.
	 */
	private static Node lookupNode(IIOMetadata meta, String name) {
		String format = meta.getNativeMetadataFormatName();
		Node root = meta.getAsTree(format);
		return lookupNode(root,name);
	}

	/**
	 * Depth-first search over the node itself, then its first-child subtree, then its following
	 * siblings; it returns the first node with that name, or null. Because siblings are also
	 * reached by recursion, stack depth grows with the number of siblings as well as with nesting.
	 */
	private static Node lookupNode(Node n, String name) {
		if (n == null)
			return null;
		
		if (name.equals(n.getNodeName()))
			return n;
		Node res = lookupNode(n.getFirstChild(),name);
		if (res != null) return res;
		return lookupNode(n.getNextSibling(),name);
	}

}
