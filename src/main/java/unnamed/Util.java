/*
 * Collects static helpers for outlined text, width-based word wrapping, percent-encoding, line
 * reading from a bundled resource, a blocking text prompt and HTTP GET. Resource reading is
 * stateful and shared: loadResource fills resourceData and resets readPosition, readNextLine
 * advances the position, and clearResourceData drops the buffer. Resource loading and the prompt
 * both go through Puzzle.instance, so it must be registered first.
 */
package unnamed;

import platform.ScreenManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class Util
{

    /**
     * Draws the text in outlineColor at the eight one-pixel offsets around (x, y), then in
     * fillColor on top, which gives a one-pixel outline; the Graphics is left with font f and
     * fillColor.
     */
    public static void drawOutlinedText(Graphics g,String text,int x,int y,
                                        int anchor,int fillColor,int outlineColor,
                                        Font f)
    {
        g.setFont( f );

        if ( outlineColor != fillColor ) // draw outline text
        {
            g.setColor(outlineColor);
            g.drawString(text,x-1,y-1,anchor);
            g.drawString(text,x-1,y,anchor);
            g.drawString(text,x-1,y+1,anchor);
            g.drawString(text,x+1,y-1,anchor);
            g.drawString(text,x+1,y,anchor);
            g.drawString(text,x+1,y+1,anchor);
            g.drawString(text,x,y-1,anchor);
            g.drawString(text,x,y+1,anchor);
        }

        g.setColor(fillColor);
        g.drawString(text,x,y,anchor);
    }

    /**
     * Greedily extends each line word by word while its trimmed width fits. A char in
     * separatorsBefore starts a new word, a char in separatorsIncluded ends one, and delete chars
     * are dropped from a line's last position. For example, with "ab cd", space included and
     * deleted, and room for "ab" only, the first word ends at 3, "ab" fits, the next word ends at
     * 5, and "ab cd" is too wide, so the lines are "ab" and "cd". Empty input strings stay as
     * empty lines.
     */
    public static String[] wrapText(String[] text,int width,Font f,String separatorsBefore,String separatorsIncluded,String delete)
    {
        Vector lines = new Vector(text.length);
        for(int i=0;i<text.length;i++)
        {
            String str = text[i];
            if(str.length()==0)lines.addElement(str);
            else
            for(int from=0;from<str.length();)
            {
                int to = from;
                while(to<str.length())
                {
                    int w = findWordEnd(str,to,separatorsBefore,separatorsIncluded);
                    // Ensures each step advances at least one character, so the loop always ends.
                    if(w==to)w++;
                    if(f.stringWidth(substringTrimmed(str,from,w,delete))<=width)to = w;
                    else
                    {
                        // A word that overflows after earlier words ends the line before that
                        // word.
                        if(to!=from)break;
                        // a single word wider than the line: cut it by characters
                        while(f.stringWidth(substringTrimmed(str,from,to+1,delete))<=width)to++;
                        // Even a single character wider than the line is taken, so a line is never
                        // empty and from always advances.
                        if(to==from)to++;
                    }
                }
                lines.addElement(substringTrimmed(str,from,to,delete));
                from = to;
            }
        }
        String[] result = new String[lines.size()];
        for(int i=0;i<result.length;i++)result[i] = (String)lines.elementAt(i);
        return result;
    }

    /**
     * Drops at most one trailing separator, and only from substrings longer than one char, so a
     * lone separator is kept.
     */
    private static String substringTrimmed(String str,int a,int b,String separators)
    {
        if(b-a>1)
        {
            if(separators.indexOf(str.charAt(b-1))>=0)b--;
        }
        return str.substring(a,b);
    }

    /**
     * Returns the index just past the word: before a separatorsBefore char other than the first
     * one, after a separatorsIncluded char, or at the string end.
     */
    private static int findWordEnd(String str,int wordSubStart,String separatorsBefore,String separatorsIncluded)
    {
        int wordSubEnd = wordSubStart;
        for(;wordSubEnd<str.length();wordSubEnd++)
        {
            char ch = str.charAt( wordSubEnd );
            if(wordSubEnd>wordSubStart)
            {
                if(separatorsBefore.indexOf(ch)>=0)
                {
                    return wordSubEnd;
                }
            }
            if(separatorsIncluded.indexOf(ch)>=0)
            {
                wordSubEnd++;
                return wordSubEnd;
            }
        }
        return wordSubEnd;
    }

    /**
     * Encodes the UTF-8 bytes, letting only ASCII letters and digits through; everything else
     * becomes % plus lowercase hex, for example space gives "%20", newline "%0a" and é "%c3%a9".
     * Null input returns null.
     */
    public static String urlEncode(String s) {
        if (s != null) {
            StringBuffer sb = new StringBuffer();
            int i = 0;
            try {
                byte[] bytes = s.getBytes("UTF-8");
                while (i < bytes.length) {
                    int ch = bytes[i++] & 0xff;
                    if (!((ch >= '0' && ch <= '9') ||
                        (ch >= 'A' && ch <= 'Z') ||
                        (ch >= 'a' && ch <= 'z'))) {
                        sb.append("%");
                        // Integer.toHexString drops leading zeros, so single-digit values get one
                        // added to keep two digits.
                        if (ch <= 0xf) {
                            sb.append("0");
                        }
                        sb.append(Integer.toHexString(ch));
                    } else {
                        sb.append((char) ch);
                    }
                }
            } catch (Exception ex) {
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Returns null when the resource is missing; a read error returns the bytes collected so far.
     */
    private static byte[] readResource(String str)
    {
        InputStream in = Puzzle.instance.getClass().getResourceAsStream(str);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        if ( in == null ) return null;
        try
        {
            int b = in.read();
            while ( b >= 0 )
            {
                bout.write( b );
                b = in.read();
            }
            in.close();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        return bout.toByteArray();
    }
    public static void loadResource(String resourceName)
    {
        byte[] data = readResource(resourceName);
        setResourceData( data );
    }
    private static void setResourceData(byte[] data)
    {
        resourceData = data;
        readPosition = 0;
    }
    public static void clearResourceData()
    {
        resourceData = null;

    }

    public static byte[] resourceData;
    public static int readPosition;//current read position of resource
    /**
     * Lines end at a CR, and the byte after it is skipped as if it were LF; the last byte of the
     * buffer ends the final line and is kept in it. For example, "ab\r\ncd" yields "ab" (position
     * 4), then "cd" (position 6), then null. A file with LF-only endings comes back as one line.
     */
    public static String readNextLine()
    {
        if ( resourceData == null ) return null;
        byte[] line = null;


        int seek = readPosition;

        for ( int i = readPosition; i < resourceData.length; i++ )
        {
            if ( i == resourceData.length-1 )//last line
            {
                line = new byte[ i - seek+1 ];
                System.arraycopy(resourceData,seek,line,0,line.length);
                readPosition = i + 1;//mark for next read

                break;
            }
            if ( resourceData[i] == 0x0d )//return carriage
            {
                line = new byte[ i - seek ];
                System.arraycopy(resourceData,seek,line,0,line.length);
                readPosition = i + 2;//mark for next read

                break;
            }
        }
        if ( line == null ) return null;

        try
        {
            return new String(line,"UTF-8");
        }
        catch ( UnsupportedEncodingException e )
        {
            return new String(line);
        }

    }


    public static String inputResult = null;
    /**
     * Shows a TextBox and polls inputResult every 100 ms until a command sets it; OK returns the
     * text and cancel returns "", so a cancel looks the same as an empty OK. The wait ends only
     * when commandAction runs, so calling this from the thread that delivers commands would block
     * forever. The previous screen is restored afterwards.
     */
    public static String promptText( String title,String initialText,int maxSize,int constraints )
    {
        // Reset so that a result from an earlier prompt does not end the wait at once.
        inputResult = null;
        final TextBox box = new TextBox( title,initialText,maxSize,constraints );
        final Command okCommand = new Command( StringTable.okLabel,
                                                Command.OK,
                                                1 );
        final Command cancelCommand = new Command( StringTable.cancelLabel,
                                                Command.BACK,
                                                1 );
        box.addCommand( okCommand );
        box.addCommand( cancelCommand );
        box.setCommandListener( new CommandListener()
        {

            public final void commandAction( Command c,Displayable d )
            {
                if ( c == okCommand )
                {
                    inputResult = box.getString();
                }
                else if ( c == cancelCommand )
                {
                    inputResult = "";
                }
            }
        });

        Displayable previous =
                        ScreenManager.getCurrent(
                            Display.getDisplay( Puzzle.instance ) );

        ScreenManager.setCurrent( Display.getDisplay( Puzzle.instance ), box );

        //wait :(
        while ( inputResult == null )
        {
            try
            {
                Thread.sleep( 100 );
                System.gc();
            }
            catch ( InterruptedException e )
            {
                e.printStackTrace();
            }
        }

        ScreenManager.setCurrent( Display.getDisplay( Puzzle.instance ), previous );

        return inputResult;
    }
    
    /**
     * Tries once and, after any exception, once more; the second failure goes to the caller.
     */
    public static byte[] fetchUrl( String url )
        throws IOException
    {
        try
        {
            return httpGet( url );
        }
        catch ( Exception e )
        {
            return httpGet( url );
        }
    }
    /**
     * Accepts only a 200 response with a positive Content-Length, so an unknown length of -1 is
     * rejected, and reads until that many bytes arrive.
     */
    private static byte[] httpGet( String url )
        throws IOException
    {
        HttpConnection conn = null;
        InputStream input = null;
        try
        {
System.out.println("url:"+url);
            conn = (HttpConnection)Connector.open( url );
            int responseCode = conn.getResponseCode();
            if( responseCode != HttpConnection.HTTP_OK )
            {
                throw new IOException( StringTable.httpErrorMessage +
                                                 " (" +responseCode+ ")" );
            }
            input = conn.openInputStream();
            
            int len = (int)conn.getLength();
            if (len > 0)
            {
                int actual = 0;
                int bytesread = 0;
                
                byte[] data;
                try{
                    data = new byte[ len ];
                }catch ( Throwable e ){
                    data = new byte[ len ];
                }

                // An early end of stream leaves bytesread short of len, so the check below throws.
                while ((bytesread != len) && (actual != -1))
                {
                    actual = input.read(data, bytesread, len - bytesread);
                    bytesread += actual;
                }
                if ( bytesread != len )
                {
                    throw new IOException( StringTable.httpErrorMessage +
                                            " (length data)" );
                }
                return data;
            }
            else
            {
                throw new IOException( StringTable.httpErrorMessage +
                                        " (length data)" );
            }
        }
        catch ( SecurityException e )
        {
            e.printStackTrace();
            throw new SecurityException(
                StringTable.securityErrorMessage );
        }
        catch(IOException e)
        {
            e.printStackTrace();
            throw new IOException( StringTable.httpErrorMessage  );
        }
        finally
        {
            // Runs on every path, closing the stream before the connection.
            if (input != null) input.close();
            if (conn != null) conn.close();
        }
    }
}
