package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Reading resources and splitting text.
 */
public final class IoUtil
{
    /**
     * A stream on the resource from its first byte. It is held in memory, so one skip always
     * reaches an absolute offset.
     */
    public static DataInputStream openStream(String path) throws IOException
    {
        return new DataInputStream(new ByteArrayInputStream(IoUtil.readBytes(path)));
    }

    /** The whole resource; a missing one throws. */
    public static byte[] readBytes(String path) throws IOException
    {
        InputStream in = IoUtil.class.getResourceAsStream(path);
        // getResourceAsStream gives null for a missing resource, so callers only ever see an
        // IOException.
        if (in == null)
        {
            throw new IOException("missing resource " + path);
        }
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // With a buffer that is not empty, read gives at least one byte or -1 at the end, so
            // the loop stops only at the end.
            while ((n = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
        finally
        {
            // The stream is closed even when reading throws.
            in.close();
        }
    }

    /** The pieces of text between the separators; a separator at the very end adds no piece. */
    public static String[] split(String text, char ch)
    {
        Vector parts = new Vector();
        int start = 0;
        // For example, "a,,b" gives "a", "" and "b"; "a," gives only "a"; ",a" gives "" and "a";
        // "" gives no pieces.
        while (start < text.length())
        {
            int end = text.indexOf(ch, start);
            if (end < 0)
            {
                end = text.length();
            }
            parts.addElement(text.substring(start, end));
            // This skips the separator; when the separator was the last character, start reaches
            // the length and no empty piece follows.
            start = end + 1;
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Lines no wider than width pixels, broken between words and at every '\'. A word wider than
     * the width stands on a line of its own.
     */
    public static String[] wrapText(String text, int width, Font font)
    {
        Vector lines = new Vector();
        // "a\\\\b" gives "a", "" and "b", so a doubled '\' leaves a blank line between them.
        String[] paragraphs = IoUtil.split(text, '\\');
        for (int i = 0; i < paragraphs.length; i++)
        {
            String[] words = IoUtil.split(paragraphs[i], ' ');
            String line = "";
            for (int j = 0; j < words.length; j++)
            {
                String wider = line.length() == 0 ? words[j] : line + " " + words[j];
                // Only a line with text in it is broken, so an over-wide word starts a line, stays
                // there alone, and the next word goes onto a new line.
                if (line.length() > 0 && font.stringWidth(wider) > width)
                {
                    lines.addElement(line);
                    wider = words[j];
                }
                line = wider;
            }
            // Each paragraph adds its last line even when it is empty; an empty text gives no
            // lines at all.
            lines.addElement(line);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
