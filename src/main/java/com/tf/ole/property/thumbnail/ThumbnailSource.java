/*
 * Supplies the drawing and the two sizes ThumbnailGenerator needs for a thumbnail.
 */
package com.tf.ole.property.thumbnail;

import java.awt.Dimension;
import java.awt.Graphics2D;

public interface ThumbnailSource
{
    public void paint(Graphics2D g2d);

    public Dimension getThumbnailSize();

    public Dimension getPreferredSize();
}
