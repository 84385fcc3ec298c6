/*
 * Reads the format code and raw bytes back out of a ClipData that holds either a Windows or a
 * Macintosh clipboard payload. getFormatId turns the Windows format CF_METAFILEPICT into 5 and the
 * Macintosh metafile format name into 10. getClipBytes returns the payload's bytes. Both methods
 * return -1 or null for null data, a null payload, or any other clipboard type.
 */
package com.tf.ole.property.thumbnail;

import com.tf.ole.property.variant.ClipData;
import com.tf.ole.property.variant.FormatNames;
import com.tf.ole.property.variant.ImageHeader;
import com.tf.ole.property.variant.MacClipData;
import com.tf.ole.property.variant.WindowsClipData;

public class ThumbnailClipData
{
    /**
     * The cast assumes the payload class matches the type, and a mismatch throws
     * ClassCastException. For example, a Windows payload whose format is CF_METAFILEPICT (3)
     * yields 5.
     */
    public static final int getFormatId(ClipData data)
    {
        int result = -1;

        if(data != null)
        {
            int type = data.getType();
            Object payload = data.getData();

            if(payload != null)
            {
                // Other types, such as ENHANCED_METAFILE or NO_FORMAT, match no case and leave -1.
                switch(type)
                {
                    case ClipData.WINDOWS_CLIPBOARD:
                    {
                        result = mapFormatId(((WindowsClipData)payload).getFormat());
                        break;
                    }

                    case ClipData.MACINTOSH_CLIPBOARD:
                    {
                        result = mapFormatName(((MacClipData)payload).getFormat());
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns only what the payload's getData gives, without the size, type or format fields that
     * ClipData.serialize puts in front of it.
     */
    public static final byte[] getClipBytes(ClipData data)
    {
        byte[] result = null;

        if(data != null)
        {
            int type = data.getType();
            Object payload = data.getData();

            if(payload != null)
            {
                switch(type)
                {
                    case ClipData.WINDOWS_CLIPBOARD:
                    {
                        result = ((WindowsClipData)payload).getData();
                        break;
                    }

                    case ClipData.MACINTOSH_CLIPBOARD:
                    {
                        result = ((MacClipData)payload).getData();
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Only CF_METAFILEPICT is recognized, so any other format, such as CF_DIB (8), gives -1.
     */
    private static final int mapFormatId(int wformat)
    {
        int result = -1;

        switch(wformat)
        {
            case ImageHeader.CF_METAFILEPICT:
            {
                result = 5;
                break;
            }
        }

        return result;
    }

    /**
     * The match is an exact equals, so a null name or one that differs in case gives -1.
     */
    private static final int mapFormatName(String mformat)
    {
        int result = -1;

        if((mformat != null) && (mformat.equals(FormatNames.METAFILE_FORMAT_NAME)))
        {
            result = 10;
        }

        return result;
    }
}
