/*
 * Stand-in for the OpenMap library (com.bbn.openmap), written for this project
 * with only the members its code calls.
 */
package com.bbn.openmap.dataAccess.image;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The world file that places a raster image: six numbers, one a line, giving the
 * affine map from pixel (col, row) to map coordinates
 * x' = xDim*col + colRot*row + x, y' = rowRot*col + yDim*row + y.
 * The lines are, in order: xDim, rowRot, colRot, yDim, x, y. (x, y) is the centre
 * of the upper-left pixel.
 */
public class WorldFile
{
    private final double xDim;

    private final double rowRot;

    private final double colRot;

    private final double yDim;

    private final double x;

    private final double y;

    /**
     * Read a world file. The stream is not closed.
     *
     * @param is the world file's contents
     * @throws IOException if it cannot be read or does not hold six numbers
     */
    public WorldFile(InputStream is) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.US_ASCII));
        double[] values = new double[6];
        int count = 0;
        String line;
        while (count < values.length && null != (line = reader.readLine()))
        {
            line = line.trim();
            if (line.length() > 0)
            {
                try
                {
                    values[count++] = Double.parseDouble(line);
                }
                catch (NumberFormatException e)
                {
                    throw new IOException("bad number in world file: " + line, e);
                }
            }
        }
        if (count < values.length)
        {
            throw new IOException("world file has " + count + " numbers, 6 expected");
        }
        xDim = values[0];
        rowRot = values[1];
        colRot = values[2];
        yDim = values[3];
        x = values[4];
        y = values[5];
    }

    /**
     * @return map x of the centre of the upper-left pixel
     */
    public double getX()
    {
        return x;
    }

    /**
     * @return map y of the centre of the upper-left pixel
     */
    public double getY()
    {
        return y;
    }

    /**
     * @return x size of a pixel (change of x per column)
     */
    public double getXDim()
    {
        return xDim;
    }

    /**
     * @return y size of a pixel (change of y per row, negative for north-up images)
     */
    public double getYDim()
    {
        return yDim;
    }

    /**
     * @return rotation term: change of x per row
     */
    public double getColRot()
    {
        return colRot;
    }

    /**
     * @return rotation term: change of y per column
     */
    public double getRowRot()
    {
        return rowRot;
    }
}
