/*
 * Loads one language's UI texts from a UTF-8 resource into a table when constructed, then answers
 * lookups by key. The constructor reads the whole resource, splits it on '\n' and trims each line.
 * It keeps lines that have an '=' after at least one character and do not start with '#', storing
 * the value with its \n escapes unescaped. getLines wraps a value to a pixel width in a given
 * font, ready for drawing line by line.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

// 一种语言的界面文字：UTF-8 资源里的 key=value 行，值里的 \n 是换行
public class TextBundle {
    private final Hashtable texts = new Hashtable();

    public TextBundle(MIDlet midlet, String resource) throws IOException {
        // A missing resource is reported as an IOException, so a bundle never exists without its
        // texts.
        InputStream in = midlet.getClass().getResourceAsStream(resource);
        if (in == null) {
            throw new IOException(resource + " not found");
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        // Reading stops at the first read that returns 0 or -1.
        for (int n = in.read(chunk); n > 0; n = in.read(chunk)) {
            bytes.write(chunk, 0, n);
        }
        in.close();

        String all = new String(bytes.toByteArray(), "UTF-8");
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }

            // trim also removes the '\r' that CRLF files leave at each line end.
            String line = all.substring(start, end).trim();
            int eq = line.indexOf('=');
            // eq > 0 rejects lines that begin with '=', that is, an empty key; a key that appears
            // again replaces the earlier value.
            if (eq > 0 && !line.startsWith("#")) {
                texts.put(line.substring(0, eq).trim(), unescape(line.substring(eq + 1).trim()));
            }

            start = end + 1;
        }
    }

    /**
     * Only a backslash followed by 'n' is converted, so the four characters a, \, n, b become "a",
     * a line break, "b"; any other backslash stays as it is.
     */
    private static String unescape(String value) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length() && value.charAt(i + 1) == 'n') {
                sb.append('\n');
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns null for an unknown key; getLines expects a known key, since it calls text.length()
     * on the result.
     */
    public String getText(String key) {
        return (String) texts.get(key);
    }

    // 把值折成不宽于 width 的行（英文在空格处断开，中文任意字处断开），末尾再加一个空元素
    public String[] getLines(String key, int first, Font font, int width) {
        String text = getText(key);
        Vector lines = new Vector();

        int lineStart = first;
        int lastSpace = -1;
        for (int i = first; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                lines.addElement(text.substring(lineStart, i));
                lineStart = i + 1;
                lastSpace = -1;
                continue;
            }

            if (text.charAt(i) == ' ') {
                lastSpace = i;
            }

            // The space test runs before the width test, so a space at i can be the cut. With
            // 10-pixel characters and width 50, "hello world" is over width at i = 5, which is the
            // space: the cut goes there, "hello" is kept and the next line starts at 6. The i >
            // lineStart test lets a single over-wide character still form a line.
            if (i > lineStart && font.substringWidth(text, lineStart, i + 1 - lineStart) > width) {
                int cut = lastSpace > lineStart ? lastSpace : i;
                lines.addElement(text.substring(lineStart, cut));
                lineStart = text.charAt(cut) == ' ' ? cut + 1 : cut;
                lastSpace = -1;
                // Setting i to one before lineStart makes the loop's increment resume at the new
                // line's first character, so the characters after the cut are measured again.
                i = lineStart - 1;
            }
        }

        String[] result = new String[lines.size() + 1];
        lines.copyInto(result);
        result[lines.size()] = "";
        return result;
    }
}
