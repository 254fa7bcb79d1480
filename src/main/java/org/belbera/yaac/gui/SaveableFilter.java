package org.belbera.yaac.gui;

import java.io.IOException;
import java.io.OutputStream;

import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A filter editor whose filter settings can be saved to a file (the filter window's Save menu
 * item).
 */
public interface SaveableFilter
{
    /**
     * @return true if the filter can be saved now
     */
    boolean isSaveable();

    /**
     * @return the type of file the filter is saved as
     */
    FileNameExtensionFilter getPreferredFileType();

    /**
     * Write the filter settings. The caller closes the stream.
     *
     * @param out where to write them
     * @throws IOException if writing fails
     */
    void saveFilterToFile(OutputStream out) throws IOException;
}
