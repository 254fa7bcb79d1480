package org.belbera.yaac.gui;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;

import javax.imageio.ImageIO;

import org.belbera.yaac.YAAC;

/**
 * Loads images: an absolute path, a path relative to the program's directory (e.g.
 * "images/msg.png"), or else that relative path as a resource of the program's class path.
 */
public final class IconLoader
{
    private IconLoader()
    {
    }

    /**
     * @param path absolute path, or path relative to the program's directory
     * @return the image, never null
     * @throws UncheckedIOException if the image cannot be found or read
     */
    public static BufferedImage loadImage(String path)
    {
        File f = new File(path);
        if (!f.isAbsolute())
        {
            f = new File(YAAC.getBaseDir(), path);
        }
        try
        {
            BufferedImage img = null;
            if (f.isFile())
            {
                img = ImageIO.read(f);
            }
            else
            {
                URL url = IconLoader.class.getResource('/' + path.replace(File.separatorChar, '/'));
                if (null != url)
                {
                    img = ImageIO.read(url);
                }
            }
            if (null == img)
            {
                throw new IOException("no readable image at " + path);
            }
            return img;
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("unable to load image " + path, e);
        }
    }
}
