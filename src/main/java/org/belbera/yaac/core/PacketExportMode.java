package org.belbera.yaac.core;

import org.belbera.yaac.util.Localizer;

/**
 * File formats for packet logs and packet exports.
 */
public enum PacketExportMode
{
    /** serialized AX25Frame objects */
    JAVA_SERIALIZED("ser"),
    /** one line per packet: UTC time stamp, then the packet in text form */
    CSV("csv"),
    /** per packet: time stamp (8 bytes), length (2 bytes), raw AX.25 frame */
    COUNTED_BINARY("bin");

    private final String fileType;

    private PacketExportMode(String fileType)
    {
        this.fileType = fileType;
    }

    /**
     * @return the file name extension of this format, also the value kept in the settings
     */
    public String getFileType()
    {
        return fileType;
    }

    /**
     * @return the localized name of the format
     */
    @Override
    public String toString()
    {
        return Localizer.getMsg("PacketExportMode." + name());
    }
}
