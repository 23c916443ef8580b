/**
 * The charsets that tag text can be decoded with, and the detection of a tag's charset.
 */
public final class Charsets
{
    /**
     * 0 UTF-8, 1 the Chinese national charset, 2 UTF-16LE and 3 UTF-16BE. Text in 2 and 3 starts
     * with its byte-order mark.
     */
    public static final String names[] = {
        "UTF-8", "GBK", "UTF-16LE", "UTF-16BE"
    };

    /**
     * 2 or 3 for a UTF-16 byte-order mark, 0 when every byte above 0x7F belongs to a valid UTF-8
     * sequence, 1 for other bytes above 0x7F, and -1 when the text is plain ASCII.
     */
    public static int detectEncoding(byte text[])
    {
        if(text.length >= 2 && (text[0] & 0xff) == 0xff && (text[1] & 0xff) == 0xfe)
            return 2;
        if(text.length >= 2 && (text[0] & 0xff) == 0xfe && (text[1] & 0xff) == 0xff)
            return 3;
        int result = -1;
        for(int i = 0; i < text.length; i++)
        {
            int b = text[i] & 0xff;
            if(b < 0x80)
                continue;
            int following;
            if((b & 0xe0) == 0xc0)
                following = 1;
            else if((b & 0xf0) == 0xe0)
                following = 2;
            else if((b & 0xf8) == 0xf0)
                following = 3;
            else
                return 1;
            if(i + following >= text.length)
                return 1;
            for(int j = 1; j <= following; j++)
                if((text[i + j] & 0xc0) != 0x80)
                    return 1;
            i += following;
            result = 0;
        }
        return result;
    }
}
