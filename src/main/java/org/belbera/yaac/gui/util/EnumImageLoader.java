package org.belbera.yaac.gui.util;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.belbera.util.EnumWithImageName;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.gui.GuiSymbols;

/**
 * This class allows for easily linking an image to an enum.
 * Uses a cache so that it loads the image for each enum only when/if needed,
 * and a particular image is only loaded once even though it may be used by multiple enums.
 */
public class EnumImageLoader {
	/**
	 * Keyed by enum constant. A value may be null when that constant's image failed to load.
	 */
	private static HashMap<Enum,ImageIcon> enumToImageIconMap = new HashMap<Enum, ImageIcon>();
	private static HashSet<Class<? extends Enum>> registeredEnums = new HashSet<Class<? extends Enum>>();

	/** hash map with key = path string, value = loaded ImageIcon */
	private static HashMap<String,ImageIcon> imagePathToIconMap = new HashMap<String, ImageIcon>();
	
	/** load all the images for a particular enum and save the mapping in our cache so that we get the icon
	 *  quickly via getImageIcon().
	 *  Note that for this to be useful, the enum's getImageIcon method should be implemented by calling
	 *   EnumImageLoader.getImageIcon(this).
	 * @param clazz
	 */
	public static void registerEnum(Class<? extends Enum> clazz) {
		if (!EnumWithImageName.class.isAssignableFrom(clazz)) {
			return;		// not interested
		}

		Enum[] v = clazz.getEnumConstants();
		// getEnumConstants gives null for a non-enum class. The registeredEnums check means each
		// enum class is scanned only once.
		if ((null != v) && !registeredEnums.contains(clazz)) {
			for (Enum e : v) {
				String path = ((EnumWithImageName)e).getImagePath();
				if ((null != path) && (path.length() > 0)) {
					enumToImageIconMap.put(e, loadIcon(path));
				}
			}
			// The class is marked registered even if some images failed, so failed constants are
			// not retried.
			registeredEnums.add(clazz);
		}
	}

	/** given some image filename, load it into our cache, or return it quickly if already loaded.
	 * Note that this also checks to see if filename is 2 characters long instead, because we use 2-character filenames
	 * to represent APRS station icons, and thus this is the method that we use to load those too.
	 * @param filename
	 * @return ImageIcon for that filename, possibly from cache
	 */
	private static ImageIcon loadIcon(String filename) {
		int length = filename.length();
		// Names longer than 2 characters are file paths relative to the base directory, cached by
		// path. Names of exactly 2 characters are station icons. Shorter names give null.
		if (length > 2) {
			ImageIcon alreadyLoadedIcon = imagePathToIconMap.get(filename);
			if (null != alreadyLoadedIcon) {
				return alreadyLoadedIcon;
			}
			BufferedInputStream bis = null;
			try {
				bis = new BufferedInputStream(new FileInputStream(new File(YAAC.getBaseDir(), filename)));
				BufferedImage srcImg = ImageIO.read(bis );
				if (null == srcImg) {
					// no installed image reader takes this file's format
					return null;
				}
				
				// convert to ImageIcon for later display
				ImageIcon imageIcon = new ImageIcon(srcImg);
				// Only successful reads are cached, so a path that failed will be read again on
				// the next request.
				imagePathToIconMap.put(filename, imageIcon);
				return imageIcon;
				
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (null != bis) {
					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace(System.out);
					}
				}
			}
		} else if (2 == length) {
			// Station icons come from GuiSymbols and are not stored in imagePathToIconMap.
			return GuiSymbols.getStationIcon(filename.charAt(0), filename.charAt(1));
		}
		return null;
	}
	
	public static ImageIcon getImageIcon(Enum e) {
		ImageIcon imageIcon = enumToImageIconMap.get(e);
		Class<? extends Enum> declaringClass = e.getDeclaringClass();
		// Registration happens on the first lookup. The registeredEnums check stops a rescan for
		// constants that simply have no image.
		if ((null == imageIcon)
			&& EnumWithImageName.class.isAssignableFrom(declaringClass)
			&& !registeredEnums.contains(declaringClass)) {
			registerEnum(declaringClass);
			imageIcon = enumToImageIconMap.get(e);
		}
		return imageIcon;
	}
}
