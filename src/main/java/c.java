import com.hellomoto.fullscreen.game.GAMECANVAS;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class c extends GAMECANVAS implements Runnable
{

    public static final String[] resourceNames = { /* 00 */ "pack", /* 01 */ "personajes", /* 02 */ "f", /* 03 */ "fa", 
    /* 04 */ "carap", /* 05 */ "carta" 
    };
    /**
     * Number of palette variants per sprite beyond the base image.
     */
    public static final byte[] frameCounts = { /* 00 */ 0, /* 01 */ 0, /* 02 */ 2, /* 03 */ 0, 
    /* 04 */ 0, /* 05 */ 0
    };
    
    private static int loadStep;
    private static String[] itemNames;
    public static Mapp app;
    private static Thread gameThread;
    public static boolean running = false;
    public static int screenWidth2;
    public static int screenHeight2;
    public static boolean paused = true;
    private static int tickCount = 0;
    private static long startTime = 0L;
    public static long elapsedTime = 0L;
    private static long frameStartTime = 0L;
    private static Random random;
    public static Graphics screenGraphics;
    private static Graphics bufferGraphics;
    private static boolean graphicsPushed = false;
    private static int fadeLevel;
    private static int fadeStep = 0;
    public static byte[] rawData;
    public static byte[] fontData;
    public static int[] cardIds;
    // Rotation (0 or 90) in the low 9 bits, 0x2000 and 0x4000 are the flip flags
    public static final int[] bitPatterns = { /* 00 */ 0x0000, /* 01 */ 0x005a, /* 02 */ 0x6000, /* 03 */ 0x605a, 
    /* 04 */ 0x2000, /* 05 */ 0x205a, /* 06 */ 0x4000, /* 07 */ 0x405a
    };
    public static final int[] bitOrder = { /* 00 */ 0, /* 01 */ 5, /* 02 */ 3, /* 03 */ 6, 
    /* 04 */ 2, /* 05 */ 4, /* 06 */ 1, /* 07 */ 7
    };
    /**
     * Working slots for one draw: 0 and 1 screen position, 2 and 3 source x and y, 4 and 5 width
     * and height, 6 and 7 offsets, 8 the transform code.
     */
    private static int[] rowOffsets;
    private static Image currentImage;
    public static Sprite[] sprites;
    public static int currentSprite, currentFrame;
    public static boolean indented;
    private static final String[] mapNames;
    private static boolean mapLoaded;
    private static Player musicPlayer;
    private static boolean wrapEnabled;
    public static int boundRight;
    public static byte[] dataBuffer;
    public static byte[] auxBuffer;
    public static int animFrame;
    public static final int[] resourceIds;

    private static final void selectFrameImage()
    {
        Sprite sprite = sprites[currentSprite];
        currentImage = sprite.frames[sprite.frame];
    }

    private static final void applyTransform( int index ) //Aplicar Transformación
    {
        int angle = bitPatterns[index];
        int baseAngle = angle & 511;
        int tmp = 0;

        if ( baseAngle == 90 )
        {
            tmp = rowOffsets[6];
            rowOffsets[6] = rowOffsets[5] - rowOffsets[7];
            rowOffsets[7] = tmp;
            tmp = rowOffsets[4];
            rowOffsets[4] = rowOffsets[5];
            rowOffsets[5] = tmp;
        }

        if ( ( angle & 0x4000 ) == 0x4000 )
        {
            rowOffsets[7] = rowOffsets[5] - rowOffsets[7];
        }

        if ( ( angle & 0x2000 ) == 0x2000 )
        {
            rowOffsets[6] = rowOffsets[4] - rowOffsets[6];
        }

        if ( baseAngle == 90 )
        {
            tmp = rowOffsets[4];
            rowOffsets[4] = rowOffsets[5];
            rowOffsets[5] = tmp;
        }
    }

    private static final int findTransformIndex( int value )
    {
        int baseAngle = value & 0x1FF;

        if ( baseAngle > 90 )
        {
            value = value ^ 0x4000;
            value = value ^ 0x2000;
            value = ( value & 0x6000 ) | ( baseAngle - 180 );
        }

        for ( int i = 0; i < bitPatterns.length; i++ )
        {
            if ( value == bitPatterns[i] )
            {
                return i;
            }
        }

        return 0;
    }

    public static final void pushGraphics( Graphics g )
    {
        if ( !graphicsPushed )
        {
            bufferGraphics = screenGraphics;
            graphicsPushed = true;
        }
        screenGraphics = g;
    }

    public static final void popGraphics()
    {
        if ( graphicsPushed )
        {
            screenGraphics = bufferGraphics;
            bufferGraphics = null;
            graphicsPushed = false;
        }
    }

    private void initSprites()
    {
        sprites = new Sprite[resourceNames.length];
        for ( int i = 0; i < resourceNames.length; i++ )
        {
            sprites[i] = new Sprite();
        }
    }

    public static final void loadSprite( int spriteIndex )
    {
        Sprite sprite = sprites[spriteIndex];

        if ( sprite.loaded )
        {
            return;
        }

        if ( sprite.frames == null )
        {
            // Slot 0 holds the plain PNG; slots 1 to frameCounts hold palette variants.
            sprite.frames = new Image[frameCounts[spriteIndex] + 1];
            sprite.loadedFrames = 0;
        }

        sprite.frames[0] = createFrameImage( spriteIndex, 0 );
        sprite.loadedFrames++;

        if ( sprite.loaded )
        {
            return;
        }

        // Each table is present only when its flag bit is set, and they sit in this fixed order.
        // Tables that are read and dropped must still be consumed so that later tables line up. If
        // anything fails, the sprite stays not loaded.
        try
        {
            InputStream input = openResource( resourceIds[spriteIndex] );
            DataInputStream dis = new DataInputStream( input );

            short animCount = dis.readShort();
            short baseSize = dis.readShort();
            short frameCount = dis.readShort();
            sprite.flags = dis.readShort();

            int extraSize = 0;
            if ( ( sprite.flags & 0x8000 ) > 0 )
            {
                // This count is doubled before its table is skipped.
                extraSize = dis.readShort() << 1;
            }

            if ( ( sprite.flags & 1 ) > 0 )
            {
                sprite.xs = readTable( animCount, dis );
            }
            if ( ( sprite.flags & 2 ) > 0 )
            {
                sprite.ys = readTable( animCount, dis );
            }
            if ( ( sprite.flags & 4 ) > 0 )
            {
                sprite.widths = readTable( animCount, dis );
            }
            if ( ( sprite.flags & 8 ) > 0 )
            {
                sprite.heights = readTable( animCount, dis );
            }
            if ( ( sprite.flags & 0x10 ) > 0 )
            {
                sprite.offsXs = readTable( animCount, dis );
            }
            if ( ( sprite.flags & 0x20 ) > 0 )
            {
                sprite.offsYs = readTable( animCount, dis );
            }
            if ( ( sprite.flags & 0x8000 ) > 0 )
            {
                readTable( animCount, dis );
            }
            if ( ( sprite.flags & 0x40 ) > 0 )
            {
                sprite.mapped = readTable( baseSize, dis );
            }
            if ( ( sprite.flags & 0x80 ) > 0 )
            {
                readTable( baseSize, dis );
            }
            if ( ( sprite.flags & 0x100 ) > 0 )
            {
                readTable( baseSize, dis );
            }
            if ( ( sprite.flags & 0x200 ) > 0 )
            {
                readTable( baseSize, dis );
            }

            if ( frameCount > 0 )
            {
                readTable( frameCount, dis );
            }
            if ( extraSize > 0 )
            {
                readTable( extraSize, dis );
            }

            dis.close();
            sprite.loaded = true;
        }
        catch ( Exception e )
        {
            return;
        }
    }

    public static final void unloadSprite( int spriteIndex )
    {
        Sprite sprite = sprites[spriteIndex];

        if ( !sprite.loaded )
        {
            return;
        }

        for ( int i = 0; i < sprite.frames.length; i++ )
        {
            sprite.frames[i] = null;
        }
        sprite.loadedFrames = 0;
        sprite.frames = null;

        // Clears the selection so that later draws do not index a freed sprite.
        if ( currentSprite == spriteIndex )
        {
            currentSprite = -1;
            currentFrame = 0;
        }

        sprite.xs = null;
        sprite.ys = null;
        sprite.widths = null;
        sprite.heights = null;
        sprite.offsXs = null;
        sprite.offsYs = null;
        sprite.mapped = null;

        clearSpriteData( spriteIndex );

        sprite.loaded = false;
    }

    public static final void setFrame( int spriteIndex, int frame )
    {
        Sprite sprite = sprites[spriteIndex];

        // Drawing needs currentSprite; -1 marks that nothing is selected.
        if ( !sprite.loaded )
        {
            currentSprite = -1;
            return;
        }

        if ( sprite.frames != null && sprite.frames[frame] == null )
        {
            loadFrameImage( frame, spriteIndex );
            // A variant that cannot be built falls back to the base image. The fallback is stored,
            // so it is never retried.
            if ( sprite.frames[frame] == null )
            {
                sprite.frames[frame] = sprite.frames[0];
            }
        }

        currentSprite = spriteIndex;
        sprite.frame = (byte) frame;
    }

    private static Image loadImage( String path )
    {
        try
        {
            return Image.createImage( path );
        }
        catch ( Exception e )
        {
            return null;
        }
    }

    private static final Image createFrameImage( int spriteIndex, int frame )
    {
        Image img = null;

        if ( frame == 0 )
        {
            img = loadImage( "/" + resourceNames[spriteIndex] + ".png" );
            flushCache();
        }
        else
        {
            frame--;
            byte[] pngData = loadBytes( "/" + resourceNames[spriteIndex] + ".png" );
            byte[] palData = loadBytes( "/" + resourceNames[spriteIndex] + ".pal" );

            if ( frame >= palData[0] )
            {
                return null;
            }

            int palSize = readU16( palData, 1 );
            int dataOffset = readU16( palData, 5 );
            int palOffset = readU16( palData, 9 + frame * 4 );

            // Patch the palette of the PNG with the selected one
            for ( int i = 0; i < palSize; i++ )
            {
                pngData[dataOffset + i] = palData[palOffset + i];
            }

            try
            {
                img = Image.createImage( pngData, 0, pngData.length );
            }
            catch ( Exception e )
            {
            }

            flushCache();
        }
        return img;
    }

    public static final void loadFrameImage( int frame, int spriteIndex )
    {
        Sprite sprite = sprites[spriteIndex];

        if ( sprite == null )
        {
            return;
        }

        if ( sprite.frames[frame] != null )
        {
            return;
        }

        sprite.frames[frame] = createFrameImage( spriteIndex, frame );
        sprite.loadedFrames++;
    }

    public static final boolean loadSpriteData( int spriteIndex )
    {
        Sprite sprite = sprites[spriteIndex];
        // Returns false when the data is already present as well as when loading fails.
        if ( sprite.segmentData != null )
        {
            return false;
        }

        try
        {
            Class.forName( "c" );
            InputStream input = openResource( resourceIds[spriteIndex] + 1 );
            DataInputStream dis = new DataInputStream( input );

            dis.readShort();

            sprite.paletteSize = dis.readShort();
            sprite.palette = new int[sprite.paletteSize];

            for ( int i = 0; i < sprite.paletteSize; i++ )
            {
                int r = ( dis.readByte() << 16 ) & 0x00FF0000;
                int g = ( dis.readByte() << 8 ) & 0x0000FF00;
                int b = dis.readByte() & 0x000000FF;
                sprite.palette[i] = r + g + b | 0xFF000000;
            }

            sprite.segmentCount = dis.readShort();
            // One more entry than segments. Segment i spans segmentStarts[i] up to
            // segmentStarts[i+1], and the last entry is the total length.
            sprite.segmentStarts = new short[sprite.segmentCount + 1];
            sprite.segmentStarts[0] = 0;

            for ( int i = 1; i <= sprite.segmentCount; i++ )
            {
                sprite.segmentStarts[i] = dis.readShort();
            }

            short totalSegments = sprite.segmentStarts[sprite.segmentCount];
            sprite.segmentData = new short[totalSegments];

            for ( int i = 0; i < totalSegments; i++ )
            {
                sprite.segmentData[i] = dis.readShort();
            }

            sprite.loaded = true;
            dis.close();

            return true;
        }
        catch ( Exception e )
        {
            return false;
        }
    }


    public static final void clearSpriteData( int spriteIndex )
    {
        Sprite sprite = sprites[spriteIndex];

        sprite.paletteSize = 0;
        sprite.palette = null;
        sprite.segmentCount = 0;
        sprite.segmentStarts = null;
        sprite.segmentData = null;
    }

    public static final void drawSprite( int x, int y, int segmentIndex, int angle )
    {
        Sprite sprite = sprites[currentSprite];

        // Indices past the last segment draw nothing.
        if ( segmentIndex >= sprite.segmentCount )
        {
            return;
        }

        drawCommands( x, y, angle, sprite.segmentData, sprite.segmentStarts[segmentIndex], sprite.segmentStarts[segmentIndex + 1] );
    }

    public static final void drawCommands( int x, int y, int angle, short[] commands, int start, int end )
    {
        while ( start < end )
        {
            start += executeCommand( x, y, commands, start, angle );
        }
    }

    private static final int executeCommand( int x, int y, short[] commands, int offset, int angle )
    {
        Sprite sprite = sprites[currentSprite];
        int transformIdx = 0;
        int transformCode = 0;

        int xfrm = commands[offset] & 0x1FFF;
        // A part index of 4096 or more is not drawn, but it still uses both shorts, so the reader
        // stays in step.
        if ( xfrm >= 4096 )
        {
            return 2;
        }

        // Each command is two shorts. The first holds a part index in its low 13 bits and an index
        // into bitPatterns in its top 3 bits. The second holds the signed x offset in its high
        // byte and the y offset in its low byte. Because the short sign-extends, the shift already
        // gives a signed x; y is made signed below, so 0xFF80 gives x = -1, y = -128.
        int flipBits = ( commands[offset++] & 0xE000 ) >> 13;
        rowOffsets[0] = commands[offset] >> 8;
        rowOffsets[1] = commands[offset] & 0x000000FF;
        if ( rowOffsets[1] > 127 )
        {
            rowOffsets[1] -= 256;
        }
        rowOffsets[2] = sprite.xs[xfrm];
        rowOffsets[3] = sprite.ys[xfrm];
        rowOffsets[4] = sprite.widths[xfrm];
        rowOffsets[5] = sprite.heights[xfrm];
        rowOffsets[6] = 0;
        rowOffsets[7] = 0;
        rowOffsets[8] = angle;
        selectFrameImage();

        // The order matters. The sprite's own transform first moves the part's offset, then it is
        // combined with the part's flip bits, and only then is the combined result applied to the
        // source rectangle.
        if ( angle != 0 || flipBits != 0 )
        {
            transformCode = findTransformIndex( angle );
            transformIdx = bitPatterns[transformCode];
            applyMirror( transformIdx );
            transformCode = combineTransforms( transformCode, flipBits );
            applyTransform( transformCode );
            rowOffsets[8] = bitOrder[transformCode];
        }

        rowOffsets[0] += x;
        rowOffsets[1] += y;
        drawLogo();

        return 2;
    }

    private static final void applyMirror( int angle )
    {
        if ( ( angle & 511 ) == 90 )
        {
            int tmp = rowOffsets[1];
            rowOffsets[1] = rowOffsets[0];
            rowOffsets[0] = -tmp;
        }

        if ( ( angle & 16384 ) > 0 )
        {
            rowOffsets[1] = -rowOffsets[1];
        }

        if ( ( angle & 8192 ) > 0 )
        {
            rowOffsets[0] = -rowOffsets[0];
        }
    }

    private static void computeBounds( int spriteIndex, int frame, int angle, int[] bounds )
    {
        for ( int i = 0; i < bounds.length; i++ )
        {
            bounds[i] = 0;
        }

        Sprite sprite = sprites[spriteIndex];
        short[] script = sprite.segmentData;
        int offset = sprite.segmentStarts[frame];
        short end = sprite.segmentStarts[frame + 1];

        while ( offset < end )
        {
            int cmd = script[offset++];
            int xfrm = cmd & 0x1FFF;

            if ( xfrm > 4095 )
            {
                offset++;
                continue;
            }

            int xfrmId = ( cmd >> 13 ) & 0x07;
            int x = script[offset] >> 8;
            int y = script[offset++] & 0x000000FF;
            if ( y > 127 )
            {
                y -= 256;
            }

            short w = sprite.widths[xfrm];
            short h = sprite.heights[xfrm];

            // Odd ids are the 90-degree entries of bitPatterns, so width and height trade places.
            if ( ( xfrmId & 1 ) > 0 )
            {
                short tmp = h;
                h = w;
                w = tmp;
            }

            // For these ids the part extends left of, or above, its anchor, so the box starts a
            // full width or height before it.
            if ( ( xfrmId == 1 ) || ( xfrmId == 2 ) || ( xfrmId == 4 ) || ( xfrmId == 7 ) )
            {
                x -= w;
            }

            if ( ( xfrmId == 2 ) || ( xfrmId == 3 ) || ( xfrmId == 6 ) || ( xfrmId == 7 ) )
            {
                y -= h;
            }

            expandBounds( bounds, x, y, x + w, y + h );
        }

        // From here on, bounds holds x, y, width and height instead of two corners.
        bounds[2] -= bounds[0];
        bounds[3] -= bounds[1];
        applyTransformBounds( bounds, angle );
    }

    private static void expandBounds( int[] bounds, int x1, int y1, int x2, int y2 )
    {
        // A box of zero width or zero height counts as empty, so the first part replaces it
        // instead of being merged with the origin. That is why bounds is zeroed first.
        if ( ( bounds[0] == bounds[2] ) || ( bounds[1] == bounds[3] ) )
        {
            bounds[0] = x1;
            bounds[1] = y1;
            bounds[2] = x2;
            bounds[3] = y2;
            return;
        }

        if ( x1 < bounds[0] )
        {
            bounds[0] = x1;
        }
        if ( y1 < bounds[1] )
        {
            bounds[1] = y1;
        }
        if ( x2 > bounds[2] )
        {
            bounds[2] = x2;
        }
        if ( y2 > bounds[3] )
        {
            bounds[3] = y2;
        }
    }

    private static void applyTransformBounds( int[] bounds, int angle )
    {
        if ( angle == 0 )
        {
            return;
        }

        int angleIdx = findTransformIndex( angle );
        int transform = bitPatterns[angleIdx];

        if ( ( transform & 511 ) == 90 )
        {
            int tmp = bounds[1];
            bounds[1] = bounds[0];
            bounds[0] = -tmp;
            tmp = bounds[2];
            bounds[2] = bounds[3];
            bounds[3] = tmp;
        }

        // Mirroring a box keeps its size. For example, x = -3 with width 10 covers -3..7 and
        // becomes -7..3.
        if ( ( transform & 8192 ) == 8192 )
        {
            bounds[0] = -( bounds[0] ) - ( bounds[2] );
        }

        if ( ( transform & 16384 ) == 16384 )
        {
            bounds[1] = -( bounds[1] ) - ( bounds[3] );
        }
    }

    private static final int combineTransforms( int angleA, int angleB )
    {
        if ( angleB == 0 )
        {
            return angleA;
        }

        int confA = bitPatterns[angleA];
        int confB = bitPatterns[angleB];

        int rotationA = confA & 0x1FF;
        int rotationB = confB & 0x1FF;
        int rotation = rotationA + rotationB;

        if ( rotation > 90 )
        {
            confA = confA ^ 0x4000;
            confA = confA ^ 0x2000;
            rotation -= 180;
        }

        int combined = ( confA & 0x6000 ) | rotation;

        if ( ( confB & 0x4000 ) > 0 )
        {
            combined = combined ^ 0x4000;
        }

        if ( ( confB & 0x2000 ) > 0 )
        {
            combined = combined ^ 0x2000;
        }

        return findTransformIndex( combined );
    }

    /**
     * Stores the sprite index and frame used to draw glyphs.
     */
    public static final void setSpriteContext( int spriteIndex, int frame )
    {
        fadeStep = frame;
        fadeLevel = spriteIndex;
    }

    private static final int executeSpriteCode( int spriteIndex, int x, int y )
    {
        if ( spriteIndex == -2 )
        {
            return 0;
        }
        else if ( spriteIndex == -1 )
        {
            return 5;
        }

        Sprite sprite = sprites[fadeLevel];
        // Maps a character code to a part index.
        int idx = sprite.mapped[spriteIndex];

        rowOffsets[0] = x;
        rowOffsets[1] = y;
        rowOffsets[2] = sprite.xs[idx];
        rowOffsets[3] = sprite.ys[idx];
        rowOffsets[4] = sprite.widths[idx];
        rowOffsets[5] = sprite.heights[idx];
        rowOffsets[6] = sprite.offsXs[idx];
        rowOffsets[7] = sprite.offsYs[idx];
        rowOffsets[8] = 0;

        int saveSprite = currentSprite;
        int saveFrame = currentFrame;

        // Glyphs come from the sprite and frame stored by setSpriteContext; the previously
        // selected sprite is reselected afterwards when there was one.
        setFrame( fadeLevel, fadeStep );
        selectFrameImage();
        drawLogo();

        if ( saveSprite != -1 )
        {
            setFrame( saveSprite, saveFrame );
        }

        // Returns the glyph's advance, its width less its x offset.
        return rowOffsets[4] - rowOffsets[6];
    }

    public static final byte[] readScript( int start )
    {
        int end = start;
        while ( rawData[end] != -2 ) end++; // -2 ends a text

        // The terminator is copied back as the last byte. For example, a start of 10 with -2 at 14
        // gives 4 copied bytes plus -2.
        byte[] script = new byte[end - start + 1];
        System.arraycopy( rawData, start, script, 0, end - start );
        script[script.length - 1] = (-2);

        return script;
    }

    public static final byte[] getScript( int index )
    {
        return readScript( cardIds[index] );
    }

    public static final void drawScriptText( int x, int y, int maxWidth, int start, int end )
    {
        int i = start;

        if ( maxWidth != -1 )
        {
            maxWidth += x;
        }

        if ( indented )
        {
            y += 14;
        }

        // An end of -1 reads up to the next -2 or -3. A maxWidth of -1 means no width limit.
        while ( i <= end || end == -1 )
        {
            if ( rawData[i] == -1 )
            {
                // A code of -1 is a 5-pixel space; encodeText gives this code to characters it
                // cannot map.
                x += 5;
            }

            else if ( rawData[i] == -2 )
            {
                return;
            }

            else if ( rawData[i] == -3 )
            {
                return;
            }

            else
            {
                int spriteW = executeSpriteCode( ( (int) rawData[i] & 255 ), x, y );
                // Leaves 1 pixel between glyphs.
                x += ( spriteW + 1 );

                // Past the limit, code 8 is drawn at the cut and the line stops.
                if ( ( maxWidth != -1 ) && ( x > maxWidth ) )
                {
                    executeSpriteCode( 8, x, y );
                    return;
                }
            }

            i++;
        }
    }

    public static final void drawScriptLine( int x, int y, int start, int end )
    {
        drawScriptText( x, y, -1, start, end );
    }

    public static final void drawScriptIndex( int x, int y, int scriptIndex )
    {
        drawScriptLine( x, y, cardIds[scriptIndex], -1 );
    }

    public static final int executeScript( byte[] scriptData )
    {
        // rawData is reset to fontData afterwards, not to its earlier value, and it stays on the
        // script if runScript throws.
        rawData = scriptData;
        int result = runScript( 0 );
        rawData = fontData;
        return result;
    }

    public static final void drawScript( byte[] scriptData, int x, int y )
    {
        rawData = scriptData;
        drawScriptLine( x, y, 0, scriptData.length - 1 );
        rawData = fontData;
    }

    public static byte[] encodeText( String text ) //METODO ENCODE
    {
        char[] chars = text.toCharArray();
        char[] encoding = new char[] {
            193, 201, 205, 211, 218, 225, 233, 237, 243, 250, 252, 209, 241, '*', '#', 191, 161, '\"', '$', '&', ';', '=', '@',
            '[', '\\', ']', '^', '_', '`', '{', '|', '}', '~', 162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 174, 176,
            177, 178, 179, 180, 181, 183, 184, 185, 186, 187, 192, 194, 195, 196, 197, 198, 199, 200, 202, 203, 204, 206, 207,
            208, 210, 212, 213, 214, 215, 216, 217, 219, 220, 221, 223, 224, 226, 227, 228, 229, 230, 231, 232, 234,
            235, 236, 238, 239, 240, 242, 244, 245, 246, 247, 248, 249, 251, 253, 222, 254, 255
        };

        byte[] mapped = new byte[chars.length + 1];

        for ( int i = 0; i < chars.length; i++ )
        {
            mapped[i] = (-1);

            // Digits match the later '+' to ':' range too; both use the same formula, so digits
            // get 10 to 19.
            if ( chars[i] >= '0' && chars[i] <= '9' )
            {
                mapped[i] = (byte) ( ( chars[i] - '0' ) + 10 );
            }
            else if ( chars[i] >= 'A' && chars[i] <= 'Z' )
            {
                mapped[i] = (byte) ( ( chars[i] - 'A' ) + 24 );
            }
            else if ( chars[i] >= 'a' && chars[i] <= 'z' )
            {
                mapped[i] = (byte) ( ( chars[i] - 'a' ) + 50 );
            }
            else if ( chars[i] >= '+' && chars[i] <= ':' )
            {
                // This gives '+' 5, ',' 6, '-' 7, '.' 8, '/' 9 and ':' 20.
                mapped[i] = (byte) ( ( chars[i] - '0' ) + 10 );
            }
            else
            {
                switch ( chars[i] )
                {
                case '!':
                    mapped[i] = 0;
                    break;
                case '\'':
                case '(':
                case ')':
                    mapped[i] = (byte) ( ( chars[i] - '\'' ) + 2 );
                    break;
                case '%':
                    mapped[i] = 1;
                    break;
                case '<':
                    mapped[i] = 21;
                    break;
                case '>':
                    mapped[i] = 22;
                    break;
                case '?':
                    mapped[i] = 23;
                    break;
                default:
                    for ( int j = 0; j < encoding.length; j++ )
                    {
                        if ( chars[i] == encoding[j] )
                        {
                            // Codes start at 76, just after 'z' (75). Codes above 127 store as
                            // negative bytes and are masked back with 255 when read. The highest
                            // code stays below 253, so none collide with the -1, -2 and -3
                            // markers.
                            mapped[i] = (byte) ( 76 + j );
                        }
                    }
                    break;
                }
            }
        }
        mapped[mapped.length - 1] = (-2); // -2 ends a text

        return mapped;
    }

    /* -- Inicio Clase Interna -- */

    public static class Sprite
    {

        public Image[] frames;
        public byte frame;
        public byte loadedFrames;
        public boolean loaded;
        public short flags;
        public short[] xs;
        public short[] ys;
        public short[] widths;
        public short[] heights;
        public short[] offsXs;
        public short[] offsYs;
        public short[] mapped;
        public short paletteSize;
        public int[] palette;
        public short segmentCount;
        public short[] segmentStarts;
        public short[] segmentData;
    }

    /* -- Final Clase Interna -- */

}
