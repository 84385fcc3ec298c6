/*
 * Renders a ThumbnailSource into a metafile-picture clipboard payload and wraps it in ClipData.
 * generate picks the clipboard kind, and createPayload sends the Windows case to
 * createWindowsClipData. That method calls renderBytes, which writes an 8-byte short header built
 * from the preferred size, then the WMF stream the source paints at thumbnail size. Any failure
 * along this path is logged, and generate returns null instead of throwing.
 */
package com.tf.ole.property.thumbnail;

import com.pietjonas.wmfwriter2d.WMF;
import com.pietjonas.wmfwriter2d.WMFGraphics2D;
import com.tf.common.debug.DebugLog;
import com.tf.common.util.PlatformUtil;
import com.tf.ole.property.variant.ClipData;
import com.tf.ole.property.variant.ImageHeader;
import com.tf.ole.property.variant.WindowsClipData;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ThumbnailGenerator
{
    private static final int THUMBNAIL_FORMAT = ImageHeader.CF_METAFILEPICT;

    /**
     * Returns null when the source is null, since renderBytes then yields no bytes and no payload
     * is built, or when rendering throws.
     */
    public static final ClipData generate(ThumbnailSource source)
    {
        ClipData result = null;

        int format = resolveFormat(PlatformUtil.getPlatform());
        Object payload = null;

        // Catching Throwable means painting errors wrapped by createWmf, and IO errors wrapped by
        // renderBytes, stop here; only their message reaches the log.
        try
        {
            payload = createPayload(format, source);
        }
        catch(Throwable t)
        {
            DebugLog.log
            (
                new StringBuffer("[ThumbnailGenerator] Cannot generate a thumbnail image caused by ").
                append(t.getMessage()).
                append(".").
                toString()
            );
        }

        if(payload != null)
        {
            result = new ClipData(format, payload);
        }

        return result;
    }

    /**
     * NO_FORMAT is only a starting value, because the default-only switch always replaces it
     * whatever the platform.
     */
    private static final int resolveFormat(int platform)
    {
        int result = ClipData.NO_FORMAT;

        // every platform gets Windows clipboard data
        switch(platform)
        {
            default:
            {
                result = ClipData.WINDOWS_CLIPBOARD;
                break;
            }
        }

        return result;
    }

    /**
     * A format with no case leaves the payload null, and generate then returns null.
     */
    private static final Object createPayload(int format, ThumbnailSource source) throws Throwable
    {
        Object result = null;

        switch(format)
        {
            case ClipData.WINDOWS_CLIPBOARD:
            {
                result = createWindowsClipData(source);
                break;
            }
        }

        return result;
    }

    private static final Object createWindowsClipData(ThumbnailSource source) throws Throwable
    {
        Object result = null;
        // wformat is fixed, so the switch always takes the THUMBNAIL_FORMAT case. The resulting
        // WindowsClipData carries CF_METAFILEPICT (3), which ThumbnailClipData.getFormatId maps to
        // 5.
        int wformat = THUMBNAIL_FORMAT;
        byte[] payload = null;

        switch(wformat)
        {
            case THUMBNAIL_FORMAT:
            {
                payload = renderBytes(source);
                break;
            }
        }

        if(payload != null)
        {
            result = new WindowsClipData(wformat, payload);
        }

        return result;
    }

    /**
     * The output is the 8-byte header followed directly by the WMF records. For example, a
     * preferred size of 96x64 writes the header fields CF_DIB, 96, 64 and 0 before the metafile.
     */
    private static final byte[] renderBytes(ThumbnailSource source) throws Throwable
    {
        byte[] result = null;

        if(source != null)
        {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            // The header takes the preferred size, while the drawing surface in createWmf takes
            // the thumbnail size; the two need not match.
            ImageHeader header = createImageHeader(source.getPreferredSize());
            WMF wmf = createWmf(source);

            try
            {
                header.writeShorts(byteOut);
                wmf.writeWMF(byteOut);
            }
            catch(IOException ioe)
            {
                // Wrapping the IOException as a Throwable lets the single catch in generate handle
                // it together with drawing failures.
                throw new Throwable("IO problem", ioe);
            }

            result = byteOut.toByteArray();
        }

        return result;
    }

    private static final ImageHeader createImageHeader(Dimension size)
    {
        ImageHeader result = null;

        if(size != null)
        {
            result = new ImageHeader
            (
                ImageHeader.CF_DIB, size.width, size.height, 0
            );
        }

        return result;
    }

    private static final WMF createWmf(ThumbnailSource source) throws Throwable
    {
        WMF result = null;

        if(source != null)
        {
            result = new WMF();
            // A null thumbnail size skips painting, and the empty WMF is still returned and
            // written.
            Dimension size = source.getThumbnailSize();

            if(size != null)
            {
                WMFGraphics2D g2d = new WMFGraphics2D(result, size.width, size.height);

                try
                {
                    // The source draws into g2d, which records into result; any failure is
                    // rethrown with the original as its cause.
                    source.paint(g2d);
                }
                catch(Throwable t)
                {
                    throw new Throwable("a problem of drawing thumbnail on WMFGraphics2D", t);
                }
            }
        }

        return result;
    }
}
